/*
 * Robolectric tests of the expansion-file download path: each test places the main expansion file,
 * or leaves it out, before launching the game itself. The tests check when the downloader
 * dashboard shows and whether the render thread starts, how the client formats progress, what its
 * buttons send to the download service, when the alarm receiver starts that service, and
 * ExpansionHelper's -1 results.
 */
package com.drareria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drareria.helpers.ExpansionHelper;
import com.drareria.oilrush.R;
import com.drareria.oilrush.downloader.DrareriaAlarmReceiver;
import com.drareria.oilrush.downloader.DrareriaDownloaderClient;
import com.drareria.oilrush.downloader.DrareriaDownloaderService;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Built for each test but not launched, so each test places the expansion file first; tests
	 * that never launch are passed over by finish, since activity stays null.
	 */
	private final Game game = new Game();

	@After
	public void end() throws Exception {
		game.finish();
	}

	private int visibility(int id) {
		return game.activity.findViewById(id).getVisibility();
	}

	private String text(int id) {
		return ((TextView) game.activity.findViewById(id)).getText().toString();
	}

	/**
	 * Skips started services without extras and returns null when none is left.
	 */
	private Intent startedDownloadService() {
		Intent started = shadowOf(game.app).getNextStartedService();
		while (started != null && started.getExtras() == null)
			started = shadowOf(game.app).getNextStartedService();
		return started;
	}

	@Test
	public void aFileOfAnotherSizeShowsTheDownloadWhichIsRefusedForWantOfALicence() throws Exception {
		// A file of 100 bytes is not the size the assets ask for, so the dashboard shows instead
		// of starting the render thread.
		game.expansionFile(100);
		game.launch();
		assertEquals(View.VISIBLE, visibility(R.id.downloaderDashboard));
		assertNull(game.activity.render);
		Intent started = startedDownloadService();
		assertEquals(DrareriaDownloaderService.class.getName(), started.getComponent().getClassName());

		// Once the service runs its start command without a licence, both the dashboard and the
		// cellular prompt are hidden, and no render thread starts.
		game.download.withIntent(started).startCommand(0, 1);
		Game.idle();
		assertEquals(View.GONE, visibility(R.id.downloaderDashboard));
		assertEquals(View.GONE, visibility(R.id.approveCellular));
		assertNull(game.activity.render);
	}

	@Test
	public void theScreenFollowsTheServicesStatesAndSendsItsRequests() throws Exception {
		game.launch();
		DrareriaDownloaderClient client = ReflectionHelpers.getField(game.activity, "downloader");
		client.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
		// Total 2 MiB, done 512 KiB, 90000 ms left and a speed of 2.048 give 2.048 × 1000 / 1024 =
		// 2.00 KB/s, 1:30, 25% and 0.50 of 2.00 MB. The bar's maximum is 2 MiB / 256 = 8192.
		client.onDownloadProgress(new DownloadProgressInfo(2 * 1024 * 1024, 512 * 1024, 90000, 2.048f));
		assertEquals("2.00 KB/s", text(R.id.progressAverageSpeed));
		assertEquals("Time remaining: 1:30", text(R.id.progressTimeRemaining));
		assertEquals("25%", text(R.id.progressAsPercentage));
		assertEquals("0.50 MB / 2.00 MB", text(R.id.progressAsFraction));
		assertEquals(2048 * 4, ((ProgressBar) game.activity.findViewById(R.id.progressBar)).getMax());

		// Pause, then Resume: the service pauses, then continues and is refused its licence
		game.activity.findViewById(R.id.pauseButton).performClick();
		Game.idle();
		// The service's private state field shows that the Pause click reached it.
		assertEquals(IDownloaderClient.STATE_PAUSED_BY_REQUEST, (int) ReflectionHelpers.getField(game.download.get(), "state"));
		assertEquals("Resume", text(R.id.pauseButton));
		game.activity.findViewById(R.id.pauseButton).performClick();
		Game.idle();
		assertEquals(View.GONE, visibility(R.id.downloaderDashboard));

		// Needing cellular permission shows the prompt; approving it hides the prompt and sets the
		// cellular flag on the service.
		client.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		assertEquals(View.VISIBLE, visibility(R.id.approveCellular));
		game.activity.findViewById(R.id.resumeOverCellular).performClick();
		Game.idle();
		assertEquals(View.GONE, visibility(R.id.approveCellular));
		assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, (int) ReflectionHelpers.getField(game.download.get(), "flags"));

		// After completion, showing the game and running one frame must have passed the engine its
		// init arguments.
		client.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		game.show();
		game.frames(1);
		assertTrue(ShadowDrareriaActivity.initArgs.length > 0);
	}

	@Test
	public void theAlarmStartsTheServiceOnlyWhileTheFileIsMissing() throws Exception {
		// With no expansion file, the alarm starts the download service; once a file of the
		// expected size exists, it starts nothing.
		new DrareriaAlarmReceiver().onReceive(game.app, new Intent());
		assertEquals(DrareriaDownloaderService.class.getName(), startedDownloadService().getComponent().getClassName());
		game.expansionFile(ExpansionHelper.getSizeMain(game.app));
		new DrareriaAlarmReceiver().onReceive(game.app, new Intent());
		assertNull(startedDownloadService());
	}

	@Test
	public void expansionValuesAreMinusOneForAMissingFileOrLine() {
		// exp_versions has no patch line
		assertEquals(-1, ExpansionHelper.getVersionPatch(game.app));
		// A context whose assets are the system's lacks the game's asset, so the size cannot be
		// read and comes back as -1.
		ContextWrapper no_assets = new ContextWrapper(game.app) {
			@Override
			public AssetManager getAssets() {
				return Resources.getSystem().getAssets();
			}
		};
		assertEquals(-1, ExpansionHelper.getSizeMain(no_assets));
	}
}
