/*
 * Launches the game with ShadowDrareriaActivity in place of the engine and checks what jni_init
 * received: the library path, the arguments and a display size that shrinks on a large screen. A
 * failing jni_init must show an error dialog before any frame, and its OK button must kill the
 * process.
 */
package com.drareria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;

import com.drareria.helpers.ExpansionHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private Game game;

	/**
	 * Only games kept in the field are finished here. The failing-start test keeps a local one, so
	 * the field stays null.
	 */
	@After
	public void end() throws Exception {
		if (game != null)
			game.finish();
	}

	@Test
	public void reachesTheEngineWithTheGamesArgumentsAndFramesFollow() throws Exception {
		game = Game.start();
		List<String> args = Arrays.asList(ShadowDrareriaActivity.initArgs);
		assertEquals("/data/data/com.drareria.oilrush/lib/libDrareria.so", ShadowDrareriaActivity.initPath);
		assertEquals(Arrays.asList("-data_path", "dont_exist_", "-project_name", "drareria_oilrush",
				"-engine_config", "oilrush/drareria.cfg", "-console_command", "render_shaders 0 && render_restart",
				"-java_activity", "com/drareria/oilrush/DrareriaOilRush",
				"-extern_package", "Android/obb/com.drareria.oilrush/main.2.com.drareria.oilrush.obb"), args);
		// a small display is kept as it is
		assertEquals(320, ShadowDrareriaActivity.initWidth);
		// 320 by 470 is Robolectric's default screen in dp.
		assertEquals(470, ShadowDrareriaActivity.initHeight);
		// frames counts jni_update calls, so three or more show the frame loop ran after a
		// successful init.
		assertTrue(ShadowDrareriaActivity.frames >= 3);
	}

	@Test
	@Config(qualifiers = "w2560dp-h1600dp")
	public void aLargeDisplayIsScaledDownKeepingItsShape() throws Exception {
		game = Game.start();
		// 2560 by 1600 has a ratio of 1.6, and 768 times 1.6 is 1228.8, so 1228 keeps the shape to
		// within a fraction of a pixel.
		assertEquals(1228, ShadowDrareriaActivity.initWidth);
		assertEquals(768, ShadowDrareriaActivity.initHeight);
	}

	@Test
	public void aFailingEngineStartShowsAnErrorWhoseOkEndsTheProcess() throws Exception {
		// the process ends here, so the activity is not finished after
		Game game = new Game();
		// From here on, jni_init answers false.
		ShadowDrareriaActivity.failInit();
		game.expansionFile(ExpansionHelper.getSizeMain(game.app));
		game.launch();
		game.show();
		Game.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("jni_init(): failed", shadowOf(dialog).getMessage());
		// No jni_update ran after the failed init.
		assertEquals(0, ShadowDrareriaActivity.frames);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Game.idle();
		// ShadowProcess records the kill instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
