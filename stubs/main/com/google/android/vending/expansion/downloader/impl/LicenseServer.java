/*
 * Stand-in for the licence server that the download service asks before it downloads anything.
 * The real server can't be had here: this one always refuses.
 */
package com.google.android.vending.expansion.downloader.impl;

final class LicenseServer {
	static boolean isLicensed(String package_name, String public_key, byte[] salt) {
		return false;
	}
}
