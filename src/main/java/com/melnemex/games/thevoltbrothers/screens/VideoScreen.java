/*
 * Plays an intro clip as a sequence of JPEG frames timed to a music track, then switches to
 * StartScreen. show() builds the zero-padded frame file names, opens the audio and sets up an
 * 800x480 sprite batch. render() draws five blank frames, starts the music, picks the frame from
 * elapsed time at 20 frames per second, loads that texture on demand and disposes of the ones
 * already passed. hide() releases the music, batch and any textures still loaded.
 */
package com.melnemex.games.thevoltbrothers.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.melnemex.games.thevoltbrothers.GameState;
import com.melnemex.games.thevoltbrothers.MainGame;
import com.melnemex.games.thevoltbrothers.SoundManager;

public class VideoScreen extends AbstractScreen {

	public static final int countFrames = 164;
	
	/**
	 * Indexed by the digit count of the frame number: frame 7 has one digit, pad[1] gives "000",
	 * and the name becomes frame_0007.jpg.
	 */
	static final String[] pad = {"0000", "000", "00", "0"};
	
	SpriteBatch batch;
	Texture[] frames = new Texture[countFrames];
	String[] frameFilenames = new String[countFrames];
	Music music;
	float time = 0f;
	int lastFrame = 0;
	int firstFrameNr = 0;
	boolean musicIsPlaying = false;
	
	GameState state;
	SoundManager soundManager;
	
	public VideoScreen(Game game) {
		super(game);
		this.state = ((MainGame)game).state;
		this.soundManager = this.state.soundManager;
	}

	@Override
	public void render(float delta) {
		// Render a few empty frames before starting playback
		if (firstFrameNr < 5) {
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			batch.begin();
			batch.end();
			firstFrameNr++;
			return;
		}

		if (!musicIsPlaying && !music.isPlaying()) {
			music.setVolume(
					Math.max(state.soundManager.volumeMusic, state.soundManager.volumeSound)
				);
			music.play();
			musicIsPlaying = true;
		}
	
		// Elapsed time divided by 0.05 s, clamped to the last index 163; for example 1.23 s gives
		// frame 24.
		int frame = (int)Math.min(time / 0.05, 163);
		// Release textures of frames that have already been shown
		for (int i = lastFrame; i < frame; i++) {
			if (frames[i] != null) {
				frames[i].dispose();
				frames[i] = null;
			}
		}
		lastFrame = frame;
		if (frames[frame] == null) {
			frames[frame] = new Texture(Gdx.files.internal(frameFilenames[frame]));
			frames[frame].setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		}

		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		batch.begin();
		batch.disableBlending();
		batch.draw(frames[frame], 0, 0, 800, 480, 0, 0, 400, 240, false, false);
		batch.enableBlending();
		batch.end();

		// Time advances after drawing, so the first drawn frame is 0; input is only accepted after
		// 0.1 s.
		time += delta;
		if (frame == 163 || (time > 0.1 && (
				Gdx.input.isKeyPressed(Input.Keys.ANY_KEY) || Gdx.input.justTouched()
			))) {
			game.setScreen(new StartScreen(game));
		}
		
	}

	@Override
	public void resume() {
		// Lets render call play again, unless the music still reports playing.
		musicIsPlaying = false;
	}
	


	@Override
	public void show() {
		music = Gdx.audio.newMusic(Gdx.files.internal("data/video/audio.ogg"));
		music.setLooping(false);
		music.setVolume(1.0f);

		for (int i = 0; i < countFrames; i++) {
			String s = String.valueOf(i + 1);
			this.frameFilenames[i] = "data/video/frame_" + pad[s.length()] + s + ".jpg";
		}
		
		batch = new SpriteBatch();
		batch.getProjectionMatrix().setToOrtho2D(0, 0, 800, 480);
		
		if (music.isPlaying()) {
			music.stop();
		}
	}

	@Override
	public void hide() {
		if (music.isPlaying()) {
			music.stop();
		}
		music.dispose();
		batch.dispose();
		for (int i = 0; i < countFrames; i++) {
			if (frames[i] != null) {
				frames[i].dispose();
				frames[i] = null;
			}
		}
	}

}
