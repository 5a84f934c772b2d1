/*
 * Declares what a download task sends back: log text, alerts by string resource, progress figures,
 * the finished bytes and cancellation.
 */
package com.draritia.pppbase;

import java.io.ByteArrayOutputStream;

/**
 * What a download task reports to the one driving it (DownloadManager).
 */
public interface DownloadListener {
	void debug(String message);

	void error(String message);

	void unexpectedError(Exception ex);

	void alert(int titleResId, String message, boolean suggestEmail, boolean appendProtocol);

	void alertResource(int titleResId, int messageResId, boolean suggestEmail, boolean appendProtocol);

	void setMaxProgress(int max);

	/**
	 * FileDownloadTask passes three values here: bytes done, file index and file count.
	 */
	void onProgress(Integer... progress);

	void onStateReady(ByteArrayOutputStream data);

	void cancel();
}
