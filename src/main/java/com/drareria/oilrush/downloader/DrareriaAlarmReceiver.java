/*
 * On each alarm broadcast, asks the expansion downloader library to start
 * DrareriaDownloaderService again if a download is still required.
 */
package com.drareria.oilrush.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class DrareriaAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// The service class named here must match the one DrareriaDownloaderService reports.
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, DrareriaDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is only printed, so the broadcast ends without starting anything.
			e.printStackTrace();
		}
	}
}
