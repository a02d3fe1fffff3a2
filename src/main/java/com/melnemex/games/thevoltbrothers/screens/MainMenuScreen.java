/*
 * Runs the main menu on a fixed 800x480 virtual screen with three levels of five buttons each: the
 * main menu, the start-game submenu and the highscore submenu, plus a quit dialog, exit and unlock
 * corner buttons and random lightning flashes. show() loads the menu sounds, looks up the atlas
 * regions and cuts one strip per button, and it must run before render() because it also creates
 * the batch. Each render() reads back-key and touch input, moves the animation timers, draws
 * everything, and then changes the menu level or the screen. A press picks menuPoint, the release
 * commits selectedMenuPoint, and the buttons and background slide out before the change happens.
 * hide() stops and disposes the sounds and the batch.
 */
package com.melnemex.games.thevoltbrothers.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.melnemex.games.thevoltbrothers.GameState;
import com.melnemex.games.thevoltbrothers.MainGame;
import com.melnemex.games.thevoltbrothers.PRNG;
import com.melnemex.games.thevoltbrothers.SoundManager;

/**
 * This class is responsible for drawing the main menu, basically a graphic and 5 buttons to start the game, load a highscore or show game stats, adds soundeffects and so on.
 * Also unlocks the trial version.
 */
public class MainMenuScreen extends AbstractScreen
{
	TextureAtlas.AtlasRegion background;

	TextureAtlas.AtlasRegion buttonsoff;
	TextureAtlas.AtlasRegion buttonson;
	TextureRegion top;
	TextureRegion down;

	TextureAtlas.AtlasRegion buttonexit;

	TextureAtlas.AtlasRegion buttonunlock;

	TextureAtlas.AtlasRegion startgamebuttonson;
	TextureAtlas.AtlasRegion startgamebuttonsoff;

	TextureAtlas.AtlasRegion highscorebuttonson;
	TextureAtlas.AtlasRegion highscorebuttonsoff;

	SpriteBatch batch;

	/**
	 * Indexed as [menuLevel][button]. show() fills only rows 0 to 2, so menuLevel must stay within
	 * 0..2 whenever buttons are drawn.
	 */
	TextureRegion[][] buttonsOn = new TextureRegion[5][5];
	TextureRegion[][] buttonsOff = new TextureRegion[5][5];
	/**
	 * Button slide progress. It rises to 1 while nothing is selected and falls to -1 after a
	 * selection, and -1 means the buttons are fully out.
	 */
	float time = 0;
	/**
	 * Background slide progress. It rises to 1 while scrollDirection is above 0 and falls to -1
	 * while it is below 0, so the starting values 0 and 1 slide the background in on entry.
	 */
	float scrollTime = 0;
	/**
	 * Rows are measured top-down: button i starts at y = 101 + 59*i and is 56 tall, so button 2
	 * spans 219..275 with a 3-unit gap below it.
	 */
	int buttonFirstY = 101;
	int buttonIncHeight = 59;
	int buttonHeight = 56;
	int scrollDirection = 1;
	int newScrollDirection = 0;
	/**
	 * lastMenuPoint only drives the click sound. menuPoint is the button under the finger (-1 for
	 * none), and selectedMenuPoint is the committed choice.
	 */
	int lastMenuPoint = -1;
	int menuPoint = -1;
	int selectedMenuPoint = -1;
	boolean soundTouched = false;
	boolean musicIsPlaying = false;

	int menuLevel = 0;
	boolean showQuit = false;
	/**
	 * lastBackPressed gives edge detection for the back key. lastTouched stays true until the next
	 * release and blocks button picking meanwhile. showQuitTime is -1 while the dialog is hidden,
	 * goes 0 to 1 while it slides in, holds at 1 while shown, and goes 1 to 2 while it slides out.
	 */
	boolean lastBackPressed = false;
	boolean lastTouched = true;
	float showQuitTime = -1;
	TextureAtlas.AtlasRegion dialogquit;

	/**
	 * The last touch position in virtual coordinates. It is kept after the finger lifts because
	 * the release branch hit-tests this stored position.
	 */
	float touchX = -1, touchY = -1;
	boolean touched = false;
	boolean dialogTouched = false;

	/**
	 * Until this reaches 5, render() only draws the transition background and ignores input.
	 */
	int firstFrameNr = 0;

	PRNG randomGen;

	TextureAtlas.AtlasRegion[] flashs = new TextureAtlas.AtlasRegion[5];

	float continousTime = 0;
	float flashTime = 0;
	int flashWhich = 0;
	float flashX = 0;

	MainGame mainGame;
	GameState state;
	SoundManager soundManager;

	public MainMenuScreen(Game game)
	{
		super(game);
		mainGame = (MainGame)game;
		state = ((MainGame)game).state;
		soundManager = state.soundManager;
		randomGen = new PRNG();
	}


	/**
	 * Converts the atlas's top-down offsets to the batch's bottom-up y, computed as y' = 480 -
	 * (offsetY + height + y). For example, a region 100 tall with offsetY 20 placed at y=0 is
	 * drawn at 360.
	 */
	public void drawAtlasRegion(TextureAtlas.AtlasRegion region, float x, float y)
	{
		batch.draw(region, region.offsetX + x, 480-(region.offsetY + region.getRegionHeight() + y));
	}


	@Override
	public void render(float delta)
	{

		if (firstFrameNr >= 5)
		{
			// The flag stops play() from being called again every frame; resume() clears it so the
			// music can restart.
			if ((!musicIsPlaying) && (soundManager.musicMenu != null) && (!soundManager.musicMenu.isPlaying()))
			{
				soundManager.musicMenu.play();
				musicIsPlaying = true;
			}

			boolean backPressed = false;
			if (Gdx.input.isKeyPressed(Input.Keys.BACK) || Gdx.input.isKeyPressed(Input.Keys.ESCAPE)) backPressed = true;
			// Reacts only to the moment of pressing, so holding the key toggles once.
			if (backPressed != lastBackPressed)
			{
				lastBackPressed = backPressed;
				if (backPressed)
				{
					switch (menuLevel)
					{
						// On the main level the back key toggles the quit dialog, and it restarts
						// the slide at 0 only when the dialog was fully hidden. On the submenus it
						// selects button 4, which the navigation switch below treats as the way
						// back to level 0.
						case 0:
							showQuit = !showQuit;
							if ((showQuit) && (showQuitTime < 0)) showQuitTime = 0;
							break;
						case 1:
							selectedMenuPoint = 4;
							break;
						case 2:
							selectedMenuPoint = 4;
							break;
						default:
							menuLevel = 0;
							break;

					}

				}
			}

			// Slides move at 2.5 units per second, so each slide takes 0.4 s. If the dialog is
			// reopened during its slide-out, the value above 1 runs back down to 1.
			if (showQuit)
			{
				if (showQuitTime < 1)
				{
					showQuitTime += delta * 2.5;
					if (showQuitTime > 1) showQuitTime = 1;
				}
				else
				{
					if (showQuitTime > 1)
					{
						showQuitTime -= delta * 2.5;
						if (showQuitTime < 1) showQuitTime = 1;
					}
					else
					{
						showQuitTime = 1;
					}
				}
			}
			else
			{
				if ((showQuitTime > 0) && (showQuitTime < 2))
				{
					showQuitTime += delta * 2.5;
					if (showQuitTime > 2) showQuitTime = -1;
				}
				else
				{
					showQuitTime = -1;
				}
			}
			// Maps showQuitTime to the dialog's x offset. At 0 it gives x=-800, at 0.5 it gives
			// -200, at 1 it gives 0, at 1.5 it gives +200 and at 2 it gives +800, so the dialog
			// enters from the left and leaves to the right.
			float ease = showQuitTime;
			if (ease < 1) { ease = 1 - ease; ease = ease * ease;} else {ease = ease - 1; ease = ease * ease + 1; ease = 1 - ease;}
			float showQuitX = -(ease * 800);

			if (Gdx.input.isTouched())
			{
				// soundTouched limits the tap sound to one per press; it is cleared on release.
				if (!soundTouched)
				{
					soundTouched = true;
					switch (randomGen.nextInt(2))
					{
						case 0:
							soundManager.play(
									soundManager.sfx_tap_screen_01);
							break;
						case 1:
							soundManager.play(
									soundManager.sfx_tap_screen_02);
							break;
					}
				}
				// Scales screen pixels to the 800x480 layout with y measured from the top. On a
				// 1600x960 screen, a touch at (400,300) becomes (200,150), which gives button
				// index (150-101)/59 = 0.
				touchX = 800.0f * ((float)Gdx.input.getX()/(float)Gdx.graphics.getWidth());
				touchY = 480.0f * ((float)Gdx.input.getY()/(float)Gdx.graphics.getHeight());
				if (showQuit)
				{
					menuPoint = -1;
					dialogTouched = true;
				}
				else
				{
					// While the finger is held, menuPoint follows it across the buttons. After a
					// dialog or corner action, the next press picks nothing until a release clears
					// lastTouched.
					if (!lastTouched)
					{
						if ( (touchX >= 0) && (touchX <= 450) && (touchY >= buttonFirstY) && (touchY <= buttonFirstY + buttonIncHeight * 5) )
						{
							menuPoint = (int)((touchY - buttonFirstY) / buttonIncHeight);
							touched = true;
						}

					}

				}
			}
			else
			{
				// On release, a dialog touch is hit-tested against the yes and no buttons at y
				// 250..300, both shifted by the dialog's current slide offset.
				if ((dialogTouched) && (showQuit))
				{
					if ( (touchY >= 250) && (touchY <= 300) )
					{
						if ( (touchX >= 150 + showQuitX) && (touchX <= 270 + showQuitX) )
						{
							Gdx.app.exit();
						}
						else if ( (touchX >= 290 + showQuitX) && (touchX <= 410 + showQuitX) )
						{
							showQuit = false;
							lastTouched = true;
						}
					}
					// A release beside the buttons must not reach the corner areas on a later frame.
					touchX = -10;
					touchY = -10;
				}
				else
				{
					// Corner areas, tested only on release: the top-right area toggles the quit
					// dialog, the next area unlocks the full version in the trial, and the last
					// one opens a web page.
					if ( (touchX >= 600) && (touchX <= 800) && (touchY >= 0) && (touchY <= 128) )
					{
						showQuit = !showQuit;
						if ((showQuit) && (showQuitTime < 0)) showQuitTime = 0;
						lastTouched = true;
						touchX = -10;
						touchY = -10;
					}
					else if ( (touchX >= 510) && (touchX <= 690) && (touchY >= 310) && (touchY <= 438) )
					{
						menuPoint = -1;
						lastTouched = true;
						touchX = -10;
						touchY = -10;
						if (!state.fullVersion) state.triggerUnlock();
					}
					else if ( (touchX >= 700) && (touchX <= 777) && (touchY >= 384) && (touchY <= 468) )
					{
						menuPoint = -1;
						lastTouched = true;
						touchX = -10;
						touchY = -10;
						state.mActionResolver.openURL("http://www.game-studio.example/");
					}
				}
				// The release commits the button picked during the press.
				if (menuPoint >= 0)
				{
					switch (menuLevel)
					{
						case 0:
							// On the main level, choices 1, 3 and 4 open other screens, so the
							// background also slides out; 0 and 2 switch to a submenu and keep it.
							// Capping time at 0.75 and scrollTime at 1 starts the slide-out from
							// no later than those points.
							if ((menuPoint == 0) || (menuPoint == 1) || (menuPoint == 2) || (menuPoint == 3) || (menuPoint == 4))
							{
								selectedMenuPoint = menuPoint;
								if ((menuPoint == 1) || (menuPoint == 3) || (menuPoint == 4))
								{
									newScrollDirection = -1;
								}

								soundManager.play(
										soundManager.sfx_menu_start_game_01);
								if (time > 0.75f) time = 0.75f;
								if (scrollTime > 1) scrollTime = 1;

							}
							break;
						case 1:
							// Button 3 is ignored on the start-game level. Buttons 0 to 2 start
							// the game, so the background slides out.
							if ((menuPoint == 0) || (menuPoint == 1) || (menuPoint == 2) || (menuPoint == 4))
							{
								if ((menuPoint == 0) || (menuPoint == 1) || (menuPoint == 2)) newScrollDirection = -1;
								selectedMenuPoint = menuPoint;

								soundManager.play(
										soundManager.sfx_menu_start_game_01);
								if (time > 0.75f) time = 0.75f;
								if (scrollTime > 1) scrollTime = 1;

							}
							break;
						case 2:
							if ((menuPoint == 0) || (menuPoint == 1) || (menuPoint == 2) || (menuPoint == 3) || (menuPoint == 4))
							{
								// On the highscore level, buttons 0 to 3 lead to other screens and
								// button 4 goes back.
								if ((menuPoint == 0) || (menuPoint == 1) || (menuPoint == 2) || (menuPoint == 3)) newScrollDirection = -1;
								selectedMenuPoint = menuPoint;

								soundManager.play(
										soundManager.sfx_menu_start_game_01);
								if (time > 0.75f) time = 0.75f;
								if (scrollTime > 1) scrollTime = 1;

							}
							break;
					}
				}


				// Clears all per-press state so the next press starts fresh.
				menuPoint = -1;
				touched = false;
				dialogTouched = false;
				lastTouched = false;
				soundTouched = false;

			}

			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

			float scrollX = 0;

			batch.begin();
			batch.disableBlending();

			float scrollA = 1.0f;
			if (scrollDirection != 0)
			{
				// The slide happens within the first quarter of scrollTime. For example,
				// scrollTime 0.125 gives alpha 0.5 and scrollX 400, with the transition image
				// drawn at x=400 behind the half-visible background. A negative scrollTime counts
				// as fully out.
				scrollX = (1 - MathUtils.clamp(Math.max(scrollTime, 0) * 4, 0, 1)) * 800;
				scrollA = MathUtils.clamp(Math.max(scrollTime, 0) * 4, 0, 1);
				batch.enableBlending();
				batch.setColor(1, 1, 1, 1);
				drawAtlasRegion(((MainGame)game).backgroundTransition, 800 - scrollX, 0);
				batch.disableBlending();
				batch.draw(background, -scrollX, 0);
			}
			else
			{
				batch.draw(background, 0, 0);
			}

			// A direction set by a selection takes effect after this frame's background has been
			// drawn.
			if (newScrollDirection != 0)
			{
				scrollDirection = newScrollDirection;
			}

			batch.enableBlending();

			float t = 0;
			// Each button trails the previous one by 0.125 of timeEx and is offset by x = -t²*512.
			// At time 0.25, button 0 has t=0.5 and x=-128, while button 4 has t=1 and x=-512.
			float timeEx = time * 2;

			// The top strip starts at -0.375 of the strip width when timeEx is 0 and is in place
			// once timeEx reaches 0.375.
			t = -MathUtils.clamp(1 - MathUtils.clamp(0.625f + timeEx, 0, 1), 0, 1);
			batch.draw(top, t*buttonson.getRegionWidth() - scrollX, 380);
			for (int i = 0; i < 5; i++)
			{
				float x = 0;

				t = MathUtils.clamp(1 - (timeEx - i * 0.125f), 0, 1);
				x = -(t * t) * 512.0f;
				if (x > 0) x = 0;

				// A button shows its lit strip only while it is pressed and under the finger.
				batch.draw((i == menuPoint) && (touched) ? buttonsOn[menuLevel][i] : buttonsOff[menuLevel][i], x - scrollX, 480 - (buttonFirstY + buttonHeight + buttonIncHeight *i));
			}
			// The bottom strip arrives last, reaching x=0 once timeEx is 1.375 or more.
			t = -MathUtils.clamp(1 - MathUtils.clamp(timeEx - 0.375f, 0, 1), 0, 1);
			batch.draw(down, t*buttonson.getRegionWidth() - scrollX, buttonson.originalHeight - buttonson.packedHeight - buttonson.offsetY);

			// The exit button is fully opaque while the dialog is hidden and dims to 0.25 while it
			// is shown, with an eased fade between. It also fades with the background through
			// scrollA².
			float qa = 1;
			if (showQuitTime > 0)
			{
				if (showQuitTime < 1) qa = 1 - MathUtils.clamp(showQuitTime, 0, 1); else qa = MathUtils.clamp(showQuitTime - 1, 0, 1);
				qa = qa * qa;
				qa = 0.250f + 0.750f * qa;
			}
			qa *= MathUtils.clamp(scrollA * scrollA, 0, 1);
			if (qa > 0)
			{
				batch.setColor(1,1,1,qa);
				drawAtlasRegion(buttonexit, -scrollX, 0);
			}

			if (!state.fullVersion)
			{
				// Pulses the unlock button's alpha between 0.5 and 1.0 once per second. Wrapping
				// continousTime at 4 keeps the float small without breaking the phase.
				batch.setColor(1,1,1, MathUtils.clamp(scrollA * scrollA, 0, 1) * (0.750f + (float)Math.sin(continousTime * Math.PI * 2) * 0.250f));
				drawAtlasRegion(buttonunlock, -scrollX, 0);
			}

			batch.setColor(1,1,1,1);

			continousTime += delta;
			continousTime = continousTime % 4;

			// Flashes are drawn from y=480 with a negative height, so they hang from the top edge
			// flipped. An idle frame starts a new flash with chance 16/256 = 1/16, and it lasts
			// 0.1 s.
			if (flashTime > 0)
			{
				flashTime -= delta;
				TextureAtlas.AtlasRegion flash = flashs[flashWhich];

				batch.draw(flash, -scrollX + flashX, 480, flash.getRegionWidth(), -flash.getRegionHeight());
			}
			else if (randomGen.nextInt(256) < 16)
			{
				flashTime = 0.1f;
				// nextInt(6) returns 0..5, and clamping folds 5 into 4, so flash 4 comes up twice
				// as often as the others.
				flashWhich = MathUtils.clamp(randomGen.nextInt(6), 0, 4);
				switch (flashWhich)
				{
					case 0:
						flashX = 550;
						break;
					case 1:
						flashX = 515;
						break;
					case 2:
						flashX = 530;
						break;
					case 3:
						flashX = 545;
						break;
					case 4:
						flashX = 545;
						break;
				}
			}


			// Drawn last so the dialog covers everything else.
			if (showQuitTime > 0) batch.draw(dialogquit, dialogquit.offsetX + showQuitX, dialogquit.offsetY);

			batch.end();

			// Scrolling runs at 1 unit per second and stops at 1 when sliding in or -1 when
			// sliding out. Setting the direction to 0 is what the navigation check below waits
			// for.
			if (scrollDirection > 0)
			{
				if (scrollTime < 0) scrollTime = 0;
				if (scrollTime < 1)
				{
					scrollTime += delta * 1;
					if (scrollTime > 1)
					{
						scrollTime = 1;
						scrollDirection = 0;
					}
				}
				else
				{
					scrollTime = 1;
					scrollDirection = 0;
				}
			}
			else if (scrollDirection < 0)
			{
				if (scrollTime > 1) scrollTime = 1;
				if (scrollTime > 0)
				{
					scrollTime -= delta * 1;
					if (scrollTime < 0)
					{
						scrollTime = -1;
						scrollDirection = 0;
					}
				}
				else
				{
					scrollTime = -1;
					scrollDirection = 0;
				}
			}

			// Plays one random click whenever the finger moves onto a different button.
			if (lastMenuPoint != menuPoint)
			{
				lastMenuPoint = menuPoint;
				if (menuPoint >= 0)
				{
					switch (randomGen.nextInt(4))
					{
						case 0:
							soundManager.play(soundManager.sfx_menu_click_01);
							break;
						case 1:
							soundManager.play(soundManager.sfx_menu_click_02);
							break;
						case 2:
							soundManager.play(soundManager.sfx_menu_click_03);
							break;
						case 3:
							soundManager.play(soundManager.sfx_menu_click_04);
							break;
					}
				}
			}

			if (selectedMenuPoint<0)
			{//gehen wir zurueck

				// With no selection, the buttons slide in, with time clamped to 0..1.
				if (time < 0) time = 0;
				if (time < 1)
				{
					time += delta * 1;
					if (time > 1) time = 1;
				}
				else
				{
					time = 1;
				}
			}
			else
			{//gehen wir vor

				// After a selection, time counts down to -1. Navigation happens only once the
				// buttons are out and the background scroll has finished.
				if (time > 1) time = 1;
				if (time > 0)
				{
					time -= delta * 1;
					if (time < 0) time = -1;
				}
				else
				{
					time = -1;
				}
				if ((time < 0) && (scrollDirection == 0))
				{
					//wir koennen in den Level wechseln.
					switch (menuLevel)
					{
						case 0:
							switch (selectedMenuPoint)
							{
								case 0:
									// Moving to a submenu clears the selection so the new buttons
									// slide in, and sets newScrollDirection to 1 so the background
									// scrolls back in.
									menuLevel = 1;
									selectedMenuPoint = -1;
									newScrollDirection = 1;
									break;
								case 1:
									game.setScreen(new OptionLoadingScreen(game));
									break;
								case 2:
									menuLevel = 2;
									selectedMenuPoint = -1;
									newScrollDirection = 1;
									break;
								case 3:
									game.setScreen(new GalleryLoadingScreen(game));
									break;
								case 4:
									game.setScreen(new ArchievementsLoadingScreen(game));
									break;
							}
							break;
						case 1:
							switch (selectedMenuPoint)
							{
								case 0:
									// New game, continue and enter-code all load the game screen,
									// differing only in how state is prepared first.
									state.resetGame();
									game.setScreen(new GameLoadingScreen(game));
									break;
								case 1:
									state.continueGame();
									game.setScreen(new GameLoadingScreen(game));
									break;
								case 2:
									state.enterCode = true;
									game.setScreen(new GameLoadingScreen(game));
									selectedMenuPoint = -1;
									break;
								case 4:
									menuLevel = 0;
									selectedMenuPoint = -1;
									newScrollDirection = 1;
									break;
							}
							break;
						case 2:
							switch (selectedMenuPoint)
							{
								case 0:
									state.whichHighScore = 0;
									game.setScreen(new HighscoreLoadingScreen(game));
									break;
								case 1:
									state.whichHighScore = 2;
									// In the trial version, highscore choices 1 to 3 open the
									// trial screen instead of the highscores.
									if (state.fullVersion) game.setScreen(new HighscoreLoadingScreen(game)); else game.setScreen(new TrialLoadingScreen(game));
									break;
								case 2:
									state.whichHighScore = 3;
									if (state.fullVersion) game.setScreen(new HighscoreLoadingScreen(game)); else game.setScreen(new TrialLoadingScreen(game));
									break;
								case 3:
									state.whichHighScore = 1;
									if (state.fullVersion) game.setScreen(new HighscoreLoadingScreen(game)); else game.setScreen(new TrialLoadingScreen(game));
									break;
								case 4:
									menuLevel = 0;
									selectedMenuPoint = -1;
									newScrollDirection = 1;
									break;
							}
							break;
					}
				}
			}

		}
		else
		{
			// The opening frames draw only the transition background, which matches the slid-out
			// state.
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			batch.begin();
			batch.enableBlending();
			batch.setColor(1,1,1,1);
			drawAtlasRegion(((MainGame)game).backgroundTransition, 0, 0);
			batch.end();
			firstFrameNr++;
		}
	}

	@Override
	public void resume()
	{
		// After the app resumes, render() checks again whether the menu music is playing and
		// restarts it if not.
		musicIsPlaying = false;
	}

	@Override
	public void show()
	{
		// The menu sound set must be loaded before render() plays any effect.
		soundManager.load(SoundManager.ssMENU);

		background = state.findAtlasRegion("mainmenuscreen_back");

		buttonson = state.findAtlasRegion("mainmenuscreen_buttons_on");
		buttonsoff = state.findAtlasRegion("mainmenuscreen_buttons_off");

		highscorebuttonson = state.findAtlasRegion("mainmenuscreen_buttons_highscore_on");
		highscorebuttonsoff = state.findAtlasRegion("mainmenuscreen_buttons_highscore_off");

		startgamebuttonson = state.findAtlasRegion("mainmenuscreen_buttons_startgame_on");
		startgamebuttonsoff = state.findAtlasRegion("mainmenuscreen_buttons_startgame_off");

		dialogquit = state.findAtlasRegion("quit");

		buttonexit = state.findAtlasRegion("buttonexit");

		buttonunlock = state.findAtlasRegion("buttonunlock");

		flashs[0] = state.findAtlasRegion("flash1s");
		flashs[1] = state.findAtlasRegion("flash2s");
		flashs[2] = state.findAtlasRegion("flash3s");
		flashs[3] = state.findAtlasRegion("flash4s");
		flashs[4] = state.findAtlasRegion("flash5s");

		// The top and bottom strips are the parts of buttons_on above y=100 and from y=392 down.
		// Each is shifted by the region's trim offset so it lines up with the packed image.
		top = new TextureRegion(buttonson, 0, 0, buttonson.getRegionWidth(), (int)(100-buttonsoff.offsetY));
		down = new TextureRegion(buttonson, 0, (int)(392-buttonsoff.offsetY), buttonson.getRegionWidth(), (int)(buttonson.getRegionHeight()-(392-buttonsoff.offsetY)));
		for (int i = 0; i < 5; i++)
		{
			int bx = 0;
			int by = buttonFirstY + buttonIncHeight * i;
			// Each button strip starts at row y = 101 + 59*i in its source image, corrected by
			// that region's trim offsets. Levels 1 and 2 use the level-0 regions' widths.
			buttonsOff[0][i] = new TextureRegion(buttonsoff, bx - (int)buttonsoff.offsetX, by - (int)buttonsoff.offsetY, buttonsoff.getRegionWidth(), buttonHeight);
			buttonsOn[0][i]= new TextureRegion(buttonson, bx - (int)buttonson.offsetX, by - (int)buttonson.offsetY, buttonson.getRegionWidth(), buttonHeight);
			buttonsOff[1][i] = new TextureRegion(startgamebuttonsoff, bx - (int)startgamebuttonsoff.offsetX, by - (int)startgamebuttonsoff.offsetY, buttonsoff.getRegionWidth(), buttonHeight);
			buttonsOn[1][i]= new TextureRegion(startgamebuttonson, bx - (int)startgamebuttonson.offsetX, by - (int)startgamebuttonson.offsetY, buttonson.getRegionWidth(), buttonHeight);
			buttonsOff[2][i] = new TextureRegion(highscorebuttonsoff, bx - (int)highscorebuttonsoff.offsetX, by - (int)highscorebuttonsoff.offsetY, buttonsoff.getRegionWidth(), buttonHeight);
			buttonsOn[2][i]= new TextureRegion(highscorebuttonson, bx - (int)highscorebuttonson.offsetX, by - (int)highscorebuttonson.offsetY, buttonson.getRegionWidth(), buttonHeight);

		}

		batch = new SpriteBatch();

		// Sets up the fixed 800x480 coordinate system that all drawing and touch scaling assume.
		batch.getProjectionMatrix().setToOrtho2D(0, 0, 800, 480);

		menuLevel = 0;
	}

	@Override
	public void hide()
	{
		// Releases the menu sounds and the batch; show() loads and creates them again on the next
		// entry.
		soundManager.stopAll();
		soundManager.dispose();
		batch.dispose();
	}
}
