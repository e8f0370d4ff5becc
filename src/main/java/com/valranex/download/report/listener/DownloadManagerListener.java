package com.valranex.download.report.listener;

/**
 * Callbacks of DownloadManagerPro, each with the token that addTask gave. They come on the
 * download's own thread.
 */
public interface DownloadManagerListener {
	void OnDownloadStarted(long taskId);

	void OnDownloadPaused(long taskId);

	void onDownloadProcess(long taskId, double percent, long downloadedLength);

	void OnDownloadFinished(long taskId);

	void OnDownloadRebuildStart(long taskId);

	void OnDownloadRebuildFinished(long taskId);

	void OnDownloadCompleted(long taskId);

	void connectionLost(long taskId);
}
