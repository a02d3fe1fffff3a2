/*
 * Sets up and runs the game as a libGDX Game. create builds the shared GameState and shows the
 * loader screen; loadIt prepares state, sounds and the four texture atlases; startIt then picks
 * the first screen, looking up a region through state, so it expects loadIt to have run first.
 * pause and dispose stop sounds and save preferences, catching failures so shutdown continues.
 */
package com.melnemex.games.thevoltbrothers;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.melnemex.games.thevoltbrothers.screens.GameLoadingScreen;
import com.melnemex.games.thevoltbrothers.screens.LoaderScreen;
import com.melnemex.games.thevoltbrothers.screens.StartScreen;
import com.melnemex.games.thevoltbrothers.screens.VideoScreen;

public class MainGame extends Game implements OnUnlockListener {
	
	private static final boolean DESKTOP = true;
	
	public int target = 0;
	public TextureAtlas.AtlasRegion backgroundTransition = null;
	public boolean showVideo = false;
	public int level = 0;
	public OnUnlockListener mOnUnlockListener = null;
	public boolean ready = false;
	public ActionResolver mActionResolver = null;
	
	public AssetManager manager = new AssetManager();
	public GameState state = null;
	
	public MainGame(int aTarget, boolean aShowVideo, int aLevel, OnUnlockListener onUnlockListener, ActionResolver actionResolver) {
		super();
		target = aTarget;
		showVideo = aShowVideo;
		level = aLevel;
		// Without an external listener the game listens to itself, and its onUnlock does nothing.
		mOnUnlockListener = (onUnlockListener != null) ? onUnlockListener : this;
		mActionResolver = actionResolver;
	}
	
	/**
	 * Disposes any loaded atlases before reading all four again from the internal data folder, so
	 * a second call frees the old textures.
	 */
	public void loadAtlas() {
		for (int i = 0; i < 4; i++) {
			if (state.textureAtlas[i] != null) {
				state.textureAtlas[i].dispose();
				state.textureAtlas[i] = null;
			}
		}
        state.textureAtlas[0] = new TextureAtlas(Gdx.files.internal("data/atlas1.txt"), Gdx.files.internal("data"), false);
        state.textureAtlas[1] = new TextureAtlas(Gdx.files.internal("data/atlas2.txt"), Gdx.files.internal("data"), false);
        state.textureAtlas[2] = new TextureAtlas(Gdx.files.internal("data/atlas3.txt"), Gdx.files.internal("data"), false);
        state.textureAtlas[3] = new TextureAtlas(Gdx.files.internal("data/atlas4.txt"), Gdx.files.internal("data"), false);
	}
	
	public void unloadAtlas() {
		for (int i = 0; i < 4; i++) {
			if (state.textureAtlas[i] != null) {
				state.textureAtlas[i].dispose();
				state.textureAtlas[i] = null;
			}
		}
	}
	
	@Override
	public void create() {
		
		// Failure to raise the thread priority is ignored.
		try {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		} catch (Exception e) {}
		
		Gdx.input.setCatchBackKey(true);
		
		Texture.setAssetManager(manager);
		
		state = new GameState(target);
		
		setScreen(new LoaderScreen(this));
		
	}
	
	public void loadIt() {
		
		state.onUnlockListener = mOnUnlockListener;
		state.mActionResolver = mActionResolver;
		
        state.preinit();
        
        state.init();
        
        state.soundManager.load(SoundManager.ssALL);
        
        // The slots are cleared first, so loadAtlas disposes nothing on this pass.
        for (int i = 0; i < 4; i++) {
        	state.textureAtlas[i] = null;
        }
        
        loadAtlas();
		
	}
	
	public void startIt() {

		backgroundTransition = state.findAtlasRegion("transitionscreen");
		
		// A non-negative level jumps straight to loading that level, storing level minus one, so
		// level 3 stores 2; otherwise the intro video or the start screen comes first.
		if (level >= 0) {
        	state.levelNumber = level - 1;
			state.levelToLoad = level - 1;
			state.resumed = false;
			setScreen(new GameLoadingScreen(this));
		} else if (showVideo) {
			setScreen(new VideoScreen(this));
		} else {
			setScreen(new StartScreen(this));
		}
		
		ready = true;
		
	}
	
    @Override
    public void resume() {
    	super.resume();
    }
	
	@Override
	public void pause() {
		super.pause();
        try {
            if (state != null && state.soundManager != null) {
                state.soundManager.stopAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	@Override
	public void dispose() {
		super.dispose();
		if (state != null) {
			// Each shutdown step has its own try, so a failing step does not skip the later ones.
			try {
				state.shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				synchronized (state.preferences) {
					state.preferences.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				state.soundManager.stopAll();
				state.soundManager.disposeForce();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onUnlock() {
	}
	
}
