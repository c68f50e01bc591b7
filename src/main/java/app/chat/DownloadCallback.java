/*
 * Receives either the downloaded bytes or the exception that ended the download.
 */
package app.chat;

public interface DownloadCallback {
	void onSuccess(byte[] stream);
	void onError(Exception e);
}
