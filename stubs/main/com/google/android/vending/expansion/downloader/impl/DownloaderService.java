/*
 * Stand-in for the expansion-file downloader library, which no registry serves: the download
 * service. It keeps the client's Messenger and sends it its state; pause, continue and the flags
 * change that state. Before it downloads anything it asks the licence server, which refuses here.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

public abstract class DownloaderService extends Service implements IDownloaderService {
	private Messenger client;
	private int state = IDownloaderClient.STATE_IDLE;
	private int flags;

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
					requestPauseDownload();
					break;
				case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
					requestContinueDownload();
					break;
				case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
					setDownloadFlags(msg.arg1);
					break;
				case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
					onClientUpdated(msg.replyTo);
					break;
			}
		}
	});

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int start_flags, int start_id) {
		download();
		return START_NOT_STICKY;
	}

	@Override
	public void requestPauseDownload() {
		// Only the state changes; no transfer runs here to stop.
		setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
	}

	@Override
	public void requestContinueDownload() {
		download();
	}

	@Override
	public void setDownloadFlags(int flags_) {
		flags = flags_;
	}

	@Override
	public void onClientUpdated(Messenger client_) {
		client = client_;
		setState(state);
	}

	/**
	 * Nothing is fetched without a licence; with one, the download servers are not here either.
	 */
	private void download() {
		if (!LicenseServer.isLicensed(getPackageName(), getPublicKey(), getSALT()))
			setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
		else
			setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
	}

	private void setState(int state_) {
		state = state_;
		if (client == null)
			return;
		Message message = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
		Bundle data = new Bundle();
		data.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, state);
		message.setData(data);
		try {
			client.send(message);
		} catch (RemoteException e) {
			client = null;
		}
	}
}
