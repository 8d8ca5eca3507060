package com.drareria.oilrush;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.drareria.DrareriaActivity;
import com.drareria.helpers.ExpansionHelper;
import com.drareria.oilrush.billing.BillingService;
import com.drareria.oilrush.billing.PurchaseObserver;
import com.drareria.oilrush.billing.PurchaseState;
import com.drareria.oilrush.billing.ResponseHandler;
import com.drareria.oilrush.downloader.DrareriaDownloaderClient;
import com.drareria.oilrush.joystick.AndroidJoystick;
import com.drareria.utils.SecurePreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * DrareriaOilRush is a {@link DrareriaActivity} with several additional
 * methods for downloading application expansion files,
 * event processing, showing dialogs, etc. 
 */
public class DrareriaOilRush extends DrareriaActivity {

	private static final String TAG = "DrareriaOilRush";

	// full version secure information
	private static final String SAVED_KEY = "com.drareria.OilRush.key";
	private static final String FULL_KEY = "com.drareria.OilRush.full";
	private static final String FULL_VALUE = "fu11_g4m3_!s_unl0kk3d";

	// package name of the application
	public static String PACKAGE_NAME;

	// save MBs default size
	private static final int SAVE_SIZE_MB = 20;
	// check timeout to restore transaction and scheduler
	private static final long STATUS_BAR_CHECK_PERIOD = 5000;
	private static final long INTERNET_CHECK_PERIOD = 5000;
	// set status bar invisible
	private static final int STATUS_BAR_HIDDEN_FLAG = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
			View.SYSTEM_UI_FLAG_LOW_PROFILE : View.STATUS_BAR_HIDDEN;

	// in-app purchasing fields
	private Handler handler;
	private boolean is_billing_supported;
	private DrareriaPurchaseObserver observer;
	private BillingService billing_service;
	// Google Play extension service methods holder
	private DrareriaDownloaderClient downloader;
	// joystick reader
	private AndroidJoystick joystick;
	// internet connection checker
	private Timer timer;

	/**
	 * Application activity initialization.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stored statically so the OBB path builder and the market link can use it without a
		// Context.
		PACKAGE_NAME = getPackageName();

		// Routes the hardware volume keys to game audio instead of the ringer while this activity
		// is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// initializes in-app billing service
		handler = new Handler();
		observer = new DrareriaPurchaseObserver(this);
		// The observer must be registered before binding, so responses to early billing requests
		// have a receiver.
		ResponseHandler.register(observer);
		billing_service = new BillingService();
		billing_service.setContext(this);
		billing_service.bindToMarketBillingService();

		// initialize gamepad processing
		joystick = AndroidJoystick.isSupported() ? new AndroidJoystick(this) : null;

		// set status bar invisible
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
			new View.OnSystemUiVisibilityChangeListener() {
				@Override public void onSystemUiVisibilityChange(int visibility) {
					// The system reveals the bar again on user interaction, so it is hidden again
					// on every visibility change.
					getWindow().getDecorView().setSystemUiVisibility(STATUS_BAR_HIDDEN_FLAG);
				}
			}
		);

		// starts Google Play expansion file downloader
		Runnable launcher = new Runnable() {
			@Override public void run() {
				launch();
			}
		};
		// The launcher runs launch() once the downloader has done its expansion-file work, so the
		// engine never starts before that.
		downloader = new DrareriaDownloaderClient(this, launcher);
	}

	/**
	 * Can be called just before the activity is destroyed.
	 */
	@Override public void onDestroy() {
		// dispose joystick resourses
		super.onDestroy();
		// Null either because gamepads were unsupported or because it was already disposed.
		if (joystick != null) {
			joystick.dispose();
			joystick = null;
		}
		// unbinds from the service
		billing_service.unbind();
		// clear
		downloader = null;
		// set system UI visibility
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
	}

	/**
	 * Can be called just before the activity is going to be made visible.
	 */
	@Override public void onStart() {
		super.onStart();
		if (downloader != null)
			downloader.onStart();
		// re-register in-app status observer
		ResponseHandler.register(observer);
		// Returns at once if already unlocked, billing is unconfirmed, or a check is already
		// scheduled.
		scheduleRestoreTransactions();
	}

	/**
	 * Can be called just before the activity is going to be made visible again,
	 * but only when it is starting again from the stopped state.
	 */
	@Override public void onRestart() {
		super.onRestart();
	}

	/**
	 * Can be called just before the activity is no longer visible to the user.
	 */
	@Override public void onStop() {
		super.onStop();
		if (downloader != null)
			downloader.onStop();
		// unregister in-app status observer
		ResponseHandler.unregister();
		// stop checking internet connection
		if (timer != null) {
			// Cancelling and clearing lets the next onStart schedule a fresh check; a non-null
			// timer would block it.
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Can be called just before the activity is at the top of the activity stack
	 * and visible to the user again.
	 */
	@Override public void onResume() {
		super.onResume();
		getWindow().getDecorView().setSystemUiVisibility(STATUS_BAR_HIDDEN_FLAG);
	}

	/**
	 * Can be called just before the activity is no longer in the foreground.
	 */
	@Override public void onPause() {
		super.onPause();
	}

	/**
	 * Checks whether internet connection is available.
	 * @return true if internet connection is available, false otherwise
	 */
	private boolean hasInternetConnection() {
		ConnectivityManager manager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// A network that is still connecting counts as available.
		return (network != null) && (network.isConnectedOrConnecting());
	}

	/**
	 * Checks whether the full version of the game is unlocked and
	 * available to play without any limitations.
	 * @return true if the full version is unlocked, false otherwise
	 */
	private boolean isFullVersion() {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		SecurePreferences secure = new SecurePreferences(pref);
		// Verification is bound to the device id, so a stored hash from another device does not
		// verify.
		return secure.verify(FULL_KEY, FULL_VALUE.getBytes(), getAndroidId().getBytes());
	}

	/**
	 * Makes the game full version unlocked or locked.
	 * @param full version state: true makes the game full version
	 * unlocked, false makes it locked
	 */
	private void setFullVersion(boolean full) {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		SecurePreferences secure = new SecurePreferences(pref);
		if (full) {
			// The same key, value and device id must be used here as in isFullVersion(), or
			// verification will fail.
			secure.saveHash(FULL_KEY, FULL_VALUE.getBytes(), getAndroidId().getBytes());
		} else {
			secure.removeHash(FULL_KEY);
		}
	}

	/**
	 * Returns the Android device unique id, that can be used to secure the
	 * unlocked application calculating the hash code for example.
	 * @return the Android device id.
	 */
	private String getAndroidId() {
		String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
		// Falls back to a fixed id so the hash can still be computed; all such devices then share
		// one id.
		if (id == null)
			id = "no_id";
		return id;
	}

	/**
	 * Launches the main activity.
	 */
	private void launch() {

		// calculates the suitable video mode
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		// Aspect is taken before clamping so both caps keep the original shape. Example: 2560x1600
		// (1.6) becomes 1366x853 after the width cap, then 1228x768 after the height cap.
		float aspect = (float)width / height;
		if (width > 1366) {
			width = 1366;
			height = (int)(width / aspect);
		}
		if (height > 768) {
			height = 768;
			width = (int)(height * aspect);
		}

		// java activity name passed to the engine
		String activity_name = "com.drareria.oilrush".replace(".", "/") + "/DrareriaOilRush";
		String[] args = {
			"-data_path", "dont_exist_", "-project_name", "drareria_oilrush",
			"-engine_config", "oilrush/drareria.cfg",
			"-console_command", "render_shaders 0 && render_restart",
			"-java_activity", activity_name
		};

		// push program constant arguments into list
		List<String> arg_list = new ArrayList<String>(Arrays.asList(args));

		// add some arguments for expansions
		if (ExpansionHelper.isExpSizesAndExpVersionsFiles(this)) {
			StringBuilder obb_path = new StringBuilder();
			String path = "Android/obb/" + PACKAGE_NAME + "/";
			// Builds "Android/obb/<package>/main.<version>.<package>.obb". For example, version 2
			// gives main.2.<package>.obb.
			obb_path.append(path).append("main.").append(ExpansionHelper.getVersionMain(this))
							.append(".").append(PACKAGE_NAME).append(".").append("obb");
			arg_list.add("-extern_package");
			arg_list.add(obb_path.toString());
		}

		// launch main activity
		String[] argv = new String[arg_list.size()];
		arg_list.toArray(argv);
		setVideoMode(width, height, "/data/data/com.drareria.oilrush/lib/libDrareria.so", argv);
	}

	/**
	 * Returns a number of available bytes on the SD card.
	 * @return number of available bytes on the SD card
	 */
	private long getSDCardFreeSpace() {
		long bytes = 0;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				File dir = Environment.getExternalStorageDirectory();
				StatFs fs = new StatFs(dir.getPath());
				// in Byte
				long block_size = fs.getBlockSize();
				long available = fs.getAvailableBlocks();
				// Block size times free block count; both are long, so large cards do not overflow
				// the int range.
				bytes = block_size * available;
			} catch (IllegalArgumentException exception) {
			}
		}
		return bytes;
	}

	/**
	 * Sends a request for the transaction 
	 * restoring and latest purchase states to the Android Market once a few seconds.
	 */
	private void scheduleRestoreTransactions() {

		// The timer != null check keeps onStart and onBillingSupported from scheduling two checks
		// at once.
		if (isFullVersion() || !is_billing_supported || timer != null)
			return;

		// check in background
		TimerTask task = new TimerTask() {

			@Override public void run() {
				// check purchase state if network connection is available
				if (hasInternetConnection()) {
					// notify Drareria that billing is supported
					runSystemFunctionAsync("onBillingSupported");
					// restore purchase states
					billing_service.restoreTransactions();
					// Cancels this task only, so later runs stop; the timer field stays with the
					// UI thread, and onStop releases the timer.
					cancel();
				}
			}
		};

		// schedule task
		timer = new Timer();
		timer.schedule(task, 0, INTERNET_CHECK_PERIOD);
	}

	/**
	 * Displays a dialog with custom message and single OK button.
	 * @param message - message to display
	 */
	private void message_dialog(String message) {
		message_dialog(message, "Ok", new DialogInterface.OnClickListener() {

			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Displays a dialog with custom message and single OK button and specified
	 * listener on it.
	 * @param message - message to display
	 * @param ok_caption - OK button caption
	 * @param ok_listener - listener to inform about OK button click
	 */
	private void message_dialog(String message,
			String ok_caption, DialogInterface.OnClickListener ok_listener) {
		confirmation_dialog(message, ok_caption, ok_listener, null, null);
	}

	/**
	 * Displays a confirmation dialog.
	 * @param message - message to display
	 * @param ok_caption - OK button caption
	 * @param ok_listener - listener to inform about OK button click
	 * @param cancel_caption - cancel button caption
	 * @param cancel_listener - listener to inform about cancel click
	 */
	private void confirmation_dialog(String message,
			String ok_caption, DialogInterface.OnClickListener ok_listener,
			String cancel_caption, DialogInterface.OnClickListener cancel_listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton(ok_caption, ok_listener);
		// The negative button appears only when both its caption and listener are given, so
		// message_dialog gets one button.
		if (cancel_caption != null && cancel_listener != null)
			builder.setNegativeButton(cancel_caption, cancel_listener);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Checks whether the game full version is unlocked.
	 * This is native callable method.
	 * @return 1 if there is the full version that is unlocked,
	 * 0 otherwise
	 */
	public int isUnlocked() {
		return isFullVersion() ? 1 : 0;
	}

	/**
	 * Returns a number of available MBs on the SD card.
	 * @return number of available MBs on the SD card
	 */
	public int getFreeSpaceMB() {
		// Integer division rounds down; for example, 5767168 bytes gives 5 MB.
		return (int)(getSDCardFreeSpace() / 1024 / 1024);
	}

	/**
	 * Shows the dialog with a question about exit, and kills the current process.
	 * This is native callable method.
	 */
	public void showQuitDialog() {
		DialogInterface.OnClickListener yes_listener = new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Ends the whole process rather than finishing the activity.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		};
		DialogInterface.OnClickListener no_listener = new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		confirmation_dialog("Are you sure you want to quit?", "Yes", yes_listener, "No", no_listener);
	}

	/**
	 * Checks whether in-app billing service is available.
	 * This is native callable method.
	 */
	public void checkBillingSupported() {
		// register the observer to BillingService and perform in-app checking
		if (billing_service != null)
			billing_service.checkBillingSupported("inapp");
	}

	/**
	 * Calls Android joystick motion events processing.
	 * This is native callable method.
	 */
	public void getJoystickEvents() {
		if (joystick != null)
			joystick.sendEvents();
	}

	/**
	 * Sends a request for purchasing a full version of game to the Android Market.
	 * This is native callable method.
	 */
	public void requestFullVersion() {
		// get a full version of the game via in-app purchase
		if (billing_service != null)
			billing_service.requestPurchase("com.drareria.oilrush.full", "inapp", null);
	}

	/**
	 * This method opens a special window to evaluate the application by stars in
	 * the Android Market.
	 * This is native callable method.
	 */
	public void rate() {

		// Posted to the Handler created on the UI thread, because this may be called from the
		// engine's thread.
		handler.post(new Runnable() {

			@Override public void run() {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, 
							Uri.parse("market://details?id=" + PACKAGE_NAME)));
				} catch (ActivityNotFoundException exception) {
					exception.printStackTrace();

					AlertDialog.Builder builder = new AlertDialog.Builder(DrareriaOilRush.this);
					builder.setMessage("Couldn't launch the market");
					builder.setInverseBackgroundForced(true);
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
	}

	/**
	 * Called when analog data are fired through the gamepad.
	 */
	@Override public boolean onGenericMotionEvent(MotionEvent event) {
		// Events the joystick does not consume fall through to default handling.
		if (joystick != null && joystick.processGenericMotionEvent(event))
			return true;
		return super.onGenericMotionEvent(event);
	}

	/**
	 * Called when a key was pressed down and not handled by any of the views
	 * inside the activity.
	 * @param keyCode is the value in event.getKeyCode().
	 * @param event the key event.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (joystick != null && joystick.processKeyDown(keyCode, event))
			return true;

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called when a key was released and not handled by any of the views
	 * inside the activity.
	 * @param keyCode is the value in event.getKeyCode().
	 * @param event the key event.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (joystick != null && joystick.processKeyUp(keyCode, event))
			return true;

		// A canceled Back release, such as one from an interrupted gesture, is passed on instead
		// of opening the quit dialog.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && (event.getFlags() & KeyEvent.FLAG_CANCELED) == 0 )
			showQuitDialog();
		else
			return super.onKeyUp(keyCode, event);

		// Back is consumed here so the default handler does not also finish the activity.
		return true;
	}

	// purchase observer inner class
	class DrareriaPurchaseObserver extends PurchaseObserver {

		private static final String TAG = "DrareriaPurchaseObserver";

		public DrareriaPurchaseObserver(Activity activity) {
			super(activity);
		}

		@Override public void onBillingSupported(boolean supported, String type) {

			Log.i(TAG, "onBillingSupported(): " + supported);

			// set billing support state
			if (supported) {
				// The flag and timer are changed on the UI thread through the handler, matching
				// where onStart changes them.
				handler.post(new Runnable() {
					@Override public void run() {
						is_billing_supported = true;
						scheduleRestoreTransactions();
					}
				});
			}
		}

		@Override public void onPurchaseStateChange(PurchaseState purchase_state, String item_id, String payload) {

			Log.i(TAG, "onPurchaseStateChange(): item_id = " + item_id + " purchase state = " + purchase_state.toString());

			// Purchase changes for any other item are ignored.
			if (!"com.drareria.oilrush.full".equals(item_id))
				return;

			final boolean unlock;

			// changes state for item on the Android Market
			switch (purchase_state) {
				case PURCHASED:
					unlock = true;
					break;
				case REFUNDED:
					unlock = false;
					break;
				// States other than purchased or refunded leave the stored unlock state as is.
				default:
					return;
			}

			// changes state for item in the game version
			handler.post(new Runnable() {
				@Override public void run() {
					// Stores and notifies only on a real change, so repeated restore responses do
					// not send duplicate events.
					if (isFullVersion() != unlock) {
						setFullVersion(unlock);
						// notify Drareria that the full version state was changed
						runSystemFunctionAsync(unlock ? "onFullVersionUnlocked" : "onFullVersionLocked");
					}
				}
			});
		}
	}
}
