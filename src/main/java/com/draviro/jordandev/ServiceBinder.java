/*
 * Wraps a service object in a Binder so that a client in the same process can cast the binder it
 * gets and call getService.
 */
package com.draviro.jordandev;

import android.os.Binder;

/**
 * Binder handed to local clients; it gives them the service it is built on.
 * @param <T> The interface through which clients use the service.
 */
public class ServiceBinder <T > extends Binder {

	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return (service);
	}

}
