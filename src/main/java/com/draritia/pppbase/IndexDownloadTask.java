package com.draritia.pppbase;

import android.os.AsyncTask;
import android.util.AtomicFile;

import java.io.File;

/**
 * Parses a downloaded index.plist off the UI thread and hands the handler, or null when the file
 * could not be parsed, to its callback.
 */
public class IndexDownloadTask extends AsyncTask<File, Void, PropertyListHandler> {
	interface Callback {
		void onIndexLoaded(IndexDownloadTask task, PropertyListHandler handler);
	}

	private final Callback callback;

	IndexDownloadTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected PropertyListHandler doInBackground(File... files) {
		try {
			PropertyListHandler handler = new PropertyListHandler(null);
			// Only the first file is read.
			return handler.parse(new AtomicFile(files[0])) ? handler : null;
		} catch (Exception ex) {
			Util.logException(ex);
			return null;
		}
	}

	@Override
	protected void onPostExecute(PropertyListHandler handler) {
		// The task is passed along so the callback can tell which run finished.
		callback.onIndexLoaded(this, handler);
	}
}
