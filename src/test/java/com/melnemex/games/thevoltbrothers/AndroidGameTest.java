/*
 * Starts the Android activity under Robolectric and checks it: a full-screen window with no title,
 * the GL surface in place of the video, unlocking through the licence package and its record in
 * preferences, market fallbacks when billing fails, the main menu's studio link, and sound and
 * preference handling on pause and dispose. The helpers start the activity and run the main
 * looper's queued tasks. They also read private fields by reflection, add or remove the licence
 * package, and run MainGame's create and render by hand. Each test builds its own activity and
 * calls playGlThread when it needs the game's state.
 */
package com.melnemex.games.thevoltbrothers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.badlogic.gdx.backends.android.surfaceview.GLSurfaceView20;
import com.melnemex.games.thevoltbrothers.screens.MainMenuScreen;
import com.melnemex.games.thevoltbrothers.screens.VideoScreen;

import gles.ShadowAndroidGraphics;

/**
 * What AndroidGame does as Robolectric starts it. Robolectric starts no GL thread, so a test plays
 * its part (MainGame's create and render, with the GL stand-in) where the game is needed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class AndroidGameTest {

	/**
	 * Name of the licence package; the expected market link and the disabled LicenseActivity
	 * component are both built from it.
	 */
	static final String LICENSE = "com.melnemex.license.games.thevoltbrothers";
	/**
	 * licencePackage puts this one signature on both the licence package and the app's own package
	 * info, so the two carry the same signature.
	 */
	static final Signature KEYS = new Signature("0102030405");

	@Before
	public void setUp() {
		// Gives every media source a 1000 ms duration and no preparation delay, so the intro video
		// can prepare without waiting.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	AndroidGame start() {
		// setup takes the activity through create, start and resume; idle then runs the tasks
		// those steps posted.
		AndroidGame activity = Robolectric.buildActivity(AndroidGame.class).setup().get();
		idle();
		return activity;
	}

	static void idle() {
		// Runs the main-looper tasks that fall due within the next 200 ms of shadow time.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
	}

	static View content(AndroidGame activity) {
		// The first child of the content frame is whichever view the activity last set as its
		// content.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object object, String name) throws Exception {
		// Only fields declared on AndroidGame itself are found; the unchecked cast fails at the
		// caller's assignment if the field has another type.
		Field field = AndroidGame.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(object);
	}

	/** The GL thread's part: MainGame's create, then renders until it is ready. */
	static MainGame playGlThread(AndroidGame activity) throws Exception {
		MainGame game = field(activity, "TheGame");
		TestGdx.standIns();
		game.create();
		// Renders at most 50 frames, so a game that never becomes ready fails the assertion rather
		// than looping forever.
		for (int i = 0; i < 50 && !game.ready; i++) {
			game.render();
		}
		assertTrue(game.ready);
		return game;
	}

	void licencePackage(boolean installed) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		if (installed) {
			PackageInfo licence = new PackageInfo();
			licence.packageName = LICENSE;
			licence.signatures = new Signature[] { KEYS };
			shadowOf(pm).installPackage(licence);
			// The app's own installed package info gets the same signatures as the licence
			// package.
			shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[] { KEYS };
		} else {
			shadowOf(pm).removePackage(LICENSE);
		}
	}

	@Test
	public void startsFullScreenWithoutTitleAndSwapsTheVideoForTheGame() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
		assertNotNull(ACRA.getErrorReporter());
		AndroidGame activity = start();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		View game = content(activity);
		assertTrue(game instanceof GLSurfaceView20);

		// Every skip of the video leads to the one switch already made.
		activity.onCompletion(null);
		activity.onError(null, 0, 0);
		activity.onClick(game);
		activity.onTouch(game, null);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper(101, TimeUnit.SECONDS);
		assertSame(game, content(activity));

		// Creating with a saved-state bundle must give the GL surface straight away, without
		// start, resume or idle.
		AndroidGame restored = Robolectric.buildActivity(AndroidGame.class).create(new Bundle()).get();
		assertTrue(content(restored) instanceof GLSurfaceView20);
	}

	@Test
	public void theLicencePackageUnlocksAndItsRemovalLocksAgain() throws Exception {
		licencePackage(true);
		AndroidGame activity = start();
		MainGame game = playGlThread(activity);
		// Lets the tasks posted during create run before the unlock state and preference are
		// checked.
		idle();
		assertTrue(game.state.fullVersion);
		assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("unlock_apk", false));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, activity.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(LICENSE, LICENSE + ".LicenseActivity")));
		// A restored activity must reach the full version on its own start, with the licence
		// package still installed.
		AndroidGame restored = Robolectric.buildActivity(AndroidGame.class).setup(new Bundle()).get();
		MainGame restoredGame = playGlThread(restored);
		idle();
		assertTrue(restoredGame.state.fullVersion);

		licencePackage(false);
		AndroidGame later = start();
		// A default of true makes the assertion fail if the key is missing, so the later start
		// must actively store false.
		assertFalse(later.getPreferences(Context.MODE_PRIVATE).getBoolean("unlock_apk", true));
		MainGame laterGame = playGlThread(later);
		idle();
		assertFalse(laterGame.state.fullVersion);
	}

	@Test
	public void aDeviceThatNeverHadTheLicenceStaysAsItIs() {
		AndroidGame activity = start();
		// When the licence package was never installed, the key is not written at all.
		assertFalse(activity.getPreferences(Context.MODE_PRIVATE).contains("unlock_apk"));
	}

	@Test
	public void unlockWithoutBillingOpensTheMarketPageAndExits() throws Exception {
		// Makes binding to the billing service fail, so unlocking falls back to the market page.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BillingConstants.MARKET_BILLING_SERVICE_ACTION);
		AndroidGame activity = start();
		MainGame game = playGlThread(activity);
		game.state.triggerUnlock();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + LICENSE, market.getDataString());
		// The market intent is already recorded before idle; the activity is checked as finishing
		// only after the queued tasks run.
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unlockFailingOnTheServiceShowsTheDialogWhoseButtonOpensTheMarket() throws Exception {
		AndroidGame activity = start();
		Field service = AndroidGame.class.getDeclaredField("mBillingService");
		service.setAccessible(true);
		// Clearing the private billing service sends unlock down its failure path, which shows the
		// dialog.
		service.set(activity, null);
		activity.unlock();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("market://details?id=" + LICENSE, shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theStudioLinkOpensTheAddress() throws Exception {
		AndroidGame activity = start();
		MainGame game = playGlThread(activity);
		// Moves the game through the video screen, skips it with space and waits in the main menu
		// before tapping the studio link at 738, 426.
		TestGdx.until(game, VideoScreen.class, 20);
		TestGdx.frames(game, 15);
		TestGdx.press(game, KeyEvent.KEYCODE_SPACE);
		TestGdx.until(game, MainMenuScreen.class, 10);
		TestGdx.frames(game, 80);
		TestGdx.tap(game, 738, 426);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.game-studio.example/", browser.getDataString());
	}

	@Test
	public void pausingStopsTheSoundsAndDisposingFlushesThePreferences() throws Exception {
		ActivityController<AndroidGame> controller = Robolectric.buildActivity(AndroidGame.class).setup();
		idle();
		MainGame game = playGlThread(controller.get());
		game.state.soundManager.musicMenu.play();
		controller.pause();
		// The GL thread would normally call game.pause, so the test calls it after pausing the
		// activity; the menu music must then have stopped.
		game.pause();
		assertFalse(game.state.soundManager.musicMenu.isPlaying());
		game.state.preferences.putString("playername", "DROID");
		game.dispose();
		// The value written to the game's preferences must be in the Android shared preferences
		// file named from GameState.PREFERENCES_PREFIX once dispose has run.
		assertEquals("DROID", controller.get().getSharedPreferences(GameState.PREFERENCES_PREFIX + "preferences",
				Context.MODE_PRIVATE).getString("playername", ""));
	}
}
