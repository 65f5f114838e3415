/*
 * Runs the deletes on an AsyncTask worker thread and hands the combined result to the callback on
 * the main thread.
 */
package com.draviro.jordandev;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and gives the callback the result on the
 * main thread.
 */
public class FileDeleteTask extends AsyncTask <String, Void, Boolean > {

	public interface Callback {
		void onDeleted(boolean result);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		// The non-short-circuit &= tries every path even after a failure. The result is true only
		// if all deletes succeeded, and true for no paths at all.
		for (String path : paths)
			deleted &= new File(path).delete();
		return (deleted);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onDeleted(result);
	}

}
