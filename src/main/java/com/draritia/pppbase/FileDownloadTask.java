/*
 * Items are handled one after another on the AsyncTask worker thread, and each file is written to
 * disk before the next is fetched. A single buffer holds one file at a time. An alert for a
 * failure is built on the worker thread and stored, then run on the UI thread in onPostExecute.
 */
package com.draritia.pppbase;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.draritia.PPPWashtenawLivingstonMCA.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Fetches each DownloadItem's url into its folder ("" for the top) and file name at one storage
 * location. An item whose hash matches the old set's file of that name takes that file instead of
 * downloading it. Progress is published as (bytes done, file index, file count). A failure is
 * reported and ends the run through cancel(); success hands the last file's bytes to onStateReady.
 */
public class FileDownloadTask extends AsyncTask<DownloadManager.DownloadItem, Integer, ByteArrayOutputStream> {
	private final DownloadListener listener;
	private final Util.StorageLocation location;
	private final ProtocolSet oldSet;
	/**
	 * Set just before doInBackground returns null; AsyncTask runs onPostExecute after that return,
	 * which is where it is read.
	 */
	private Runnable failure;

	FileDownloadTask(DownloadListener listener, Util.StorageLocation location, ProtocolSet oldSet) {
		this.listener = listener;
		this.location = location;
		this.oldSet = oldSet;
	}

	@Override
	protected ByteArrayOutputStream doInBackground(DownloadManager.DownloadItem... items) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int total = 0;
		for (DownloadManager.DownloadItem item : items) {
			total += item.size;
		}
		final int max = total;
		// Posted so setMaxProgress runs on the main thread like the other listener calls; the
		// final copy of total is what the lambda captures.
		new Handler(Looper.getMainLooper()).post(() -> listener.setMaxProgress(max));

		int done = 0;
		for (int i = 0; i < items.length && !isCancelled(); i++) {
			DownloadManager.DownloadItem item = items[i];
			// Cleared for every item, so after the loop data holds only the last file's bytes.
			data.reset();
			try {
				File old = null;
				// The old copy is reused only when the expected hash equals the hash recorded for
				// that file, ignoring case.
				if (item.fileInfo != null && item.hash != null && item.hash.equalsIgnoreCase(item.fileInfo.hash)) {
					old = Util.getFile(oldSet.getPath() + item.fileName, oldSet.storageLocation);
				}
				if (old != null && old.exists()) {
					copy(new FileInputStream(old), data, done, i, items.length);
				} else {
					if (item.url == null) {
						// No failure is set here, so onPostExecute only calls cancel() and shows
						// no alert.
						return null;
					}
					HttpURLConnection connection = (HttpURLConnection) item.url.openConnection();
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(60000);
					int status = connection.getResponseCode();
					if (status != 200) {
						connection.disconnect();
						failure = () -> listener.alert(R.string.downloadFailedSubject,
								Util.getString(R.string.downloadFailedMessage, item.fileName, "HTTP " + status), true, true);
						return null;
					}
					copy(connection.getInputStream(), data, done, i, items.length);
					connection.disconnect();
					// The downloaded bytes are hashed again, and a mismatch with the expected hash
					// is reported as a corrupt file.
					if (item.hash != null && !item.hash.equalsIgnoreCase(Util.md5(new ByteArrayInputStream(data.toByteArray())))) {
						failure = () -> listener.alert(R.string.downloadFailedSubject,
								Util.getString(R.string.downloadCorruptMessage, item.fileName), true, true);
						return null;
					}
				}
				// done counts the bytes of finished files, so progress is cumulative: with files
				// of 100 and 50 bytes, 40 bytes into the second gives 140 of max 150.
				done += data.size();
				// An empty folder puts the file at the top of location: folder "" with a.pdf gives
				// "a.pdf", and folder "img" gives "img/a.pdf".
				File file = Util.getFile((item.folder.isEmpty() ? "" : item.folder + "/") + item.fileName, location);
				file.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(file)) {
					data.writeTo(out);
				}
			} catch (IOException ex) {
				failure = () -> listener.alert(R.string.downloadFailedSubject,
						Util.getString(R.string.downloadFailedMessage, item.fileName, ex.toString()), true, true);
				return null;
			}
		}
		return data;
	}

	private void copy(InputStream in, ByteArrayOutputStream data, int done, int index, int count) throws IOException {
		byte[] buffer = new byte[65536];
		int n;
		try (InputStream input = in) {
			// Checking for cancellation between reads stops a long transfer partway through a
			// file.
			while ((n = input.read(buffer)) != -1 && !isCancelled()) {
				data.write(buffer, 0, n);
				publishProgress(done + data.size(), index, count);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		listener.onProgress(progress);
	}

	@Override
	protected void onPostExecute(ByteArrayOutputStream data) {
		if (data != null) {
			listener.onStateReady(data);
			return;
		}
		if (failure != null) {
			failure.run();
		}
		// Reached both for reported failures and for a null url, so the listener's cancel() always
		// ends an unsuccessful run.
		listener.cancel();
	}

	@Override
	protected void onCancelled() {
		listener.cancel();
	}
}
