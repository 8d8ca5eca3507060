/*
 * Stand-in for the expansion-file downloader library, which no registry serves: one progress
 * report of a download.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
	/** bytes in all and bytes so far */
	public long mOverallTotal;
	public long mOverallProgress;
	/** milliseconds */
	public long mTimeRemaining;
	/** bytes per millisecond */
	public float mCurrentSpeed;

	public DownloadProgressInfo(long overall_total, long overall_progress, long time_remaining, float current_speed) {
		mOverallTotal = overall_total;
		mOverallProgress = overall_progress;
		mTimeRemaining = time_remaining;
		mCurrentSpeed = current_speed;
	}
}
