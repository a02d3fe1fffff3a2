package com.melnemex.games.thevoltbrothers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.melnemex.games.thevoltbrothers.BillingConstants.PurchaseState;
import com.melnemex.games.thevoltbrothers.BillingConstants.ResponseCode;

import gles.ShadowAndroidGraphics;
import market.MarketBillingStandIn;

/**
 * Buying the full version from AndroidGame, with the market's stand-in bound. The test plays the
 * system's part: it delivers the broadcasts, starts BillingService for each command, and plays
 * the GL thread's part where the game must be ready.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class BillingTest {

	/**
	 * Product id the game asks the market for; the buy page and the database rows are checked
	 * against it.
	 */
	static final String FULL = "com.melnemex.games.thevoltbrothers.product.fullversion";
	Application app;
	MarketBillingStandIn market;

	@Before
	public void setUp() {
		// Robolectric's media player shadow needs media info for a source, so every source gets a
		// 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		app = RuntimeEnvironment.getApplication();
		market = new MarketBillingStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BillingConstants.MARKET_BILLING_SERVICE_ACTION).setPackage(BillingConstants.MARKET_PACKAGE),
				new ComponentName(BillingConstants.MARKET_PACKAGE, "MarketBillingService"), market);
	}

	/** Delivers broadcasts and runs started services until the condition holds. */
	void settle(Callable<Boolean> done) throws Exception {
		// Up to 100 rounds, with the condition checked before each, so a condition that already
		// holds costs no round. Each round idles the main looper 200 ms for posted broadcasts and
		// callbacks, runs every queued service start, then sleeps 10 ms so work on other threads
		// can go on.
		for (int round = 0; round < 100 && !done.call(); round++) {
			ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
			Intent command;
			// Running a command can queue further starts, so the queue is drained in the same
			// round; the round number serves as the start id.
			while ((command = shadowOf(app).getNextStartedService()) != null) {
				Robolectric.buildService(BillingService.class, command).create().startCommand(0, round);
			}
			Thread.sleep(10);
		}
		// Fails the test when 100 rounds pass without the condition.
		assertTrue(done.call());
	}

	ActivityController<AndroidGame> start() {
		return Robolectric.buildActivity(AndroidGame.class).setup();
	}

	/**
	 * Reads the activity's private db_initialized flag, false when unset; the first test pairs it
	 * turning true with exactly one restore request at the market.
	 */
	boolean dbInitialized(AndroidGame activity) {
		return activity.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false);
	}

	@Test
	public void startRestoresOnceAndOwnedItemsUnlockAgainInARestoredInstance() throws Exception {
		ActivityController<AndroidGame> first = start();
		settle(() -> dbInitialized(first.get()));
		// The first start asks the market to restore transactions exactly once.
		assertEquals(1, market.restores);
		MainGame game = AndroidGameTest.playGlThread(first.get());
		game.state.triggerUnlock();
		settle(() -> market.buyPageProduct != null);
		market.buy(FULL);
		settle(() -> game.state.fullVersion);
		first.pause().stop().destroy();

		// A saved-instance Bundle makes this a restored instance; the full version must come back
		// while the market still counts one restore, so this instance does not ask again.
		AndroidGame second = Robolectric.buildActivity(AndroidGame.class).setup(new Bundle()).get();
		MainGame restarted = AndroidGameTest.playGlThread(second);
		settle(() -> restarted.state.fullVersion);
		assertEquals(1, market.restores);
	}

	@Test
	public void unlockBuysTheFullVersionAndARefundLocksItAgain() throws Exception {
		AndroidGame activity = start().get();
		MainGame game = AndroidGameTest.playGlThread(activity);
		settle(() -> dbInitialized(activity));
		game.state.triggerUnlock();
		settle(() -> market.buyPageProduct != null);
		assertEquals(FULL, market.buyPageProduct);
		assertEquals("market.BUY_PAGE", shadowOf(activity).getNextStartedActivity().getAction());
		// Nothing unlocks before the market confirms.
		assertFalse(game.state.fullVersion);
		market.buy(FULL);
		// The service started for the notification stops only once the market has its request.
		ShadowLooper.idleMainLooper();
		Intent notify;
		// Runs every queued start before the purchase-information request as usual, and keeps that
		// request to run by hand.
		while (!BillingConstants.ACTION_GET_PURCHASE_INFORMATION.equals((notify = shadowOf(app).getNextStartedService()).getAction())) {
			Robolectric.buildService(BillingService.class, notify).create().startCommand(0, 0);
		}
		// Built by hand so the test can see the service still running right after the command and
		// stopped only once the looper has run the market's reply.
		BillingService service = Robolectric.buildService(BillingService.class, notify).create().get();
		service.onStartCommand(notify, 0, 1);
		assertFalse(shadowOf(service).isStoppedBySelf());
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(service).isStoppedBySelf());
		settle(() -> game.state.fullVersion);
		// A refund from the market must lock the game again.
		market.refund(FULL);
		settle(() -> !game.state.fullVersion);
	}

	@Test
	public void aCancelledPurchaseLeavesTheGameLocked() throws Exception {
		AndroidGame activity = start().get();
		MainGame game = AndroidGameTest.playGlThread(activity);
		game.state.triggerUnlock();
		settle(() -> market.buyPageProduct != null);
		market.cancel(FULL);
		settle(() -> market.unconfirmed() == 0);
		Thread.sleep(100);
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertFalse(game.state.fullVersion);
	}

	@Test
	public void marketNumbersReadAsCodesAndStates() {
		// Known numbers map to their constants; an unknown response code such as 42 falls back to
		// RESULT_ERROR, and -1 reads as CANCELED.
		assertEquals(ResponseCode.RESULT_OK, ResponseCode.valueOf(0));
		assertEquals(ResponseCode.RESULT_USER_CANCELED, ResponseCode.valueOf(1));
		assertEquals(ResponseCode.RESULT_ERROR, ResponseCode.valueOf(6));
		assertEquals(ResponseCode.RESULT_ERROR, ResponseCode.valueOf(42));
		assertEquals(PurchaseState.PURCHASED, PurchaseState.valueOf(0));
		assertEquals(PurchaseState.REFUNDED, PurchaseState.valueOf(2));
		assertEquals(PurchaseState.CANCELED, PurchaseState.valueOf(-1));
	}

	@Test
	public void theDatabaseCountsOnlyPurchasedOrders() {
		BillingPurchaseDatabase db = new BillingPurchaseDatabase(app);
		// updatePurchase returns how many orders of the product are purchased after the update.
		// Order a gives 1, the cancelled b leaves 1, c makes 2, and refunding a drops back to 1.
		assertEquals(1, db.updatePurchase("a", FULL, PurchaseState.PURCHASED, 1, null));
		assertEquals(1, db.updatePurchase("b", FULL, PurchaseState.CANCELED, 2, null));
		assertEquals(2, db.updatePurchase("c", FULL, PurchaseState.PURCHASED, 3, "p"));
		assertEquals(1, db.updatePurchase("a", FULL, PurchaseState.REFUNDED, 4, null));
		Cursor owned = db.queryAllPurchasedItems();
		assertTrue(owned.moveToNext());
		// Owned items are keyed by product id in the _id column.
		assertEquals(FULL, owned.getString(owned.getColumnIndexOrThrow("_id")));
		owned.close();
		// Refunding the last purchased order gives 0, and the product drops out of the owned
		// query.
		assertEquals(0, db.updatePurchase("c", FULL, PurchaseState.REFUNDED, 5, null));
		owned = db.queryAllPurchasedItems();
		assertFalse(owned.moveToNext());
		owned.close();
		db.close();
	}
}
