package com.drareria.oilrush.downloader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.drareria.helpers.ExpansionHelper;
import com.drareria.oilrush.R;

/**
 * Checks the expansion files and, if they are missing, shows the download screen and tracks the
 * download; callback_complete runs once the files are in place.
 */
public class DrareriaDownloaderClient implements IDownloaderClient {
	private static final String TAG = "DrareriaDownloaderClient";

	/**
	 * One expected expansion file: whether it is the main file, its version and its exact size in
	 * bytes.
	 */
	private static class XAPKFile {
		public final boolean main;
		public final int version;
		public final long size;

		XAPKFile(boolean main_, int version_, long size_) {
			main = main_;
			version = version_;
			size = size_;
		}
	}

	/**
	 * Static, so the file list from the latest construction is shared by all instances.
	 */
	private static XAPKFile[] xapks;


	private Activity activity;

	private Runnable callback_complete;

	private TextView
	average_speed_label, time_remaining_label,
	progress_fraction_label, progress_percent_label;

	private ProgressBar progress_bar;

	private View
	dashboard, cell_message_view;

	private IStub downloader_stub;
	private IDownloaderService remote_service;

	private Button pause_button;

	private boolean is_paused;


	/**
	 * Keeps is_paused and the button text together; the click handler reads is_paused to choose
	 * pause or resume.
	 */
	private void setButtonPausedState(boolean paused) {
		is_paused = paused;
		pause_button.setText(paused ? R.string.text_button_resume : R.string.text_button_pause);
	}

	/**
	 * Needs the R.layout.main views to exist, so setContentView must come first.
	 */
	private void initializeDownloadUI() {
		// The stub is created here so onStart and onStop can connect it; before that it stays null
		// and they do nothing.
		downloader_stub = DownloaderClientMarshaller.CreateStub(this, DrareriaDownloaderService.class);

		progress_bar = activity.findViewById(R.id.progressBar);

		progress_fraction_label = activity.findViewById(R.id.progressAsFraction);
		progress_percent_label = activity.findViewById(R.id.progressAsPercentage);
		average_speed_label = activity.findViewById(R.id.progressAverageSpeed);
		time_remaining_label = activity.findViewById(R.id.progressTimeRemaining);

		dashboard = activity.findViewById(R.id.downloaderDashboard);
		cell_message_view = activity.findViewById(R.id.approveCellular);

		pause_button = activity.findViewById(R.id.pauseButton);

		pause_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clicks before onServiceConnected are ignored because there is no service proxy
				// yet.
				if (remote_service != null) {
					if (is_paused) {
						remote_service.requestContinueDownload();
						setButtonPausedState(false);
					} else {
						remote_service.requestPauseDownload();
						setButtonPausedState(true);
					}
				}
			}
		});

		Button wifi_settings_button = activity.findViewById(R.id.wifiSettingsButton);

		wifi_settings_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});

		Button resume_on_cell = activity.findViewById(R.id.resumeOverCellular);

		resume_on_cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (remote_service != null) {
					// Allows cellular download before resuming, so the paused download can go on
					// without wifi.
					remote_service.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
					remote_service.requestContinueDownload();
					cell_message_view.setVisibility(View.GONE);
				}
			}
		});
	}

	public DrareriaDownloaderClient(Activity activity_, Runnable callback_complete_) {
		activity = activity_;
		callback_complete = callback_complete_;

		// Without size and version data nothing is expected, so completion is reported at once and
		// no download UI is built.
		if (ExpansionHelper.isExpSizesAndExpVersionsFiles(activity) == false) {
			xapks = new XAPKFile[0];
			callback_complete.run();
		} else {
			// Only the main expansion file is expected.
			xapks = new XAPKFile[]{new XAPKFile(true, ExpansionHelper.getVersionMain(activity), ExpansionHelper.getSizeMain(activity))};

			activity.setContentView(R.layout.main);

			initializeDownloadUI();

			// When the files are already present, completion is reported from inside the
			// constructor.
			if (expansionFilesDelivered() == false) downloadExpansionFiles();
			else callback_complete.run();
		}
	}

	public boolean expansionFilesDelivered() {
		for (XAPKFile xf : xapks) {
			String file_name = Helpers.getExpansionAPKFileName(activity, xf.main, xf.version);
			// Exact size match is required, so a partial or wrong-sized file counts as missing.
			if (Helpers.doesFileExist(activity, file_name, xf.size, false) == false) return false;
		}

		return true;
	}

	/**
	 * Builds a pending intent that reopens this activity with the same action and categories, so
	 * the download notification returns the user here.
	 */
	public void downloadExpansionFiles() {
		try {
			Intent launch_intent = activity.getIntent();
			Intent intent = new Intent(activity, activity.getClass());

			// CLEAR_TOP reuses the running activity rather than stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setAction(launch_intent.getAction());

			if (launch_intent.getCategories() != null) {
				for (String category : launch_intent.getCategories()) {
					intent.addCategory(category);
				}
			}

			PendingIntent pending_intent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			int start_result = DownloaderClientMarshaller.startDownloadServiceIfRequired(activity, pending_intent, DrareriaDownloaderService.class);

			if (start_result != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
				// Rebuilds the UI, creating a fresh stub, whenever a download is needed.
				initializeDownloadUI();
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "downloadExpansionFiles(): package not found");
			e.printStackTrace();
		}
	}

	public void onStart() {
		if (downloader_stub != null) downloader_stub.connect(activity);
	}

	public void onStop() {
		if (downloader_stub != null) downloader_stub.disconnect(activity);
	}

	@Override
	public void onServiceConnected(Messenger m) {
		remote_service = DownloaderServiceMarshaller.CreateProxy(m);
		// Registers this client's messenger so that progress and state updates reach it.
		remote_service.onClientUpdated(downloader_stub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int new_state) {
		// Defaults: dashboard shown, cell prompt hidden, paused, indeterminate progress. Each case
		// changes only what differs.
		boolean show_dashboard = true;
		boolean is_cell_message = false;
		boolean paused = true;
		boolean indeterminate = true;

		switch (new_state) {
			case IDownloaderClient.STATE_IDLE:
				//The state when nothing is happening. At this point your application should wait for user interaction before contacting the downloader service.
			case IDownloaderClient.STATE_FETCHING_URL:
				//The state when the initial contact is being made to the server.
			case IDownloaderClient.STATE_CONNECTING:
				//The state when a connection to the server has been established.
				paused = false;
				break;
			case IDownloaderClient.STATE_DOWNLOADING:
				//The state when the files are being downloaded.
				paused = false;
				indeterminate = false;
				break;
			case IDownloaderClient.STATE_COMPLETED:
				//STATE_COMPLETED: The download has completed.
				callback_complete.run();
				return;
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				//STATE_PAUSED_NEED_CELLULAR_PERMISSION: The state when your application must wait for the user to approve downloads over cellular.
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
				//STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION: A variation on PAUSED_NEED_CELLULAR_PERMISSION. To use this state its flag must be set in your application.
				indeterminate = false;
				show_dashboard = false;
				is_cell_message = true;
				break;
			case IDownloaderClient.STATE_PAUSED_ROAMING:
				//STATE_PAUSED_ROAMING: The state when your application must wait until the user has signed in to the current network.
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
				//STATE_PAUSED_SDCARD_UNAVAILABLE: The state when your application must wait for the SD card to be mounted.
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				//STATE_PAUSED_BY_REQUEST: The state where the download was paused.
				indeterminate = false;
				break;
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				//STATE_FAILED_UNLICENSED: The state when the user's LVL check returns invalid or the user's application is not accepted for download to this device.
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
				//STATE_FAILED_FETCHING_URL: The state where the initial URL fetch or the AES/plaintext server string fetch was rejected by the server.
			case IDownloaderClient.STATE_FAILED_CANCELED:
				//STATE_FAILED_CANCELED: The state where the download was canceled.
			case IDownloaderClient.STATE_FAILED:
				//STATE_FAILED: The state where the download failed. This can happen if there is an invalid URL returned from the server. It is unlikely that retrying to download again will help fix the problem.
				indeterminate = false;
				show_dashboard = false;
				break;
			// Unknown states fall through with the defaults, so the UI shows paused and
			// indeterminate.
			default:
				Log.e(TAG, "onDownloadStateChanged(): unknown state " + new_state);
		}

		dashboard.setVisibility(show_dashboard ? View.VISIBLE : View.GONE);
		cell_message_view.setVisibility(is_cell_message ? View.VISIBLE : View.GONE);
		progress_bar.setIndeterminate(indeterminate);

		setButtonPausedState(paused);
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		String kbps = activity.getString(R.string.kilobytes_per_second, Helpers.getSpeedString(progress.mCurrentSpeed));
		average_speed_label.setText(kbps);

		String time = activity.getString(R.string.time_remaining, Helpers.getTimeRemaining(progress.mTimeRemaining));
		time_remaining_label.setText(time);

		// Totals are shifted right by 8 (divided by 256) so byte counts fit the int range
		// ProgressBar takes; a 3 GB total becomes about 11.7 million.
		progress_bar.setMax((int)(progress.mOverallTotal >> 8));
		progress_bar.setProgress((int)(progress.mOverallProgress >> 8));
		// Uses unshifted longs; it would throw if mOverallTotal were 0. Example: 512 of 2048 gives
		// 25%.
		progress_percent_label.setText(Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
		progress_fraction_label.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
	}
}
