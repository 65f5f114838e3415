/*
 * Walks the interfaces Java lists and reports a connection as soon as one that is not loopback is
 * up; a listing failure counts as no connection.
 */
package com.draviro.jordandev;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device can reach a network.
 */
public class NetworkChecker {

	/**
	 * @return True when a network interface that is not loopback is up.
	 */
	public static boolean isConnected() {
		try {
			Enumeration <NetworkInterface > interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces returns null when the machine has no interfaces, so the null
			// check prevents an NPE.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				// Being up only means the interface is enabled; no host is contacted.
				if (networkInterface.isUp() && ! networkInterface.isLoopback())
					return (true);
			}
		} catch (SocketException ex) {
			// no interfaces can be listed
		}
		return (false);
	}

}
