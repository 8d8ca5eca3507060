/*
 * Stand-in for the expansion-file downloader library, which no registry serves: the requests a
 * client sends to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Lacks the library's requestAbortDownload and requestDownloadStatus.
 */
public interface IDownloaderService {
	/** Allows the download to go on over a cellular network. */
	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	void requestPauseDownload();

	void requestContinueDownload();

	void setDownloadFlags(int flags);

	/** Hands the service the Messenger that its state goes to. */
	void onClientUpdated(Messenger client);
}
