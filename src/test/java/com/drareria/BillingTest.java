/*
 * Robolectric tests of the billing path: requests the activity sends show up in
 * game.market.requests, and broadcasts go through BillingReceiver, which starts BillingService.
 * Nonces are checked through Security, purchase states are checked for being refused when they do
 * not verify, and SecurePreferences is checked for matching a stored hash only with the same value
 * and salt.
 */
package com.drareria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.drareria.oilrush.billing.BillingConsts;
import com.drareria.oilrush.billing.BillingService;
import com.drareria.oilrush.billing.Security;
import com.drareria.utils.SecurePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * The full version's product id, used both as the requested item and in the orders of the
	 * purchase-state broadcasts.
	 */
	private static final String FULL = "com.drareria.oilrush.full";
	private Game game;

	@Before
	public void start() throws Exception {
		game = Game.start();
	}

	@After
	public void end() throws Exception {
		game.finish();
	}

	/**
	 * The list is copied before it is walked, since requests can still be added while a test polls
	 * it.
	 */
	private List<String> methods() {
		List<String> methods = new ArrayList<String>();
		for (Bundle request : new ArrayList<Bundle>(game.market.requests))
			methods.add(request.getString("BILLING_REQUEST"));
		return methods;
	}

	/** Runs BillingService for what BillingReceiver started, as Android would. */
	private void runStartedBillingService() {
		// Runs the main looper first so the receiver has started its service. At least one start
		// must target BillingService, or started becomes null and the loop throws.
		Game.idle();
		Intent started;
		do
			started = shadowOf(game.app).getNextStartedService();
		while (!new ComponentName(game.app, BillingService.class).equals(started.getComponent()));
		// Creates the service with the started intent and delivers it as start id 1.
		Robolectric.buildService(BillingService.class, started).create().startCommand(0, 1);
		Game.idle();
	}

	@Test
	public void supportedBillingTellsTheEngineAndRestoresTransactionsOnce() throws Exception {
		game.activity.checkBillingSupported();
		Game.received("function onBillingSupported");
		Game.await(() -> methods().contains("RESTORE_TRANSACTIONS"));
		// The pause lets a second restore request arrive, which the exact list below would then
		// catch.
		Thread.sleep(100);
		assertEquals(Arrays.asList("CHECK_BILLING_SUPPORTED", "RESTORE_TRANSACTIONS"), methods());
		Bundle restore = game.market.requests.get(1);
		assertEquals(2, restore.getInt("API_VERSION"));
		assertEquals("com.drareria.oilrush", restore.getString("PACKAGE_NAME"));
		// The restore request carries the base fields, and its nonce is still known because no
		// remote exception removed it.
		assertTrue(Security.isNonceKnown(restore.getLong("NONCE")));
	}

	@Test
	public void withoutANetworkNothingIsRestored() throws Exception {
		// With no active network, neither the restore nor the engine's onBillingSupported call may
		// happen; the sleep and frames below give any late request time to show up.
		shadowOf((ConnectivityManager) game.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		game.activity.checkBillingSupported();
		Game.idle();
		Thread.sleep(200);
		game.frames(2);
		assertEquals(Arrays.asList("CHECK_BILLING_SUPPORTED"), methods());
		assertFalse(ShadowDrareriaActivity.received.contains("function onBillingSupported"));
	}

	@Test
	public void requestFullVersionStartsTheBuyPage() {
		game.activity.requestFullVersion();
		// The purchase request is sent before the call returns, and the buy page is started with
		// the same item id.
		Bundle request = game.market.requests.get(0);
		assertEquals("REQUEST_PURCHASE", request.getString("BILLING_REQUEST"));
		assertEquals(FULL, request.getString("ITEM_ID"));
		assertEquals(FULL, shadowOf(game.activity).getNextStartedActivity().getStringExtra("ITEM_ID"));
	}

	@Test
	public void aRequestMadeWhileDisconnectedRunsOnceConnected() {
		BillingService billing = ReflectionHelpers.getField(game.activity, "billing_service");
		// After the disconnect the request is held and not sent; it goes out only once the main
		// looper has run.
		billing.onServiceDisconnected(null);
		game.activity.requestFullVersion();
		assertTrue(game.market.requests.isEmpty());
		Game.idle();
		assertEquals(Arrays.asList("REQUEST_PURCHASE"), methods());
	}

	@Test
	public void purchaseStatesThatDoNotVerifyAreRefused() throws Exception {
		// Both broadcasts share these orders and differ only in the nonce and signature. The first
		// has a nonce Security generated, but its signature does not verify.
		String orders = "\"orders\":[{\"notificationId\":\"n1\",\"productId\":\"" + FULL + "\",\"purchaseState\":0}]}";
		long nonce = Security.generateNonce();
		game.app.sendBroadcast(new Intent(BillingConsts.PURCHASE_STATE_CHANGED)
				.putExtra(BillingConsts.INAPP_SIGNED_DATA, "{\"nonce\":" + nonce + "," + orders)
				.putExtra(BillingConsts.INAPP_SIGNATURE, "c2lnbmVkIGJ5IG5vYm9keQ=="));
		runStartedBillingService();
		// unsigned, with a nonce nobody asked for
		game.app.sendBroadcast(new Intent(BillingConsts.PURCHASE_STATE_CHANGED)
				.putExtra(BillingConsts.INAPP_SIGNED_DATA, "{\"nonce\":42," + orders));
		runStartedBillingService();
		// Neither broadcast unlocks the game or leads to a confirmation of the notification.
		assertEquals(0, game.activity.isUnlocked());
		assertFalse(methods().contains("CONFIRM_NOTIFICATIONS"));
	}

	@Test
	public void inAppNotifyGetsThatPurchasesInformation() {
		// The notification id comes back in the request's NOTIFY_IDS array, together with a fresh
		// nonce that Security knows.
		game.app.sendBroadcast(new Intent(BillingConsts.NOTIFY).putExtra(BillingConsts.NOTIFICATION_ID, "n7"));
		runStartedBillingService();
		Bundle request = game.market.requests.get(0);
		assertEquals("GET_PURCHASE_INFORMATION", request.getString("BILLING_REQUEST"));
		assertArrayEquals(new String[] { "n7" }, request.getStringArray("NOTIFY_IDS"));
		assertTrue(Security.isNonceKnown(request.getLong("NONCE")));
	}

	@Test
	public void aStoredHashVerifiesOnlyWithItsValueAndSalt() {
		// A different salt or a different value each fail to verify, and so does the key after
		// removeHash.
		SecurePreferences secure = new SecurePreferences(game.app.getSharedPreferences("test", Context.MODE_PRIVATE));
		secure.saveHash("key", "value".getBytes(), "salt".getBytes());
		assertTrue(secure.verify("key", "value".getBytes(), "salt".getBytes()));
		assertFalse(secure.verify("key", "value".getBytes(), "another salt".getBytes()));
		assertFalse(secure.verify("key", "another value".getBytes(), "salt".getBytes()));
		secure.removeHash("key");
		assertFalse(secure.verify("key", "value".getBytes(), "salt".getBytes()));
	}
}
