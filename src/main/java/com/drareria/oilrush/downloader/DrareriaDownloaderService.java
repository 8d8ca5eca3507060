/*
 * Sets up the expansion-file DownloaderService by supplying its public key, salt bytes and the
 * alarm receiver class name; the downloading itself happens in the library base class.
 */
package com.drareria.oilrush.downloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DrareriaDownloaderService extends DownloaderService {
	private static final String BASE64_PUBLIC_KEY_DEMO = "YOUR_BASE64_PUBLIC_KEY_DEMO";
	private static final String BASE64_PUBLIC_KEY_FULL = "YOUR_BASE64_PUBLIC_KEY_FULL";

	private static final byte[] SALT = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};


	@Override
	public String getPublicKey() {
		// Returns the DEMO key constant.
		return BASE64_PUBLIC_KEY_DEMO;
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		// DrareriaAlarmReceiver's alarms restart this service.
		return DrareriaAlarmReceiver.class.getName();
	}
}
