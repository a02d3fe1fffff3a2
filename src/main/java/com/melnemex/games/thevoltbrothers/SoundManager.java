/*
 * Loads, holds, plays and releases the game's libGDX audio: Sound effects and Music tracks sorted
 * into menu, game and bonus-game sets, plus two looping effects that get extra Music copies on
 * Android. load(state) first calls dispose(), then runs loaders chosen by the state and the
 * loadAll flag, then reapplies volumeMusic to every loaded track. The wrappers skip null Sounds
 * and multiply the given volume by volumeSound. disposeForce stops and releases everything, then
 * clear() nulls all fields so the next load starts from an empty manager.
 */
package com.melnemex.games.thevoltbrothers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;

public class SoundManager {
		
	/**
	 * Audio-set codes for load(state); ssNONE and any other unknown code fall into its default
	 * branch, so nothing is loaded, though dispose() still runs first.
	 */
	public static final int ssNONE = 0;
	public static final int ssMENU = 1;
	public static final int ssGAME = 2;
	public static final int ssBONUSGAME = 3;
	/**
	 * Selects all three loaders at once, and only when loadAll is true; with loadAll false,
	 * load(ssALL) loads nothing.
	 */
	public static final int ssALL = -1;

	/**
	 * Given to each Music as it is loaded and reapplied on every load call; changing it has no
	 * effect on loaded tracks until load is called again.
	 */
	public float volumeMusic = 1f;
	/**
	 * Multiplied into every effect volume passed through play, loop, setPan and setVolume; also
	 * the volume of the Android-only Music copies of the effect loops.
	 */
	public float volumeSound = 1f;
	
	// Sounds
	public Sound sfx_achievement_unlocked_01 = null;
	/**
	 * Each Sound is created without a volume because its volume is given on each play or loop
	 * call; a field stays null until its set's loader runs, and the wrappers treat null as "do
	 * nothing".
	 */
	public Sound sfx_acid_bubbles_loop_01 = null;
	public Sound sfx_ball_drop_out_01 = null;
	public Sound sfx_ball_falls_to_pot_01 = null;
	public Sound sfx_bonus_item_01 = null;
	public Sound sfx_bonus_item_special_01 = null;
	public Sound sfx_counter_2_1_go_01 = null;
	public Sound sfx_creature_noms_ball_01 = null;
	public Sound sfx_creature_noms_ball_02 = null;
	public Sound sfx_creature_noms_ball_11 = null;
	public Sound sfx_creature_noms_ball_12 = null;
	public Sound sfx_creature_noms_ball_13 = null;
	public Sound sfx_creature_noms_ball_14 = null;
	public Sound sfx_creature_noms_fail_01 = null;
	public Sound sfx_creature_noms_fail_02 = null;
	public Sound sfx_creature_noms_fail_03 = null;
	public Sound sfx_creature_noms_fail_extrafx_01 = null;
	public Sound sfx_creature_noms_fail_extrafx_02 = null;
	public Sound sfx_game_area_in_01 = null;
	public Sound sfx_hurry_up_sign_01 = null;
	public Sound sfx_magnetic_field_01 = null;
	public Sound sfx_menu_click_01 = null;
	public Sound sfx_menu_click_02 = null;
	public Sound sfx_menu_click_03 = null;
	public Sound sfx_menu_click_04 = null;
	public Sound sfx_menu_error_01 = null;
	public Sound sfx_menu_start_game_01 = null;
	public Sound sfx_suck_ball_01 = null;
	public Sound sfx_suck_ball_02 = null;
	public Sound sfx_suck_ball_03 = null;
	public Sound sfx_suck_ball_11 = null;
	public Sound sfx_suck_ball_12 = null;
	public Sound sfx_suck_ball_13 = null;
	public Sound sfx_tap_screen_01 = null;
	public Sound sfx_tap_screen_02 = null;
	public Sound sfx_tap_screen_ingame_01 = null;
	public Sound sfx_tap_screen_ingame_02 = null;
	public Sound sfx_cards_shuffle_01 = null;
	public Sound sfx_cards_shuffle_02 = null;
	public Sound sfx_cards_turn_01 = null;
	public Sound sfx_cards_turn_02 = null;
	public Sound sfx_cards_turn_03 = null;
	public Sound sfx_good_card_01 = null;
	public Sound sfx_quit_cardgame_01 = null;
	public Sound sfx_start_cardgame_01 = null;
	public Sound sfx_wrong_card_01 = null;
	
	// Musics
	public Music musicMenu = null;
	/**
	 * Game loops loop forever and the two jingles play once; musicMenu and musicBonusGame come
	 * from their own loaders.
	 */
	public Music musicStart = null;
	public Music musicNormal = null;
	public Music musicPanic = null;
	public Music musicBonusGame = null;
	public Music musicJingleGameOver = null;
	public Music musicJingleLevelDone = null;
	/**
	 * Music copies of the two effect loops. They are loaded, stopped and disposed only when target
	 * is Android, and the Sound fields of the same names are loaded as well.
	 */
	public Music msfx_acid_bubbles_loop_01 = null;
	public Music msfx_magnetic_field_01 = null;
		
	/**
	 * Set to true by the constructor, and no shown code changes it. When true, dispose() is a
	 * no-op and only load(ssALL) loads, running all three loaders. When false, each state loads
	 * just its own set and ssALL loads nothing.
	 */
	boolean loadAll = false;
	/**
	 * Compared against Constants.targetANDROID to decide whether the two msfx_ Music copies are
	 * loaded, re-volumed, stopped and disposed.
	 */
	int target;
	
	/**
	 * Loads nothing; clear() restates the null values the field initializers already gave, and
	 * assets appear only after load is called.
	 */
	public SoundManager(int aTarget) {
		target = aTarget;
		loadAll = true;
		
		clear();
	}
	
	/**
	 * Drops references only and never releases native audio; disposeForce calls it last, after
	 * releasing each object, so calling it alone on a loaded manager leaves those objects
	 * unreleased.
	 */
	public void clear() {
		// Sounds
		sfx_achievement_unlocked_01 = null;
		sfx_acid_bubbles_loop_01 = null;
		sfx_ball_drop_out_01 = null;
		sfx_ball_falls_to_pot_01 = null;
		sfx_bonus_item_01 = null;
		sfx_bonus_item_special_01 = null;
		sfx_counter_2_1_go_01 = null;
		sfx_creature_noms_ball_01 = null;
		sfx_creature_noms_ball_02 = null;
		sfx_creature_noms_ball_11 = null;
		sfx_creature_noms_ball_12 = null;
		sfx_creature_noms_ball_13 = null;
		sfx_creature_noms_ball_14 = null;
		sfx_creature_noms_fail_01 = null;
		sfx_creature_noms_fail_02 = null;
		sfx_creature_noms_fail_03 = null;
		sfx_creature_noms_fail_extrafx_01 = null;
		sfx_creature_noms_fail_extrafx_02 = null;
		sfx_game_area_in_01 = null;
		sfx_hurry_up_sign_01 = null;
		sfx_magnetic_field_01 = null;
		sfx_menu_click_01 = null;
		sfx_menu_click_02 = null;
		sfx_menu_click_03 = null;
		sfx_menu_click_04 = null;
		sfx_menu_error_01 = null;
		sfx_menu_start_game_01 = null;
		sfx_suck_ball_01 = null;
		sfx_suck_ball_02 = null;
		sfx_suck_ball_03 = null;
		sfx_suck_ball_11 = null;
		sfx_suck_ball_12 = null;
		sfx_suck_ball_13 = null;
		sfx_tap_screen_01 = null;
		sfx_tap_screen_02 = null;
		sfx_tap_screen_ingame_01 = null;
		sfx_tap_screen_ingame_02 = null;
		sfx_cards_shuffle_01 = null;
		sfx_cards_shuffle_02 = null;
		sfx_cards_turn_01 = null;
		sfx_cards_turn_02 = null;
		sfx_cards_turn_03 = null;
		sfx_good_card_01 = null;
		sfx_quit_cardgame_01 = null;
		sfx_start_cardgame_01 = null;
		sfx_wrong_card_01 = null;
		
		// Musics
		musicMenu = null;
		musicStart = null;
		musicNormal = null;
		musicPanic = null;
		musicBonusGame = null;
		musicJingleGameOver = null;
		musicJingleLevelDone = null;
		msfx_acid_bubbles_loop_01 = null;
		msfx_magnetic_field_01 = null;
	}

	/**
	 * Builds the in-game set. Apart from the tap-screen sounds, each field is overwritten on every
	 * call, so the previous objects must already be released, which disposeForce does before
	 * clear() nulls them.
	 */
	private void loadGameSounds() {
		// On Android the two effect loops are also opened as streamed, looping Music at
		// volumeSound rather than volumeMusic. The Sound versions below are still created on every
		// target.
		if (target == Constants.targetANDROID) {
			msfx_acid_bubbles_loop_01 = Gdx.audio.newMusic(Gdx.files.internal("data/sfx_acid_bubbles_loop_01.ogg"));
			msfx_acid_bubbles_loop_01.setVolume(volumeSound);
			msfx_acid_bubbles_loop_01.setLooping(true);

			msfx_magnetic_field_01 = Gdx.audio.newMusic(Gdx.files.internal("data/sfx_magnetic_field_01.ogg"));
			msfx_magnetic_field_01.setVolume(volumeSound);
			msfx_magnetic_field_01.setLooping(true);
		}

		// Looping tracks repeat until stopped; the two jingles below set looping false so they end
		// on their own.
		musicStart = Gdx.audio.newMusic(Gdx.files.internal("data/music_loop_game_start.ogg"));
		musicStart.setVolume(volumeMusic);
		musicStart.setLooping(true);
		
		musicNormal = Gdx.audio.newMusic(Gdx.files.internal("data/music_loop_game_normal.ogg"));
		musicNormal.setVolume(volumeMusic);
		musicNormal.setLooping(true);
		
		musicPanic = Gdx.audio.newMusic(Gdx.files.internal("data/music_loop_game_panic.ogg"));
		musicPanic.setVolume(volumeMusic);
		musicPanic.setLooping(true);
		
		musicJingleGameOver = Gdx.audio.newMusic(Gdx.files.internal("data/music_jingle_gameover.ogg"));
		musicJingleGameOver.setVolume(volumeMusic);
		musicJingleGameOver.setLooping(false);
		
		musicJingleLevelDone = Gdx.audio.newMusic(Gdx.files.internal("data/music_jingle_leveldone.ogg"));
		musicJingleLevelDone.setVolume(volumeMusic);
		musicJingleLevelDone.setLooping(false);
		
		sfx_achievement_unlocked_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_achievement_unlocked_01.ogg"));
		sfx_acid_bubbles_loop_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_acid_bubbles_loop_01.ogg"));
		sfx_ball_drop_out_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_ball_drop_out_01.ogg"));
		sfx_ball_falls_to_pot_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_ball_falls_to_pot_01.ogg"));
		sfx_bonus_item_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_bonus_item_01.ogg"));
		sfx_bonus_item_special_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_bonus_item_special_01.ogg"));
		sfx_counter_2_1_go_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_counter_2_1_go_01.ogg"));
		sfx_creature_noms_ball_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_creature_noms_ball_01.ogg"));
		sfx_creature_noms_ball_02 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_creature_noms_ball_02.ogg"));
		sfx_creature_noms_ball_11 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_creature_noms_ball_11.ogg"));
		sfx_creature_noms_ball_12 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_creature_noms_ball_12.ogg"));
		sfx_creature_noms_ball_13 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_creature_noms_ball_13.ogg"));
		sfx_creature_noms_ball_14 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_creature_noms_ball_14.ogg"));
		sfx_creature_noms_fail_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_creature_noms_fail_01.ogg"));
		sfx_creature_noms_fail_02 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_creature_noms_fail_02.ogg"));
		sfx_creature_noms_fail_03 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_creature_noms_fail_03.ogg"));
		sfx_creature_noms_fail_extrafx_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_creature_noms_fail_extrafx_01.ogg"));
		sfx_creature_noms_fail_extrafx_02 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_creature_noms_fail_extrafx_02.ogg"));
		sfx_game_area_in_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_game_area_in_01.ogg"));
		sfx_hurry_up_sign_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_hurry_up_sign_01.ogg"));
		sfx_magnetic_field_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_magnetic_field_01.ogg"));
		sfx_suck_ball_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_suck_ball_01.ogg"));
		sfx_suck_ball_02 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_suck_ball_02.ogg"));
		sfx_suck_ball_03 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_suck_ball_03.ogg"));
		sfx_suck_ball_11 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_suck_ball_11.ogg"));
		sfx_suck_ball_12 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_suck_ball_12.ogg"));
		sfx_suck_ball_13 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_suck_ball_13.ogg"));
		
		// The four tap-screen sounds are shared by all three loaders, so each loader creates them
		// only if still null. With load(ssALL), loadGameSounds runs first and creates them, and
		// the bonus and menu loaders then keep those same instances.
		if (sfx_tap_screen_01 == null) {
			sfx_tap_screen_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_tap_screen_01.ogg"));
		}
		if (sfx_tap_screen_02 == null) {
			sfx_tap_screen_02 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_tap_screen_02.ogg"));
		}
		if (sfx_tap_screen_ingame_01 == null) {
			sfx_tap_screen_ingame_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_tap_screen_ingame_01.ogg"));
		}
		if (sfx_tap_screen_ingame_02 == null) {
			sfx_tap_screen_ingame_02 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_tap_screen_ingame_02.ogg"));
		}
	}
	
	/**
	 * Builds the card bonus-game set: one looping track and nine effects, the card fields
	 * overwritten on each call.
	 */
	private void loadBonusGameSounds() {
		musicBonusGame = Gdx.audio.newMusic(Gdx.files.internal("data/music_loop_bonusgame.ogg"));
		musicBonusGame.setVolume(volumeMusic);
		musicBonusGame.setLooping(true);
		
		sfx_cards_shuffle_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_cards_shuffle_01.ogg"));
		sfx_cards_shuffle_02 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_cards_shuffle_02.ogg"));
		sfx_cards_turn_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_cards_turn_01.ogg"));
		sfx_cards_turn_02 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_cards_turn_02.ogg"));
		sfx_cards_turn_03 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_cards_turn_03.ogg"));
		sfx_good_card_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_good_card_01.ogg"));
		sfx_quit_cardgame_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_quit_cardgame_01.ogg"));
		sfx_start_cardgame_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_start_cardgame_01.ogg"));
		sfx_wrong_card_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_wrong_card_01.ogg"));
		
		// Same null guard as in loadGameSounds, so the tap sounds exist whichever loader runs
		// first.
		if (sfx_tap_screen_01 == null) {
			sfx_tap_screen_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_tap_screen_01.ogg"));
		}
		if (sfx_tap_screen_02 == null) {
			sfx_tap_screen_02 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_tap_screen_02.ogg"));
		}
		if (sfx_tap_screen_ingame_01 == null) {
			sfx_tap_screen_ingame_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_tap_screen_ingame_01.ogg"));
		}
		if (sfx_tap_screen_ingame_02 == null) {
			sfx_tap_screen_ingame_02 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_tap_screen_ingame_02.ogg"));
		}
	}
	
	/**
	 * Builds the menu set: a looping menu track and six menu effects; looping and volume are set
	 * in the opposite order to the other loaders, which makes no difference before playback.
	 */
	private void loadMenuSounds() {
		musicMenu = Gdx.audio.newMusic(Gdx.files.internal("data/music_loop_menu.ogg"));
		musicMenu.setLooping(true);
		musicMenu.setVolume(volumeMusic);
		
		sfx_menu_click_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_menu_click_01.ogg"));
		sfx_menu_click_02 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_menu_click_02.ogg"));
		sfx_menu_click_03 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_menu_click_03.ogg"));
		sfx_menu_click_04 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_menu_click_04.ogg"));
		sfx_menu_error_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_menu_error_01.ogg"));
		sfx_menu_start_game_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_menu_start_game_01.ogg"));
		
		// Null guard shared with the other loaders; in an ssALL pass these four are already set by
		// loadGameSounds and are skipped here.
		if (sfx_tap_screen_01 == null) {
			sfx_tap_screen_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_tap_screen_01.ogg"));
		}
		if (sfx_tap_screen_02 == null) {
			sfx_tap_screen_02 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_tap_screen_02.ogg"));
		}
		if (sfx_tap_screen_ingame_01 == null) {
			sfx_tap_screen_ingame_01 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_tap_screen_ingame_01.ogg"));
		}
		if (sfx_tap_screen_ingame_02 == null) {
			sfx_tap_screen_ingame_02 = Gdx.audio.newSound(Gdx.files.internal("data/sfx_tap_screen_ingame_02.ogg"));
		}
	}
	
	/**
	 * Takes one of the ss codes; which assets end up loaded depends on both the code and loadAll,
	 * as traced on the loadAll field.
	 */
	public void load(int state) {
		// Runs first so that, when loadAll is false, the previous state's set is released and
		// nulled before the new set loads; with loadAll true it does nothing and the loaded assets
		// stay.
		dispose();
		
		// Example with loadAll true: load(ssGAME) disposes nothing and loads nothing, then only
		// the volume pass below runs on whatever is already loaded.
		switch(state) {
		case SoundManager.ssMENU:
			if (!loadAll) {
				loadMenuSounds();
			}
			break;
		case SoundManager.ssGAME:
			if (!loadAll) {
				loadGameSounds();
			}
			break;
		case SoundManager.ssBONUSGAME:
			if (!loadAll) {
				loadBonusGameSounds();
			}
			break;
		// Order matters for the shared tap sounds, which loadGameSounds creates; the later loaders
		// see them non-null and skip them.
		case SoundManager.ssALL:
			if (loadAll) {
				loadGameSounds();
				loadBonusGameSounds();
				loadMenuSounds();
			}
			break;
		default:
			break;
		}
		
		// Reapplies volumeMusic to each non-null track, so load doubles as a volume refresh.
		// Example: after volumeMusic is set to 0.3, load(ssMENU) with loadAll true changes no
		// assets but sets every loaded track to 0.3.
		if (musicMenu != null) {
			musicMenu.setVolume(volumeMusic);
		}
		if (musicStart != null) {
			musicStart.setVolume(volumeMusic);
		}
		if (musicNormal != null) {
			musicNormal.setVolume(volumeMusic);
		}
		if (musicPanic != null) {
			musicPanic.setVolume(volumeMusic);
		}
		if (musicBonusGame != null) {
			musicBonusGame.setVolume(volumeMusic);
		}
		if (musicJingleGameOver != null) {
			musicJingleGameOver.setVolume(volumeMusic);
		}
		if (musicJingleLevelDone != null) {
			musicJingleLevelDone.setVolume(volumeMusic);
		}
		
		// The Music-backed effect loops follow volumeSound, and they are only handled for the
		// Android target, as in the loader.
		if (target == Constants.targetANDROID) {
			if (msfx_acid_bubbles_loop_01 != null) {
				msfx_acid_bubbles_loop_01.setVolume(volumeSound);
			}
			if (msfx_magnetic_field_01 != null) {
				msfx_magnetic_field_01.setVolume(volumeSound);
			}
		}
	}
	
	/**
	 * Stops every playing instance of the effect before releasing it; the field itself is not
	 * nulled here, which the final clear() in disposeForce takes care of.
	 */
	private void disposeSound(Sound sound) {
		if (sound != null) {
			sound.stop();
			sound.dispose();
		}
	}
	
	/**
	 * Releases every loaded asset whatever loadAll says; with loadAll true this is the only shown
	 * way to free them.
	 */
	public void disposeForce() {
		// The msfx_ copies are only released on Android, matching the only place they are created;
		// clear() at the end nulls them on every target.
		if (target == Constants.targetANDROID) {
			if (msfx_acid_bubbles_loop_01 != null) {
				msfx_acid_bubbles_loop_01.dispose();
				msfx_acid_bubbles_loop_01 = null;
			}
			if (msfx_magnetic_field_01 != null) {
				msfx_magnetic_field_01.dispose();
				msfx_magnetic_field_01 = null;
			}
		}
		
		// Each track is released and its field nulled at once; clear() nulls them again, which is
		// harmless.
		if (musicMenu != null) {
			musicMenu.dispose();
			musicMenu = null;
		}
		if (musicStart != null) {
			musicStart.dispose();
			musicStart = null;
		}
		if (musicNormal != null) {
			musicNormal.dispose();
			musicNormal = null;
		}
		if (musicPanic != null) {
			musicPanic.dispose();
			musicPanic = null;
		}
		if (musicBonusGame != null) {
			musicBonusGame.dispose();
			musicBonusGame = null;
		}
		if (musicJingleGameOver != null) {
			musicJingleGameOver.dispose();
			musicJingleGameOver = null;
		}
		if (musicJingleLevelDone != null) {
			musicJingleLevelDone.dispose();
			musicJingleLevelDone = null;
		}
		
		// Effects of every set are released; null fields from sets never loaded are skipped inside
		// disposeSound.
		disposeSound(sfx_achievement_unlocked_01);
		disposeSound(sfx_acid_bubbles_loop_01);
		disposeSound(sfx_ball_drop_out_01);
		disposeSound(sfx_ball_falls_to_pot_01);
		disposeSound(sfx_bonus_item_01);
		disposeSound(sfx_bonus_item_special_01);
		disposeSound(sfx_counter_2_1_go_01);
		disposeSound(sfx_creature_noms_ball_01);
		disposeSound(sfx_creature_noms_ball_02);
		disposeSound(sfx_creature_noms_ball_11);
		disposeSound(sfx_creature_noms_ball_12);
		disposeSound(sfx_creature_noms_ball_13);
		disposeSound(sfx_creature_noms_ball_14);
		disposeSound(sfx_creature_noms_fail_01);
		disposeSound(sfx_creature_noms_fail_02);
		disposeSound(sfx_creature_noms_fail_03);
		disposeSound(sfx_creature_noms_fail_extrafx_01);
		disposeSound(sfx_creature_noms_fail_extrafx_02);
		disposeSound(sfx_game_area_in_01);
		disposeSound(sfx_hurry_up_sign_01);
		disposeSound(sfx_magnetic_field_01);
		disposeSound(sfx_menu_click_01);
		disposeSound(sfx_menu_click_02);
		disposeSound(sfx_menu_click_03);
		disposeSound(sfx_menu_click_04);
		disposeSound(sfx_menu_error_01);
		disposeSound(sfx_menu_start_game_01);
		disposeSound(sfx_suck_ball_01);
		disposeSound(sfx_suck_ball_02);
		disposeSound(sfx_suck_ball_03);
		disposeSound(sfx_suck_ball_11);
		disposeSound(sfx_suck_ball_12);
		disposeSound(sfx_suck_ball_13);
		disposeSound(sfx_tap_screen_01);
		disposeSound(sfx_tap_screen_02);
		disposeSound(sfx_tap_screen_ingame_01);
		disposeSound(sfx_tap_screen_ingame_02);
		disposeSound(sfx_cards_shuffle_01);
		disposeSound(sfx_cards_shuffle_02);
		disposeSound(sfx_cards_turn_01);
		disposeSound(sfx_cards_turn_02);
		disposeSound(sfx_cards_turn_03);
		disposeSound(sfx_good_card_01);
		disposeSound(sfx_quit_cardgame_01);
		disposeSound(sfx_start_cardgame_01);
		disposeSound(sfx_wrong_card_01);
		
		// Nulling is what lets the tap-screen guards create fresh sounds on the next load and
		// keeps the wrappers from reaching released objects.
		clear();
	}
	
	/**
	 * Only frees assets when loadAll is false; load calls this before loading, so per-state
	 * loading never keeps two sets alive.
	 */
	public void dispose() {
		if (!loadAll) {
			disposeForce();
		}
	}
	
	/**
	 * Silences all audio but keeps every asset loaded, so any field can be played again without
	 * calling load.
	 */
	public void stopAll() {
		// The msfx_ Music copies are checked only on Android; on other targets they stay null in
		// the shown code.
		if (target == Constants.targetANDROID) {
			if (msfx_acid_bubbles_loop_01 != null) {
				if(msfx_acid_bubbles_loop_01.isPlaying()) {
					msfx_acid_bubbles_loop_01.stop();
				}
			}
			if (msfx_magnetic_field_01 != null) {
				if(msfx_magnetic_field_01.isPlaying()) {
					msfx_magnetic_field_01.stop();
				}
			}
		}
		
		// Each track is stopped only when isPlaying reports true; null tracks from sets not loaded
		// are skipped.
		if (musicMenu != null) {
			if(musicMenu.isPlaying()) {
				musicMenu.stop();
			}
		}
		if (musicStart != null) {
			if(musicStart.isPlaying()) {
				musicStart.stop();
			}
		}
		if (musicNormal != null) {
			if(musicNormal.isPlaying()) {
				musicNormal.stop();
			}
		}
		if (musicPanic != null) {
			if(musicPanic.isPlaying()) {
				musicPanic.stop();
			}
		}
		if (musicBonusGame != null) {
			if(musicBonusGame.isPlaying()) {
				musicBonusGame.stop();
			}
		}
		if (musicJingleGameOver != null) {
			if(musicJingleGameOver.isPlaying()) {
				musicJingleGameOver.stop();
			}
		}
		if (musicJingleLevelDone != null) {
			if(musicJingleLevelDone.isPlaying()) {
				musicJingleLevelDone.stop();
			}
		}
		
		// Sound.stop halts every playing instance of that effect; stop(Sound) skips the null
		// fields of sets not loaded.
		stop(sfx_achievement_unlocked_01);
		stop(sfx_acid_bubbles_loop_01);
		stop(sfx_ball_drop_out_01);
		stop(sfx_ball_falls_to_pot_01);
		stop(sfx_bonus_item_01);
		stop(sfx_bonus_item_special_01);
		stop(sfx_counter_2_1_go_01);
		stop(sfx_creature_noms_ball_01);
		stop(sfx_creature_noms_ball_02);
		stop(sfx_creature_noms_ball_11);
		stop(sfx_creature_noms_ball_12);
		stop(sfx_creature_noms_ball_13);
		stop(sfx_creature_noms_ball_14);
		stop(sfx_creature_noms_fail_01);
		stop(sfx_creature_noms_fail_02);
		stop(sfx_creature_noms_fail_03);
		stop(sfx_creature_noms_fail_extrafx_01);
		stop(sfx_creature_noms_fail_extrafx_02);
		stop(sfx_game_area_in_01);
		stop(sfx_hurry_up_sign_01);
		stop(sfx_magnetic_field_01);
		stop(sfx_menu_click_01);
		stop(sfx_menu_click_02);
		stop(sfx_menu_click_03);
		stop(sfx_menu_click_04);
		stop(sfx_menu_error_01);
		stop(sfx_menu_start_game_01);
		stop(sfx_suck_ball_01);
		stop(sfx_suck_ball_02);
		stop(sfx_suck_ball_03);
		stop(sfx_suck_ball_11);
		stop(sfx_suck_ball_12);
		stop(sfx_suck_ball_13);
		stop(sfx_tap_screen_01);
		stop(sfx_tap_screen_02);
		stop(sfx_tap_screen_ingame_01);
		stop(sfx_tap_screen_ingame_02);
		stop(sfx_cards_shuffle_01);
		stop(sfx_cards_shuffle_02);
		stop(sfx_cards_turn_01);
		stop(sfx_cards_turn_02);
		stop(sfx_cards_turn_03);
		stop(sfx_good_card_01);
		stop(sfx_quit_cardgame_01);
		stop(sfx_start_cardgame_01);
		stop(sfx_wrong_card_01);
	}
	
	/**
	 * Returns 0 without playing when obj is null; otherwise it returns the instance id from
	 * Sound.play, which the id-based wrappers below take to address that one instance.
	 */
	public long play(Sound obj) {
		long id = 0;
		if (obj != null) {
			id = obj.play(volumeSound);
		}
		return id;
	}
	/**
	 * volume is relative to volumeSound: with volumeSound 0.5 and volume 0.8 the instance plays at
	 * 0.4.
	 */
	public long play(Sound obj, float volume) {
		long id = 0;
		if (obj != null) {
			id = obj.play(volumeSound*volume);
		}
		return id;
	}

	/**
	 * Starts an instance that repeats until stopped or until setLooping turns looping off; returns
	 * 0 for a null Sound.
	 */
	public long loop(Sound obj) {
		long id = 0;
		if (obj != null) {
			id = obj.loop(volumeSound);
		}
		return id;
	}
	
	/**
	 * Same scaling as play(obj, volume): volumeSound 1.0 and volume 0.25 loop at 0.25.
	 */
	public long loop(Sound obj, float volume) {
		long id = 0;
		if (obj != null) {
			id = obj.loop(volumeSound*volume);
		}
		return id;
	}
	
	/**
	 * Stops all instances of the effect, unlike the id overload below, which stops one.
	 */
	public void stop(Sound obj) {
		if (obj != null) {
			obj.stop();
		}
	}
	
	/**
	 * id comes from play or loop on the same Sound; a null Sound is skipped.
	 */
	public void stop(Sound obj, long id) {
		if (obj != null) {
			obj.stop(id);
		}
	}
	
	/**
	 * Turns looping of one playing instance on or off; the volume is left unchanged.
	 */
	public void setLooping(Sound obj, long id, boolean looping) {
		if (obj != null) {
			obj.setLooping(id, looping);
		}
	}
	
	/**
	 * Sound.setPan sets volume together with pan, so the volume is scaled by volumeSound as in
	 * play; example: pan -1 with volume 0.5 and volumeSound 0.8 gives full left at 0.4.
	 */
	public void setPan(Sound obj, long id, float pan, float volume) {
		if (obj != null) {
			obj.setPan(id, pan, volumeSound*volume);
		}
	}
	
	/**
	 * Pitch is passed through unscaled; only volumes are multiplied by volumeSound.
	 */
	public void setPitch(Sound obj, long id, float pitch) {
		if (obj != null) {
			obj.setPitch(id, pitch);
		}
	}
	
	/**
	 * Keeps the same relative scale as play: volume 1.0 restores the instance to volumeSound, not
	 * to full volume.
	 */
	public void setVolume(Sound obj, long id, float volume) {
		if (obj != null) {
			obj.setVolume(id, volumeSound*volume);
		}
	}
	
}
