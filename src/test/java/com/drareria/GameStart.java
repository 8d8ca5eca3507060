package com.drareria;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.drareria.oilrush.DrareriaOilRush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Starts the game as a device would, with the engine and GPU stand-ins, and prints what the engine
 * received. Run by the README's start command; the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
	/**
	 * Runs 30 frames, prints the path, display size and arguments the engine's init got, then the
	 * frame count, and after finish all the engine received.
	 */
	@Test
	public void start() throws Exception {
		Game game = Game.start();
		game.frames(30);
		System.out.println("jni_init: " + ShadowDrareriaActivity.initPath + " " + ShadowDrareriaActivity.initWidth + "x"
				+ ShadowDrareriaActivity.initHeight + " " + Arrays.toString(ShadowDrareriaActivity.initArgs));
		System.out.println("frames: " + ShadowDrareriaActivity.frames);
		game.finish();
		System.out.println("received: " + ShadowDrareriaActivity.received);
	}
}
