/*
 * Stand-in for the expansion-file downloader library, which no registry serves: the client's
 * Messenger and connection to the download service, and the check that starts the service.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.drareria.helpers.ExpansionHelper;

public class DownloaderClientMarshaller {
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final String PARAM_NEW_STATE = "new_state";

	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	public static final String EXTRA_PENDING_INTENT = "pending_intent";

	/**
	 * The client's end: a Messenger whose messages reach the client on the main thread, and a
	 * connection to the service class.
	 */
	public static IStub CreateStub(final IDownloaderClient client, final Class<?> service_class) {
		return new IStub() {
			private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// Only state changes pass; the library's client stub also delivers progress to
					// onDownloadProgress.
					if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
						client.onDownloadStateChanged(msg.getData().getInt(PARAM_NEW_STATE));
				}
			});

			private final ServiceConnection connection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					client.onServiceConnected(new Messenger(service));
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};

			private boolean bound;

			@Override
			public Messenger getMessenger() {
				return messenger;
			}

			@Override
			public void connect(Context context) {
				bound = context.bindService(new Intent(context, service_class), connection, Context.BIND_AUTO_CREATE);
			}

			@Override
			public void disconnect(Context context) {
				if (bound)
					context.unbindService(connection);
				bound = false;
			}
		};
	}

	/**
	 * Starts the service unless every expansion file the application expects (assets exp_versions
	 * and exp_sizes) is in place with its size.
	 * @return NO_DOWNLOAD_REQUIRED or DOWNLOAD_REQUIRED
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notification_client, Class<?> service_class) throws NameNotFoundException {
		// Looks only at the files on storage; the library also consults its download database.
		if (delivered(context, true) && delivered(context, false))
			return NO_DOWNLOAD_REQUIRED;
		Intent intent = new Intent(context, service_class);
		intent.putExtra(EXTRA_PENDING_INTENT, notification_client);
		context.startService(intent);
		return DOWNLOAD_REQUIRED;
	}

	/** The alarm's form: its Intent carries the PendingIntent the service was first started with. */
	public static int startDownloadServiceIfRequired(Context context, Intent alarm, Class<?> service_class) throws NameNotFoundException {
		return startDownloadServiceIfRequired(context, (PendingIntent) alarm.getParcelableExtra(EXTRA_PENDING_INTENT), service_class);
	}

	private static boolean delivered(Context context, boolean main) {
		int version = main ? ExpansionHelper.getVersionMain(context) : ExpansionHelper.getVersionPatch(context);
		long size = main ? ExpansionHelper.getSizeMain(context) : ExpansionHelper.getSizePatch(context);
		if (version < 0 || size < 0)
			return true;
		return Helpers.doesFileExist(context, Helpers.getExpansionAPKFileName(context, main, version), size, false);
	}
}
