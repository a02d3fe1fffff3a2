/*
 * Runs the in-game screen of a ball game. Each frame it reads keyboard and touch input, picks the
 * music, draws the scene from a shared GameState onto an 800x480 virtual canvas, and advances the
 * game logic and physics world in fixed 1/60 s steps. Drawing and logic are interleaved inside
 * render: drawing uses the step fraction left by the previous frame's logic loop, and taps handled
 * while drawing (magnet extras, little_bug) are consumed before the later touch dispatch. One-shot
 * flags that GameState's logic raises are copied into local timers for LCD notices, messages and
 * medals. show must run before render because it creates the batch and looks up every atlas
 * region.
 */
package com.melnemex.games.thevoltbrothers.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.utils.Array;
import com.melnemex.games.thevoltbrothers.Constants;
import com.melnemex.games.thevoltbrothers.GameState;
import com.melnemex.games.thevoltbrothers.IntegerArray;
import com.melnemex.games.thevoltbrothers.MainGame;
import com.melnemex.games.thevoltbrothers.PRNG;
import com.melnemex.games.thevoltbrothers.SoundManager;
import com.melnemex.games.thevoltbrothers.elements.ElementBall;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The constructor resets the game state and the reverse-particle pool. show loads sounds, atlas
 * regions, fonts and the particle effect. render draws and steps the game every frame. hide stops
 * and disposes the sound manager and the sprite batch. Screen changes are made from render once
 * the slide-out transition has finished.
 */
public class GameScreen extends AbstractScreen {

	/**
	 * Characters each font provides, in atlas order; character i of a string uses entry i of the
	 * matching position and width arrays below.
	 */
	public static final String Font1CharStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!:";
	public static final String Font2CharStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?!";
	public static final String LCDFontCharStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZ.,-+!?\":0123456789";
	private static final boolean debug=false;
    /**
     * The accumulator in render is spent in chunks of this size; each chunk runs one
     * copyState/processLogic pair and, after the intro, one physics step.
     */
    private static final double timeStep = 1.0 / 60.0; // fixed logic step (60 Hz)
	/**
	 * X offsets and widths in pixels of each glyph inside its font's atlas strip, parallel to the
	 * character strings; show slices the strips with them.
	 */
	static final int[] LCDFontXPosArray = new int[]{0,8,16,24,32,40,48,56,64,68,76,84,92,100,108,116,124,132,140,148,156,164,172,180,188,196,208,212,218,226,238,242,250,258,266,274,280,288,296,304,312,320,328,336};
	static final int[] LCDFontXWidthArray = new int[]{6,6,6,6,6,6,6,6,2,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,2,4,6,6,2,6,6,2,6,4,6,6,6,6,6,6,6,6};
	static final int[] Font1XPosArray = new int[]{0,39,73,139,168,230,264,294,357,397,437,503,572,636,669,709,771,809,847,881,913,961,991,1023,1054,1085,1148,1196,1205};
	static final int[] Font1XWidthArray = new int[]{38,33,65,28,61,33,29,62,39,36,65,68,63,32,39,61,37,37,31,31,47,29,31,30,30,62,30,8,56};
	static final int[] Font2XPosArray=new int[]{0,17,34,50,67,83,99,116,133,138,155,173,190,207,223,240,257,275,292,309,326,343,360,377,394,411,426,443,449,466,483,500,517,534,551,568,595,601,607,624,630};
	static final int[] Font2XWidthArray=new int[]{15,15,13,14,13,13,14,14,3,15,15,14,14,14,15,15,15,14,14,14,14,14,14,14,14,14,15,4,15,15,15,15,15,15,15,15,3,3,14,3,3};

	TextureAtlas.AtlasRegion background;

	SpriteBatch batch;

	TextureAtlas.AtlasRegion messageRegion = null;
	TextureAtlas.AtlasRegion monsterIdle;
	TextureAtlas.AtlasRegion monsterSuck;
	TextureAtlas.AtlasRegion monsterFail;
	TextureAtlas.AtlasRegion gameOverRegion;
	TextureAtlas.AtlasRegion levelDoneRegion;
	TextureAtlas.AtlasRegion magnetRegion;
	TextureAtlas.AtlasRegion glassTube;
	TextureAtlas.AtlasRegion dialogPaused;
	TextureAtlas.AtlasRegion batteryLeft;
	TextureAtlas.AtlasRegion batteryRight;

	TextureAtlas.AtlasRegion gamescreen_top_b;
	TextureAtlas.AtlasRegion gamescreen_top_o;
	TextureAtlas.AtlasRegion gamescreen_top_n;
	TextureAtlas.AtlasRegion gamescreen_top_u;
	TextureAtlas.AtlasRegion gamescreen_top_s;
	TextureAtlas.AtlasRegion gamescreen_top_l0;
	TextureAtlas.AtlasRegion gamescreen_top_l1;
	TextureAtlas.AtlasRegion gamescreen_top_l2;

	TextureAtlas.AtlasRegion lcdGo;
	TextureAtlas.AtlasRegion lcd5extraballs;
	TextureAtlas.AtlasRegion lcd1;
	TextureAtlas.AtlasRegion lcd2;
	TextureAtlas.AtlasRegion lcd3;
	TextureAtlas.AtlasRegion lcdRegion = null;
	/**
	 * blinkTime cycles through [0,1) ten times per second; flashers and extras are drawn lit
	 * during the first half of each cycle.
	 */
	float blinkTime = 0;
	/**
	 * Remaining seconds of timed overlays; a value of zero or below means the overlay is not
	 * drawn. The duration fields keep the full length so that progress can be computed.
	 */
	float lcdRegionTime = -1;
	float messageTime = -1;
	float messageDuration = 1;
	float comboTime = -1;
	float infoBallTime = -1;
	float infoBallDuration = -1;
	/**
	 * Scratch list of achievements whose medal is still animating; they are written back to
	 * GameState so that a later logic step retries them.
	 */
	private IntegerArray whichArchievmentCollectedNext = new IntegerArray(16);
	TextureAtlas.AtlasRegion handLeft;
	TextureAtlas.AtlasRegion handRight;
	TextureAtlas.AtlasRegion lcdFail;
	TextureAtlas.AtlasRegion lcdBatteryLow;
	TextureAtlas.AtlasRegion lcdBatteryFull;
	TextureAtlas.AtlasRegion lcdArchievmentCollected;
	TextureAtlas.AtlasRegion lcdBugBusted;
	TextureAtlas.AtlasRegion lcdEmpty;
	TextureAtlas.AtlasRegion lcdExtraComes;
	TextureAtlas.AtlasRegion lcdFrozen;
	TextureAtlas.AtlasRegion lcdMinus5Balls;
	TextureAtlas.AtlasRegion lcdMinus5Secs;
	TextureAtlas.AtlasRegion lcdPlus5Secs;
	TextureAtlas.AtlasRegion lcdHurryUp;
	TextureAtlas.AtlasRegion lcdBonus;
	TextureAtlas.AtlasRegion particle;
	TextureAtlas.AtlasRegion flashLeftOff;
	TextureAtlas.AtlasRegion flashLeftOn;
	TextureAtlas.AtlasRegion flashRightOff;
	TextureAtlas.AtlasRegion flashRightOn;

	TextureAtlas.AtlasRegion messageBonus;
	TextureAtlas.AtlasRegion messageBonusGame;
	TextureAtlas.AtlasRegion messageHurryUp;
	TextureAtlas.AtlasRegion messageNextStage;

	TextureAtlas.AtlasRegion infoBalls10Left;
	TextureAtlas.AtlasRegion infoBalls25Left;
	TextureAtlas.AtlasRegion infoBalls50Left;
	TextureAtlas.AtlasRegion infoBallRegion = null;

	TextureAtlas.AtlasRegion combo_2;
	TextureAtlas.AtlasRegion combo_3;
	TextureAtlas.AtlasRegion combo_4;
	TextureAtlas.AtlasRegion combo_5;

	TextureAtlas.AtlasRegion magnetFieldMiddle;
	TextureAtlas.AtlasRegion magnetElements;
	TextureRegion magnetMinus;
	TextureRegion magnetPlus;
	TextureRegion magnetBarEmpty;
	TextureRegion magnetBarFull;

	TextureAtlas.AtlasRegion little_bug;
	TextureAtlas.AtlasRegion extra_bad;
	TextureAtlas.AtlasRegion extra_good;
	TextureAtlas.AtlasRegion extra_flash_on;
	TextureAtlas.AtlasRegion extra_flash_off;
	TextureAtlas.AtlasRegion extra_bad_5balls;
	TextureAtlas.AtlasRegion extra_good_5balls;
	TextureAtlas.AtlasRegion extra_bad_5secs;
	TextureAtlas.AtlasRegion extra_good_5secs;

	TextureAtlas.AtlasRegion magnet_an_schnur;
	TextureAtlas.AtlasRegion magnet;

	/**
	 * One region per achievement index 0..11, shared with medalTimes.
	 */
	TextureAtlas.AtlasRegion medals[] = new TextureAtlas.AtlasRegion[12];

	/**
	 * Indexed by ball.which, by the wanted-ball values and by 3-bit level-code groups; show fills
	 * 13 entries.
	 */
	TextureRegion balls[];

	/**
	 * backgrounds[level][side]; the side index comes from forceBackgroundSide or monsterSide in
	 * render.
	 */
	TextureAtlas.AtlasRegion backgrounds[][] = new TextureAtlas.AtlasRegion[6][2];

	TextureRegion overlay;
	Gdx2DPixmap rgba8888;

	/**
	 * Glyph lookup tables indexed by code point below 128; a null entry marks a character the font
	 * lacks.
	 */
	TextureRegion[] LCDFontChars = new TextureRegion[128];
	TextureRegion[] Font1Chars = new TextureRegion[128];
	TextureRegion[] Font2Chars = new TextureRegion[128];

	int particleCount = 128;
	float time=0;
	/**
	 * tubeTime runs from 0 to 1 over the first second and drives the intro slides of the tube,
	 * batteries, monsters and hints; physics only steps once it reaches 1.
	 */
	float tubeTime=0;
    /**
     * time64 is the running time in seconds that rotates the magnet symbols. accumulator holds
     * frame time not yet spent on logic steps. alpha is that remainder as a fraction of one step.
     */
    double time64;
    double accumulator=0;
    double alpha=0;
	ParticleEffect effect;
	Array<ParticleEmitter> emitters;
	/**
	 * stateValueDir 1 slides the scene in, -1 slides it out before a screen change, and 0 means
	 * idle; stateValue is the position of that slide.
	 */
	float stateValue=0;
	float stateValueDir=1;
	float touchX=0,touchY=0;
	boolean pausedTouched=false;
	boolean dialogTouched=false;
	boolean ready=false;
	boolean showPaused=false;
	/**
	 * Input states from the previous frame, used to turn held keys and touches into single events.
	 */
	boolean  lastBackPressed=false,lastLeftPressed=false,lastRightPressed=false,lastTouched=false;
	/**
	 * -1 means the pause dialog is hidden, 0..1 means it is sliding in, 1 means it is shown, and
	 * 1..2 means it is sliding out.
	 */
	float showPausedTime=-1;
	boolean backToMenu=false;	// flag if we wanna go to menu
	boolean newGame=false;	// flag if we wanna start a new game
    public PRNG randomGen=new PRNG();
    /**
     * Per-medal animation clock: values below about -4000 mean idle, negative values above that
     * are a start delay counting up, and 0..5 is the animation.
     */
    public float medalTimes[]=new float[12];
    /**
     * Counts the first frames, which only draw the transition background.
     */
    int firstFrameNr=0;
	boolean soundTouched=false;

	private GameState state;

	public SoundManager soundManager;

	/**
	 * Takes the shared GameState from MainGame and resets it with initGame. Every reverse particle
	 * starts uninitialised with t=0, so the first logic pass gives each one a random countdown in
	 * [0,1) and the pool is staggered.
	 */
	public GameScreen(Game theGame) {
		super(theGame);
		this.state=((MainGame)theGame).state;
        this.soundManager=state.soundManager;
		state.initGame();
        this.accumulator = 0.0;
        this.alpha=0.0;
        this.time64=0;
		for (int i = 0; i < reverseParticles.length; i++) {
			ReverseParticle rp = new ReverseParticle();
			reverseParticles[i] = rp;
			rp.initialized = false;
			rp.t = 0;
			rp.sx = 32.0f * 4.0f;
			// These start offsets are replaced when the particle is first reset in
			// processReverseParticleLogic.
			rp.sy = (float) (Math.random() * 16.0 * 4.0f - (16.0f * 2.0f));
		}

	}

	/**
	 * One particle of the magnet suction effect: t counts down from 1 to 0, and the particle moves
	 * from its start offset (sx,sy) toward the magnet as t shrinks.
	 */
	class ReverseParticle {
		public boolean initialized = false;
		public float x = 0;
		public float y = 0;
		public float t = 16;
		public float sx = 0;
		public float sy = 0;

		public ReverseParticle() {

		}
	}

	/**
	 * A single pool shared by both magnets; each renderReverseParticles call advances all of it.
	 */
	public ReverseParticle[] reverseParticles = new ReverseParticle[64];
	
	/**
	 * Advances every particle by delta. When t reaches zero the particle restarts. After its first
	 * cycle it gets t+1, so the overshoot carries over (-0.01 becomes 0.99), while a fresh
	 * particle gets a random t. The start offset becomes (256, random in [-48,48)). The position
	 * is the start offset scaled by t and rotated by 17+8t degrees, so at t=1 it sits 256 px out
	 * at about 25 degrees and it converges on the origin as t falls.
	 */
	public void processReverseParticleLogic(float delta) {
		int j = reverseParticles.length;
		ReverseParticle rp;
		for (int i = 0; i < j; i++) {
			rp = reverseParticles[i];
			rp.t -= delta;
			if (rp.t<=0) {
				rp.t = rp.initialized ? rp.t + 1.0f : ((float) Math.random());
				rp.initialized = true;
				rp.sx = 32.0f * 8.0f;
				rp.sy = (float) (Math.random() * 16.0 * 6.0f - (16.0f * 3.0f));
			}
			// Clamped so that the position stays on the path even if t is outside [0,1] at this
			// moment.
			float t = Math.min(Math.max(rp.t, 0.0f), 1.0f);
			rpv.set(rp.sx * t, rp.sy * t);
			rpv.rotate(17.0f + 8.0f * t);
			rp.x = rpv.x;
			rp.y = rpv.y;
		}
	}
	
	/**
	 * Reused scratch vector, so the per-particle loop allocates nothing.
	 */
	private Vector2 rpv = new Vector2();
	
	/**
	 * Steps the shared pool, then draws it mirrored by signX and shifted by offsetX (left magnet 0
	 * and 1, right magnet 800 and -1). Frame time is capped at 1/16 s and fed in slices of at most
	 * 1/60 s; for example 0.04 s becomes 1/60, 1/60 and about 0.0067. Each particle's alpha is its
	 * fade times the magnet alpha passed in.
	 */
	public void renderReverseParticles(float delta,float alpha,float offsetX,float signX) {
		float d=Math.min(delta,1.0f/16.0f); // cap the catch-up time
		while(d>0.0f) {
			float t=Math.min(d,1.0f/60.0f); d-=t;
			processReverseParticleLogic(t);
		}
		int j = reverseParticles.length;
		for (int i = 0; i < j; i++) {
			ReverseParticle rp=reverseParticles[i];
			if (rp.t>=0) if (rp.t<=1) {
				// fade=1-(1-sin(pi*t))^2 is 0 at both ends and 1 at t=0.5; at t=0.1 it is about
				// 0.52, so particles appear and vanish smoothly.
				float fade=(float)Math.sin(rp.t*Math.PI);
				fade=(1f-fade);
				fade*=fade;	// power 2
				fade=1f-fade;
				batch.setColor(1,1,1,fade*alpha);
				batch.draw(particle,(rp.x+36f)*signX+offsetX+particle.offsetX,rp.y+64f+(particle.originalHeight-particle.packedHeight));
			}
		}
		// Restores the full tint so that later draws are not faded.
		batch.setColor(1,1,1,1);
	}

	/**
	 * Draws t in the LCD font, with y measured from the top of the 800x480 canvas and a glyph
	 * height of 12. Lower-case a–z are mapped to upper case. A character without a glyph advances
	 * 8 px; others advance the glyph width plus 2. drawFont1Text and drawFont2Text follow the same
	 * scheme with heights 32 and 29.
	 */
	public void drawLCDText(float x,float y,String t) {
		int j=t.length(); int k=LCDFontChars.length;
		int h=0;
		for(int i=0;i<j;i++) {
			int c=t.codePointAt(i);
			if (c>='a') if (c<='z') c-=32;
			if ((c>=0)&&(c<k)&&(LCDFontChars[c]!=null)) {
				batch.draw(LCDFontChars[c],h+x,480-(y+12));
				h+=LCDFontChars[c].getRegionWidth()+2;
			} else h+=8;
		}
	}

	/**
	 * Cached strings for the LCD info panel. Each is rebuilt only when its paired value changes,
	 * and the -1 start value forces a build on first use. sSCORE and sCOMBO are also reused by the
	 * level-done dialog.
	 */
	public String sBALLLEFT="1";
	public int    sBALLLEFTvalue=-1;
	public String sSCORE="1";
	public int    sSCOREvalue=-1;
	public String sLEVEL="1";
	public int    sLEVELvalue=-1;
	public String sCOMBO="1";
	public int    sCOMBOvalue=-1;
	public String sTOTALSCORE="1";
	public long   sTOTALSCOREvalue=-1;
	
	/**
	 * Draws the four-line LCD panel (balls left, score, level, combo) at (x+3,y+3), 14 px per
	 * line, with alpha 0.8*fade, and then restores the full tint.
	 */
	public void drawLCDInfoText(float x,float y,float fade) {
		float x2=x+3,y2=y+3;
		batch.setColor(1,1,1,(0.8f)*fade);
		if (state.endlessMode) {
			drawLCDText(x2,y2,"Balls left: infinite");
		} else {
			// Balls left is the sum of the unconsumed items of the three tube scripts, each being
			// size minus read index; for example 10-4, 8-8 and 5-0 give 11.
			int v=state.scriptLeftTubeBallItems.size()-state.scriptLeftTubeBallItemIndex+(state.scriptRightTubeBallItems.size()-state.scriptRightTubeBallItemIndex)+(state.scriptMiddleTubeBallItems.size()-state.scriptMiddleTubeBallItemIndex);
			if (sBALLLEFTvalue!=v) {
				sBALLLEFTvalue=v;
				sBALLLEFT=String.valueOf(v);
			}
			drawLCDText(x2,y2,"Balls left: ");
			drawLCDText(x2+92,y2,sBALLLEFT);
		}
		int v;
		v=state.levelScore;
		if (sSCOREvalue!=v) {
			sSCOREvalue=v;
			sSCORE=String.valueOf(v);
		}
		drawLCDText(x2+40,y2+14,"Score: ");
		drawLCDText(x2+92,y2+14,sSCORE);
		
		v=state.levelNumber;
		if (sLEVELvalue!=v) {
			sLEVELvalue=v;
			// levelNumber is zero-based, so it is shown plus one.
			sLEVEL=String.valueOf(v+1);
		}
		drawLCDText(x2+40,14*2+y2,"Level: ");
		drawLCDText(x2+92,14*2+y2,sLEVEL);

		v=state.combo;
		if (sCOMBOvalue!=v) {
			sCOMBOvalue=v;
			sCOMBO=String.valueOf(v)+"x";
		}
		drawLCDText(x2+40,14*3+y2,"Combo: ");
		drawLCDText(x2+92,14*3+y2,sCOMBO);
		batch.setColor(1,1,1,1);
	}

	/**
	 * Places a packed region at its place in a full 800x480 layout: x is the packer offset, and a
	 * top-down y is converted to the batch's bottom-up origin. The overload below adds a top-down
	 * shift (x,y).
	 */
	public void drawAtlasRegion(TextureAtlas.AtlasRegion ar) {
		batch.draw(ar,ar.offsetX,480-(ar.offsetY+ar.getRegionHeight()));	
	}

	public void drawAtlasRegion(TextureAtlas.AtlasRegion ar,float x,float y) {
		batch.draw(ar,ar.offsetX+x,480-(ar.offsetY+ar.getRegionHeight()+y));	
	}

	/**
	 * Same scheme as drawLCDText with 32 px glyphs; characters past the end of the Font1 position
	 * table get no glyph (see show) and leave an 8 px gap.
	 */
	public void drawFont1Text(float x,float y,String t) {
		int j=t.length(); int k=Font1Chars.length;
		int h=0;
		for(int i=0;i<j;i++) {
			int c=t.codePointAt(i);
			if (c>='a') if (c<='z') c-=32;
			if ((c>=0)&&(c<k)&&(Font1Chars[c]!=null)) {
				batch.draw(Font1Chars[c],h+x,480-(y+32));
				h+=Font1Chars[c].getRegionWidth()+2;
			} else h+=8;
		}
	}

	public void drawFont2Text(float x,float y,String t) {
		int j=t.length(); int k=Font2Chars.length;
		int h=0;
		for(int i=0;i<j;i++) {
			int c=t.codePointAt(i);
			if (c>='a') if (c<='z') c-=32;
			if ((c>=0)&&(c<k)&&(Font2Chars[c]!=null)) {
				batch.draw(Font2Chars[c],h+x,480-(y+29));
				h+=Font2Chars[c].getRegionWidth()+2;
			} else h+=8;
		}
	}

	/**
	 * Per-frame entry: it draws everything back to front, then handles input, then runs the fixed
	 * logic steps, then schedules screen changes. Drawing shows the state from the previous
	 * frame's steps. Taps consumed while drawing clear touched, so the later dispatch ignores
	 * them.
	 */
	@Override
	public void render(float delta) {
		// During the first five frames only the transition background is shown and the method
		// returns early, so no input, music, logic or timers run yet.
		if(firstFrameNr<5) {
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			batch.begin();
			batch.enableBlending();
			drawAtlasRegion(((MainGame) game).backgroundTransition,0,0);
			batch.end();
			
			firstFrameNr++;
			return;
		}
		// timeDelta comes from Gdx while delta is the parameter; the timed overlays, combo,
		// reverse particles and the step accumulator use timeDelta, and most other animations use
		// delta.
		float timeDelta=Gdx.graphics.getDeltaTime();
		boolean touched=false,leftPressed=false,rightPressed=false;
		float tx;
		// Times ten, modulo 1: a blink period of 0.1 s.
		blinkTime+=delta*10;
		blinkTime=blinkTime%1f;
		switch(state.state) {
		  case gsGAMEOVER:
			  // The jingle flag is cleared here, so the jingle starts only once per state entry,
			  // after any level music is stopped.
			  if (state.playGameOverJingle) {
				  state.playGameOverJingle=false;
					if(soundManager.musicStart.isPlaying()) soundManager.musicStart.stop();
					if(soundManager.musicNormal.isPlaying()) soundManager.musicNormal.stop();
					if(soundManager.musicPanic.isPlaying()) soundManager.musicPanic.stop();
					  if(!soundManager.musicJingleGameOver.isPlaying()) soundManager.musicJingleGameOver.play();
			  }
			  break;
		  case gsLEVELDONE:
			  if (state.playLevelDoneJingle) {
				  state.playLevelDoneJingle=false;
					if(soundManager.musicStart.isPlaying()) soundManager.musicStart.stop();
					if(soundManager.musicNormal.isPlaying()) soundManager.musicNormal.stop();
					if(soundManager.musicPanic.isPlaying()) soundManager.musicPanic.stop();
					  if(!soundManager.musicJingleLevelDone.isPlaying()) soundManager.musicJingleLevelDone.play();
			  }
			  break;
		  default:
			  // With 10 s or less left, the level music switches to panic. The first frame on
			  // which panic music is not playing also shows the hurry-up LCD and message and plays
			  // the hurry sound, so these fire each time panic music has to be started.
			  if((state.levelDuration-state.levelTime)<=10) {
					if(soundManager.musicStart.isPlaying()) soundManager.musicStart.stop();
					if(soundManager.musicNormal.isPlaying()) soundManager.musicNormal.stop();
					if(!soundManager.musicPanic.isPlaying()) {
						lcdRegion = lcdHurryUp;
						lcdRegionTime=2;
						soundManager.play(soundManager.sfx_hurry_up_sign_01);
						messageRegion=messageHurryUp;
						messageDuration=1;
						messageTime=messageDuration;
						soundManager.musicPanic.play();
					}
			  } else {
					if(soundManager.musicPanic.isPlaying()) soundManager.musicPanic.stop();
					// Levels 0–2 use the start track and later levels the normal track. The bubble
					// loop starts together with the track: as a music stream on Android and as a
					// looped sound elsewhere.
					if(state.levelNumber<3) {
						if(soundManager.musicNormal.isPlaying()) soundManager.musicNormal.stop();
						if(!soundManager.musicStart.isPlaying()) {
							soundManager.musicStart.play();
							if(state.target==Constants.targetANDROID){
								soundManager.msfx_acid_bubbles_loop_01.play();
							}else{
								soundManager.loop(soundManager.sfx_acid_bubbles_loop_01);
							}
						}
					} else {
						if(soundManager.musicStart.isPlaying()) soundManager.musicStart.stop();
						if(!soundManager.musicNormal.isPlaying()) {
							soundManager.musicNormal.play();
							if(state.target==Constants.targetANDROID){
								soundManager.msfx_acid_bubbles_loop_01.play();
							}else{
								soundManager.loop(soundManager.sfx_acid_bubbles_loop_01);
							}
						}
					}
			  }
		}
		float tubeY;
		// Intro drop of the glass tube: tubeY=(1-tubeTime)^5*480 lifts it; it is 480 at tubeTime 0
		// and 15 px at 0.5.
		if (tubeTime < 1.0f) {
			float tubeTime2=1.0f-tubeTime;
			tubeY = tubeTime2 * (tubeTime2*tubeTime2*tubeTime2*tubeTime2) * 480.0f;
		} else {
			tubeY = 0;
		}

		// leftPressed is true only while the key is down and lastLeftPressed is false.
		// lastLeftPressed is cleared on release and set only when the press is turned into a touch
		// further down. The right key works the same way.
		if(Gdx.input.isKeyPressed(Keys.DPAD_LEFT) || Gdx.input.isKeyPressed(Keys.A)) {
			if (!lastLeftPressed) {
				leftPressed=true;
			}
		} else {
			lastLeftPressed=false;
		}
		if(Gdx.input.isKeyPressed(Keys.DPAD_RIGHT) || Gdx.input.isKeyPressed(Keys.D)) {
			if (!lastRightPressed) {
				rightPressed=true;
			}
		} else {
			lastRightPressed=false;
		}
		boolean backPressed=false;
		if(Gdx.input.isKeyPressed(Keys.BACK) || Gdx.input.isKeyPressed(Keys.ESCAPE) || Gdx.input.isKeyPressed(Keys.P)) {
			backPressed=true;
		}
		// Pause toggles on each press edge of Back, Escape or P. showPausedTime restarts from 0
		// only if the dialog was fully hidden; otherwise the current slide continues from where it
		// is.
		if (backPressed!=lastBackPressed) {
			lastBackPressed=backPressed;
			if (backPressed) {	// HIER PAUSE ANFANG
				showPaused=!showPaused;
				if (showPaused) if (showPausedTime<0) showPausedTime=0;
			}
		}
		// Moves showPausedTime toward 1 while paused, and on toward 2 and then -1 when unpaused,
		// at 2.5 units per second, so each slide takes 0.4 s.
		if (showPaused) {
			if (showPausedTime<1.0f) {
				showPausedTime+=delta*2.5;
				if (showPausedTime>1) showPausedTime=1;
			} else if (showPausedTime>1.0f) {
				showPausedTime-=delta*2.5;
				if (showPausedTime<1) showPausedTime=1;
			} else showPausedTime=1;
		} else if (showPausedTime>0) {
			if (showPausedTime<2) {
				showPausedTime+=delta*2.5;
				if (showPausedTime>2) showPausedTime=-1;
			} else showPausedTime=-1;
		} else showPausedTime=-1;
		// Maps showPausedTime to the dialog's x shift. Below 1 it is -800*(1-t)^2 (t=0 is off
		// screen to the left, t=0.5 gives -200). Above 1 it is +800*(t-1)^2, sliding out to the
		// right.
		float fade=showPausedTime;
		if (fade<1) { fade=1-fade; fade*=fade; } else { fade-=1; fade=fade*fade+1; fade=1f-fade; }
		float showPausedX=-(800)*fade;
		
		// Touch coordinates are scaled to the 800x480 canvas, with touchY measured from the top.
		// While paused a touch only arms pausedTouched; otherwise touched is set for a press
		// unless lastTouched is still set.
		if (Gdx.input.isTouched()) {

			// One random tap sound per press; soundTouched is cleared on release.
			if (!soundTouched){
				soundTouched=true;
				switch(randomGen.nextInt(2)) {
				  case 0:
						soundManager.play(soundManager.sfx_tap_screen_ingame_01);			    
					  break;
				  case 1:
						soundManager.play(soundManager.sfx_tap_screen_ingame_02);			    
					  break;
				}	
			}
			
			touchX=800f*((float)Gdx.input.getX()/(float)(Gdx.graphics.getWidth()));
			touchY=480f*((float)Gdx.input.getY()/(float)(Gdx.graphics.getHeight()));
			if (showPaused) {
				pausedTouched=true;
			} else if (!lastTouched) {
				touched=true;
			}
		} else {
			// The pause buttons act on release at the last touch position. Within x 190..470,
			// shifted with the dialog, y 225..285 resumes and y 285..345 returns to the menu.
			if (pausedTouched) {
				if (touchX>=190+showPausedX) if (touchX<=470+showPausedX) {
					if (touchY>=225) if (touchY<285) { showPaused=false; lastTouched=true; }
					else if (touchY>=285) if (touchY<=345) { backToMenu=true; }																				
				}
			}
			lastTouched=false;
			soundTouched=false;
			pausedTouched=false;
		}
		// Slide-in: stateValue rises with time; once above 1 it is parked at 1.5 and ready enables
		// the logic loop. Slide-out: it is first set to 0.25 and then falls to 0, so the exit
		// slide lasts 0.25 s.
		if (stateValueDir>0) {
			stateValue+=delta;
			if (stateValue>1) {stateValue=1.5f;stateValueDir=0;ready=true;}
		} else if (stateValueDir<0) {
			if (stateValue>1) {stateValue=0.25f;}	// zusätzliche zeit
			stateValue-=delta;
			if (stateValue<0) {stateValue=0;stateValueDir=0;}
		}
		// While stateValue<1 the whole scene is shifted right by (1-min(4*stateValue,1))*800; for
		// example 0.125 gives 400. The transition background is drawn one screen to the left, so
		// it moves with the scene.
		batch.getTransformMatrix().idt();
		if (stateValue<1.0f) {
			tx=(1-Math.min((stateValue*4),1))*800;
			float ty=0;
			batch.getTransformMatrix().setToTranslation(tx,ty,0);
		}
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		batch.begin();
		if (stateValue<1.0f) {
			batch.enableBlending();
			drawAtlasRegion(((MainGame) game).backgroundTransition,-800,0);
		}
		batch.disableBlending();

		// When forceBackgroundSide is nonzero its sign picks the side; otherwise monsterSide>0
		// picks side 1.
		background=backgrounds
				[state.whichBackground]
				[(state.forceBackgroundSide==0)?(state.monsterSide>0?1:0):(state.forceBackgroundSide>0?1:0)];
		batch.draw(background,
				background.offsetX,
				background.originalHeight-background.packedHeight
			);

		batch.enableBlending();

//BONUS
		if (state.haveBonus[0+0]) drawAtlasRegion(gamescreen_top_b);
		// haveBonus entries 0..4 each light one overlay letter on the top bar.
		if (state.haveBonus[0+1]) drawAtlasRegion(gamescreen_top_o);
		if (state.haveBonus[0+2]) drawAtlasRegion(gamescreen_top_n);
		if (state.haveBonus[0+3]) drawAtlasRegion(gamescreen_top_u);
		if (state.haveBonus[0+4]) drawAtlasRegion(gamescreen_top_s);
//LIVES
		if (state.lives<3) {
			// The life overlays add up: with 2 lives one is drawn, with 1 two are drawn, and with
			// 0 or fewer all three are drawn.
			drawAtlasRegion(gamescreen_top_l0);
			if (state.lives<2) {
				drawAtlasRegion(gamescreen_top_l1);
				if (state.lives<1) {
					drawAtlasRegion(gamescreen_top_l2);
				}
			}
		}
		drawLCDInfoText(38,55,1);

		// BATTERIEN
		batch.draw(batteryLeft,-((1-Math.min((tubeTime*tubeTime)*1,1))*256),0);
		// The batteries slide in from the sides over the first second with an offset of
		// (1-min(tubeTime²,1))*256, which is 192 px at tubeTime 0.5.
		batch.draw(batteryRight,batteryRight.originalWidth-batteryRight.packedWidth+800-(Math.min((tubeTime*tubeTime)*1,1))*256,0);

		//MONSTER
		TextureAtlas.AtlasRegion ar;
		// Each monster image follows its side's MonsterState; any state other than idle or suck
		// shows the failed image.
		if (state.monsterLeft==GameState.MonsterState.msIDLE) {
			ar=monsterIdle;
		} else if (state.monsterLeft==GameState.MonsterState.msSUCK) {
			ar=monsterSuck;
		} else {
			ar=monsterFail;
		}
		// The monsters use tubeTime²*2, so they arrive earlier, at tubeTime of about 0.71. The
		// right monster is mirrored by drawing with a negative width.
		batch.draw(ar,-((1-Math.min((tubeTime*tubeTime)*2,1))*256),0);

		if (state.monsterRight==GameState.MonsterState.msIDLE) {
			ar=monsterIdle;
		} else if (state.monsterRight==GameState.MonsterState.msSUCK) {
			ar=monsterSuck;
		} else {
			ar=monsterFail;
		}
		// mirrored via negative width
		batch.draw(ar,800+(1-Math.min((tubeTime*tubeTime)*2,1))*256,0,-ar.packedWidth,ar.packedHeight);

		//MAGNETFELD ANFANG
		if (state.magnetAlpha>0) {
			// Eased fade 1-(1-a)^2 of magnetAlpha. The middle field flickers between 90 and 100 %
			// of it, is further scaled by min(8*tubeTime,1), and gets a random rotation each
			// frame.
			float g=1f-state.magnetAlpha;
			g=(1f-(g*g));	// alpha fade in
			float cv=(0.9f+(randomGen.nextFloat()*0.1f))*g;
			float cv2=Math.min(tubeTime*8f,1);
			batch.setColor(1,1,1,cv2*cv);
			batch.draw(magnetFieldMiddle,
				272,
				62,
				128.5f,
				129,
				256,256,
				1,1,(randomGen.nextFloat()*1740f)%360f,
				true
				);

			//RINGE ANFANG
			batch.setColor(1,1,1,g);
			// Four charge symbols orbit (385.5,177.5) at radius 96, each with its own speed in
			// degrees per second and a phase offset. The two minus symbols turn the opposite way
			// to the two plus symbols.
			double a;
			a=time64*173.0;
			a=-Math.toRadians(a);
			batch.draw(magnetMinus,385.5f+(float)(Math.cos(a)*96.0),177.5f+(float)(Math.sin(a)*96.0));
			a=-Math.toRadians(time64*139.0+239);
			batch.draw(magnetMinus,385.5f+(float)(Math.cos(a)*96.0),177.5f+(float)(Math.sin(a)*96.0));
			a=Math.toRadians(time64*179.0+79);
			batch.draw(magnetPlus,385.5f+(float)(Math.cos(a)*96.0),177.5f+(float)(Math.sin(a)*96.0));
			a=Math.toRadians(time64*137.0+151);
			batch.draw(magnetPlus,385.5f+(float)(Math.cos(a)*96.0),177.5f+(float)(Math.sin(a)*96.0));
			// Balken
			batch.draw(magnetBarEmpty,355,80);
			// The bar width shrinks with magnetTime: 76 px at 0, 38 at 0.5 and 0 at 1. The source
			// rectangle starts 7 px into the full-bar row of the elements region.
			float fw=0+76*(1-state.magnetTime);
			int iw=(int)fw;
			batch.draw(magnetBarFull.getTexture(),362,100,fw,12,
					magnetElements.getRegionX()+7,
					magnetElements.getRegionY()+64,
					iw,
					12,
					false,false);

			// Each side's magnet fades with its own alpha. The right one is flipped horizontally
			// and placed from the right edge, and both emit the shared reverse particles mirrored
			// to their side.
			g=1f-state.magnetLeftAlpha;
			g=(1f-(g*g));
			if (g>0) {
				batch.setColor(1,1,1,g);
				batch.draw(magnetRegion.getTexture(),magnetRegion.offsetX,magnetRegion.originalHeight-magnetRegion.packedHeight-magnetRegion.offsetY,
						magnetRegion.getRegionWidth(),magnetRegion.getRegionHeight(),
						magnetRegion.getRegionX(),magnetRegion.getRegionY(),
						magnetRegion.getRegionWidth(),magnetRegion.getRegionHeight(),
						false,false
						);
				renderReverseParticles(timeDelta,state.magnetLeftAlpha,0,1);
			}
			g=1f-state.magnetRightAlpha;
			g=(1f-(g*g));
			if (g>0) {
				batch.setColor(1,1,1,g);
				batch.draw(magnetRegion.getTexture(),800-(magnetRegion.getRegionWidth()+magnetRegion.offsetX),
						magnetRegion.originalHeight-magnetRegion.packedHeight-magnetRegion.offsetY,
						magnetRegion.getRegionWidth(),magnetRegion.getRegionHeight(),
						magnetRegion.getRegionX(),magnetRegion.getRegionY(),
						magnetRegion.getRegionWidth(),magnetRegion.getRegionHeight(),
						true,false
						);
				renderReverseParticles(timeDelta,state.magnetRightAlpha,800,-1);
			}
			batch.setColor(1,1,1,1);
		}

		// Gives GameState the leftover step fraction from the previous frame's logic loop before
		// the ball fields rx, ry and rr are read for drawing.
		state.finalizeState((float)alpha);

		//BALLS
		batch.setColor(1,1,1,0.75f*Math.max((tubeTime*tubeTime-0.75f)*4,0));
		if (state.wantLeft>=0){
			batch.draw(balls[state.wantLeft],
					0+100f,
					480-(32+149f),
					48,
					48
			);
		}
		if (state.wantRight>=0){
			batch.draw(balls[state.wantRight],
					645f,
					480-(32+149f),
					48,
					48
			);
		}
		batch.setColor(1,1,1,1);

		int j; ElementBall ball;
		for(j=0;j<2;j++) {	// two passes: level 0 balls first, then level 1
			for(int i=0;i<state.balls.length;i++) {
				ball=state.balls[i];
				if (ball.used) {
					if (ball.level == j) {
						// The scale fits the larger half-dimension to the ball radius, so a 64x48
						// region with radius 16 gets scale 0.5. rr is in radians.
						int w=balls[ball.which].getRegionWidth();
						int h=balls[ball.which].getRegionHeight();
						float hw=w*0.5f;
						float hh=h*0.5f;
						float f=(hw>hh)?hw:hh;
						float scale=ball.radius/f;
						batch.draw(balls[ball.which],ball.rx-hw,ball.ry-hh,hw,hh,w,h,scale,scale,(float)Math.toDegrees(ball.rr));
					}
				}
			}
		}

		// The tube and flashers share the tubeY intro offset; the sign of blinkSide picks which
		// flasher blinks, and the other one shows its off image.
		batch.draw(glassTube,glassTube.offsetX,480-(glassTube.offsetY+glassTube.getRegionHeight())+tubeY);
		if (state.blinkSide<0) {
			if (blinkTime<0.5f) {
				batch.draw(flashLeftOn,flashLeftOn.offsetX,480-(flashLeftOn.offsetY+flashLeftOn.getRegionHeight())+tubeY);
			} else batch.draw(flashLeftOff,flashLeftOff.offsetX,480-(flashLeftOff.offsetY+flashLeftOff.getRegionHeight())+tubeY);
		} else batch.draw(flashLeftOff,flashLeftOff.offsetX,480-(flashLeftOff.offsetY+flashLeftOff.getRegionHeight())+tubeY);
		if (state.blinkSide>0) {
			if (blinkTime<0.5f) {
				batch.draw(flashRightOn,flashRightOn.offsetX,480-(flashRightOn.offsetY+flashRightOn.getRegionHeight())+tubeY);
			} else batch.draw(flashRightOff,flashRightOff.offsetX,480-(flashRightOff.offsetY+flashRightOff.getRegionHeight())+tubeY);
		} else batch.draw(flashRightOff,flashRightOff.offsetX,480-(flashRightOff.offsetY+flashRightOff.getRegionHeight())+tubeY);

		//INFO SCREEN
		if (tubeTime >= 0) {

			// A timed LCD notice overrides the state display until lcdRegionTime runs out; a newer
			// notice replaces both the region and its time.
			if (lcdRegion != null && lcdRegionTime > 0) {
				batch.draw(lcdRegion, 555, 363);
				lcdRegionTime -= timeDelta;
			} else {
				switch (state.state) {
					case gsSTART:
					case gsINIT: {
						// During start and init, lcd3 is revealed with a height of
						// lcdBatteryFull's height times stateTime², taken from the top of the
						// region.
						int ih = (int) (lcdBatteryFull.getRegionHeight()
								* (state.stateTime * state.stateTime)
						);
						batch.draw(lcd3.getTexture(), 555, 480 - (ih + 51 + 1), lcd3.getRegionWidth(),
								ih,
								lcd3.getRegionX(), lcd3.getRegionY(), lcd3.getRegionWidth(), ih, false,
								false
						);
						break;
					}
					case gsCOUNTDOWN:
						// The countdown digit comes from the whole seconds of stateTime: 0 shows
						// 3, 1 shows 2, 2 shows 1, and 3 or more shows GO.
						switch ((int) (state.stateTime)) {
							case 0:
								batch.draw(lcd3, 555, 363);
								break;
							case 1:
								batch.draw(lcd2, 555, 363);
								break;
							case 2:
								batch.draw(lcd1, 555, 363);
								break;
							default:
								batch.draw(lcdGo, 555, 363);
								break;
						}
						break;
					case gsFIVEBALLFALL:
					case gsFIVEBALLPOP:
						batch.draw(lcdFrozen, 555, 363);
						break;
					case gsBALLDROP:
					case gsBALLFAIL:
						batch.draw(lcdFail, 555, 363);
						break;
					default: {
						if (state.fiveBallCount > 0) {
							batch.draw(lcdFrozen, 555, 363);
						} else {
							batch.draw(lcdBatteryLow, 555, 363);
							// The battery fill width is 63+137*(1-levelPosition): 200 px at
							// position 0, about 131 at 0.5 and 63 at 1, drawn over the empty
							// battery.
							int iw = (int) (63.0f + (137.0f) * (1.0f - state.levelPosition));
							batch.draw(lcdBatteryFull.getTexture(), 555, 363,
									iw,
									lcdBatteryFull.getRegionHeight(), lcdBatteryFull.getRegionX(),
									lcdBatteryFull.getRegionY(),
									iw,
									lcdBatteryFull.getRegionHeight(),
									false, false
							);
						}
					}
				}
			}
		}

		// Repaints without blending a 256x16 strip from the bottom of the current background at x
		// 256..512, covering whatever was drawn there before; the bubble effect is then drawn on
		// top.
		batch.disableBlending();
		batch.draw(background.getTexture(),
				256,
				0,
				256,
				16,
				background.getRegionX()+256,
				background.getRegionY()+background.getRegionHeight()-16,
				256,16,
				false,false
		);
		batch.enableBlending();
		effect.draw(batch,delta);

		// A tap on little_bug counts when its squared distance from the sprite centre is at most
		// 500 (about 22 px), outside level-done, game-over and init. The touch is consumed, and
		// 100 points and one bust are added.
		if(state.bugActive) {	//  little_bug
			if ((state.state!=GameState.State.gsLEVELDONE)&&
				(state.state!=GameState.State.gsGAMEOVER)&&
				(state.state!=GameState.State.gsINIT)
			) {
				if (touched) {
					float dx,dy;
					dx=state.bugX+little_bug.getRegionWidth()*0.5f-touchX;
					dy=state.bugY+little_bug.getRegionHeight()*0.5f-(480-touchY);
					if (Math.abs(dx*dx+dy*dy)<=500f) {
						state.bugBusted=true;
						state.bugActive=false;
						touched=false;
						lastTouched=true;
						state.levelScore+=100;
						state.bugBustedCount++;
						// On the 25th bust the busted flag is cleared, so no busted notice
						// appears, and achievement 6 is awarded.
						if (state.bugBustedCount==25) {
							state.bugBusted=false;
							state.addArchievement(6);
						}
					}
				}
			}
		}

		// extras hanging on the magnet band, one per side
		for(int band=0;band<2;band++) {
			// A band is shown while bandRealFactors is above 0. bandWhich picks the extra image,
			// and unknown values keep extra_good_5secs. oy lowers the magnet with the factor:
			// factor 0 puts it at -(packedHeight+128) and factor 1 at -64, in top-down pixels.
			float factor=state.bandRealFactors[band];
			if (factor>0) {
				TextureAtlas.AtlasRegion extra=extra_good_5secs;
				switch(state.bandWhich[band]) {
					case 0: extra=extra_good_5balls; break;
					case 1: extra=extra_good_5secs; break;
					case 2: extra=extra_bad_5balls; break;
					case 3: extra=extra_bad_5secs; break;
				}
				float destX=-128,destY=-32;
				if (band!=0) {	// right
					// On the right band the fly-out target is mirrored to the right edge and
					// shifted by the magnet width.
					destX=800+(destX-magnet.getRegionWidth());
				}
				float ox=(band>0)?800-magnet_an_schnur.originalWidth:0;
				float oy=-(magnet_an_schnur.packedHeight+64)*(1-factor)-64;
				// States 4 and 6 draw the detached magnet holding the extra. State 5 flies the
				// magnet, extra and flash toward (destX,destY) while shrinking them. Any other
				// state draws the magnet on its string and accepts a tap.
				switch(state.bandStates[band]) {
					case 4:
					case 6:
						batch.draw(magnet,magnet.offsetX+ox,480-(magnet.offsetY+magnet.getRegionHeight()+oy));
						batch.draw(extra,extra.offsetX+ox+64,480-(magnet_an_schnur.packedHeight+oy-10+(extra.offsetY+extra.getRegionHeight())));
						if (blinkTime<0.5f) {
							batch.draw(extra_flash_on,extra_flash_on.offsetX+ox+64,480-(magnet_an_schnur.packedHeight+oy-5+(extra_flash_on.offsetY+extra_flash_on.getRegionHeight())));
						} else {
							batch.draw(extra_flash_off,extra_flash_off.offsetX+ox+64,480-(magnet_an_schnur.packedHeight+oy-5+(extra_flash_off.offsetY+extra_flash_off.getRegionHeight())));
						}
						break;
					case 5: {
					    // damper=1-bandTime² scales the sprites, and positions are interpolated
					    // toward the target; at bandTime 0.5, damper is 0.75, the position is
					    // halfway, and each sprite is shifted right and down by a quarter of its
					    // size.
					    float damper=1-state.bandTimes[band]*state.bandTimes[band];
					    tx=(1-state.bandTimes[band])*ox+state.bandTimes[band]*destX;
					    float ty=(1-state.bandTimes[band])*oy+state.bandTimes[band]*destY;
					    tx+=(1f-damper)*magnet.getRegionWidth();
					    ty+=(1f-damper)*magnet.getRegionHeight();
						batch.draw(magnet,magnet.offsetX+tx,480-(magnet.offsetY+magnet.getRegionHeight()+ty),magnet.getRegionWidth()*damper,magnet.getRegionHeight()*damper);

					    tx=(1-state.bandTimes[band])*ox+state.bandTimes[band]*destX;
					    ty=(1-state.bandTimes[band])*oy+(destY-128f)*state.bandTimes[band];
						tx+=(1f-damper)*extra.getRegionWidth();
						ty+=(1f-damper)*extra.getRegionHeight();
						batch.draw(extra,extra.offsetX+tx+64,480-(magnet_an_schnur.packedHeight+ty-10+(extra.offsetY+extra.getRegionHeight())),extra.getRegionWidth()*damper,extra.getRegionHeight()*damper);

					    tx=(1-state.bandTimes[band])*ox+state.bandTimes[band]*destX;
					    ty=(1-state.bandTimes[band])*oy+(destY-144f)*state.bandTimes[band];
						if (blinkTime<0.5f) {
							tx+=(1f-damper)*extra_flash_on.getRegionWidth();
							ty+=(1f-damper)*extra_flash_on.getRegionHeight();
							batch.draw(extra_flash_on,extra_flash_on.offsetX+tx+64		,480-(magnet_an_schnur.packedHeight+ty-5+(extra_flash_on.offsetY+extra_flash_on.getRegionHeight())),extra_flash_on.getRegionWidth()*damper,extra_flash_on.getRegionHeight()*damper);
						} else {
							tx+=(1f-damper)*extra_flash_off.getRegionWidth();
							ty+=(1f-damper)*extra_flash_off.getRegionHeight();
							batch.draw(extra_flash_off,extra_flash_off.offsetX+tx+64	,480-(magnet_an_schnur.packedHeight+ty-5+(extra_flash_off.offsetY+extra_flash_off.getRegionHeight())),extra_flash_off.getRegionWidth()*damper,extra_flash_off.getRegionHeight()*damper);
						}
					    break;
					}
					default:
						 // A tap on the string or on the hanging extra (top-down touchY) moves the
						 // band to state 6 with its timer reset and consumes the touch; both tests
						 // look at the same touch, so hitting both has the same effect.
						 if (touched) {
							 if (touchX>=magnet_an_schnur.offsetX+ox) if(touchX<=magnet_an_schnur.offsetX+ox+magnet_an_schnur.getRegionWidth()) if (touchY>=0) if (touchY<=(magnet_an_schnur.packedHeight+oy)) {
								 state.bandStates[band]=6;
								 state.bandTimes[band]=0;
								 touched=false;
								 lastTouched=true;
							 }
							 if (touchX>=extra.offsetX+ox+64) if(touchX<=extra.offsetX+ox+64+extra.getRegionWidth()) if (touchY>=magnet_an_schnur.packedHeight-10+oy) if (touchY<=(magnet_an_schnur.packedHeight-10+(extra.getRegionHeight()+oy+extra_flash_on.getRegionHeight()))) {
								 state.bandStates[band]=6;
								 state.bandTimes[band]=0;
								 touched=false;
								 lastTouched=true;
							 }
						 }
						batch.draw(magnet_an_schnur,magnet_an_schnur.offsetX+ox,480-(magnet_an_schnur.offsetY+magnet_an_schnur.getRegionHeight()+oy));
						batch.draw(extra,extra.offsetX+ox+64,480-(magnet_an_schnur.packedHeight+oy-10+(extra.offsetY+extra.getRegionHeight())));
						if (blinkTime<0.5f) {
							batch.draw(extra_flash_on,extra_flash_on.offsetX+ox+64,480-(magnet_an_schnur.packedHeight+oy-5+(extra_flash_on.offsetY+extra_flash_on.getRegionHeight())));
						} else {
							batch.draw(extra_flash_off,extra_flash_off.offsetX+ox+64,480-(magnet_an_schnur.packedHeight+oy-5+(extra_flash_off.offsetY+extra_flash_off.getRegionHeight())));
						}
						break;
				}
			}
		}

		// The sign of handShow picks which hint hand is shown; zero shows none.
		if(state.handShow<0) {
			batch.setColor(1,1,1,1);
			batch.draw(handLeft,handLeft.offsetX,480-(handLeft.offsetY+handLeft.getRegionHeight()));
		} else if(state.handShow>0) {
			batch.setColor(1,1,1,1);
			batch.draw(handRight,handRight.offsetX,480-(handRight.offsetY+handRight.getRegionHeight()));
		}

		// bugPX, bugPY and bugPA are the drawn position and angle; the rotation is about the
		// sprite centre.
		if (state.bugActive) {
			batch.draw(little_bug,
				  state.bugPX,
				  state.bugPY,
				  little_bug.getRegionWidth()*0.5f,
				  little_bug.getRegionHeight()*0.5f,
				  little_bug.getRegionWidth(),
				  little_bug.getRegionHeight(),
				  1,1,
				  state.bugPA
			);
		}

		//COMBO TEXT
		switch(state.comboState) {
			case 1:
				state.comboState=2;
				comboTime=0;
				break;
			case 2:
				if (comboTime<0) comboTime=0;
				comboTime+=1*timeDelta;
				if (comboTime>=2) {
					state.comboState=3;
					comboTime=2;
				}
				tx=comboTime-1;
				// The alpha is 1-(comboTime-1)^4: 0 at the start and end, and 1 at 1 s. A signed
				// square of comboTime-1 drives a half-circle path: comboTime 0 draws at (-24,240),
				// 1 at (0,0) and 2 at (24,240) as top-down shifts. Combo values other than 2..5
				// show combo_2.
				batch.setColor(1,1,1,Math.min(Math.max(1-(tx*tx*tx*tx),0),1));
				ar=combo_2;
				switch(state.combo) {
					case 2:
						ar=combo_2;
						break;
					case 3:
						ar=combo_3;
						break;
					case 4:
						ar=combo_4;
						break;
					case 5:
						ar=combo_5;
						break;
				}
				tx=(comboTime<1)?(tx*tx):(-tx*tx);
				tx=-tx;
				drawAtlasRegion(ar,(float)(24*Math.sin((1-0.5*tx)*Math.PI)),(float)(240*Math.cos((1-0.5*tx)*Math.PI))+240);
				batch.setColor(1,1,1,1);
				break;
		}

		//MESSAGE
		if (messageRegion!=null) if (messageTime>0) {
			// With progress p=1-messageTime/duration, the alpha is 1-(1-sin(pi*p))²: 0 at the
			// start and end, full at half time, and about 0.91 at p=0.25.
			tx=1-messageTime/messageDuration;
			fade=(float)Math.sin(tx*Math.PI);
			fade=(1f-fade);
			fade*=fade;	// power 2
			fade=1f-fade;
			batch.setColor(1,1,1,fade);
			drawAtlasRegion(messageRegion);
			batch.setColor(1,1,1,1);
			messageTime-=timeDelta;
		}

		// The info-ball banner uses the same curve at 75 % alpha.
		if (infoBallRegion!=null) if (infoBallTime>0) {
			tx=1-infoBallTime/infoBallDuration;
			fade=(float)Math.sin(tx*Math.PI);
			fade=(1f-fade);
			fade*=fade;	// power 2
			fade=1f-fade;
			batch.setColor(1,1,1,0.75f*fade);
			drawAtlasRegion(infoBallRegion);
			batch.setColor(1,1,1,1);
			infoBallTime-=timeDelta;
		}

		// DIALOG BOX ANFANG
		switch(state.state) {
			case gsGAMEOVER:
				// The dialogs fade in over 0.5 s with alpha 1-(1-min(2*stateTime,1))³; a stateTime
				// of 0.25 gives 0.875.
				fade=1-Math.min(Math.max(state.stateTime*2,0),1);
				fade*=fade*fade;	// power 3
				batch.setColor(1,1,1,Math.min(Math.max(1-fade,0),1));
				batch.draw(gameOverRegion, gameOverRegion.offsetX, 480 - (gameOverRegion.offsetY+gameOverRegion.getRegionHeight()));
				// The game-over dialog embeds the LCD panel at its own position, faded with the
				// dialog.
				this.drawLCDInfoText(56+233,10+55,Math.min(Math.max(1-fade,0),1));
				batch.setColor(1,1,1,1);
				break;
			case gsLEVELDONE: {
				if (sTOTALSCOREvalue!=state.totalScore) {
					sTOTALSCOREvalue=state.totalScore;
					this.sTOTALSCORE=String.valueOf(sTOTALSCOREvalue);
				}
				fade=1-Math.min(Math.max(state.stateTime*2,0),1);
				fade*=fade*fade;	// power 3
				batch.setColor(1,1,1,Math.min(Math.max(1-fade,0),1));
				batch.draw(levelDoneRegion, levelDoneRegion.offsetX, 480 - (levelDoneRegion.offsetY+levelDoneRegion.getRegionHeight()));
				// Uses sSCORE and sCOMBO as cached by drawLCDInfoText earlier in this frame.
				drawFont2Text(230,170,"LEVEL SCORE ");	drawFont2Text(410,170,sSCORE);
				drawFont2Text(230,202,"TOTAL SCORE ");	drawFont2Text(410,202,sTOTALSCORE);
				drawFont2Text(230,234,"COMBO ");	drawFont2Text(326,234,sCOMBO);

				batch.setColor(1,1,1,Math.min(Math.max(1-fade,0),1));

				// next level code: 3 bits per ball
				int levelCode=state.nextLevelCode;
				int levelCodeBalls=0;
				// The 3-bit groups are counted first, so the lowest group ends up rightmost. Code
				// 10 (groups 2, then 1) gives two balls: ball 2 at x 387 and ball 1 at x 351. Each
				// group addresses balls 0..7 only.
				for(int k=levelCode;k>0;k>>=3) levelCodeBalls+=1;
				int count=0;
				while(levelCode>0) {
					int which=levelCode&7;
					int w=36;
					int h=36;
					float x=(levelCodeBalls-count)*w+(495-180);
					float y2=480-(370+h);
					batch.draw(balls[which],x,y2,w,h);
					levelCode>>=3;
					count++;
				}
				batch.setColor(1,1,1,1);
				break;
			}
		}

		// MEDALS
		for(int b=0;b<12;b++) {
			// Medal phases: t below -4000 is idle; -4000..0 is a delayed start; 0..1 flies in from
			// the left while spinning and flipping; 1..2 wobbles at the centre; 2..3 mirrors the
			// fly-in to leave to the right; 3..5 is hidden. Past 5 the medal is reset to -4096.
			float t=medalTimes[b];
			if (t>=-4000) {
				if (t>=0) if (t<=5) {
					// This loop body runs once.
					for(int l=0;l<1;l++) {
						ar=medals[b];
						int w=ar.getRegionWidth();
						int h=ar.getRegionHeight();
						float f=t;
						batch.setColor(1,1,1,1);
						if (f<1) {
							// fly in from the left
							float f2=(1f*f+0.5f)*(float)Math.PI;
							float f3=(float)Math.sin(f2);
							float s=0.35f*f+0.65f;
							s=s*s+1f;
							s=(float)Math.cos(s*Math.PI)*1;
							float x2=(800-w)*0.5f+w*1.5f;
							float x=(1f-f3)*(0.5f*x2)-w*1.5f;
							batch.draw(ar,x,(480-h)*0.5f,w*0.5f,h*0.5f,w,h,-s,(float)Math.sin(f2)*s,(float)Math.sin(f2)*180);
						} else if (f<=3) {
							if (f>2) {
								// fly out to the right
								f=1.0f-(f-2.0f);
								float f2=(1f*f+0.5f)*(float)Math.PI;
								float f3=(float)Math.sin(f2);
								float s=0.35f*f+0.65f;
								s=s*s+1f;
								s=(float)Math.cos(s*Math.PI)*1;
								float x2=(800-w)*0.5f+w*1.5f;
								float x=(1f-f3)*(0.5f*x2)-w*1.5f;
								x=800-(w+x);
								f2=((1f-f)*1f+0.5f)*(float)Math.PI;
								batch.draw(ar,x,(480-h)*0.5f,w*0.5f,h*0.5f,w,h,-s,-(float)Math.sin(f2)*s,(float)Math.sin(f2)*180);
							} else {
								float s=1f;
								batch.draw(ar,(800-w)*0.5f,(480-h)*0.5f,w*0.5f,h*0.5f,w,h,s-(float)Math.sin(f*Math.PI)*0.25f,s-(float)Math.sin(f*Math.PI)*0.25f,-((float)Math.sin(f*Math.PI)*25));
							}
						}
					}
				}
				t+=delta;
				if (t>5) t=-4096;
				medalTimes[b]=t;
			}
		}
		batch.setColor(1,1,1,1);
		// The dialog is drawn while it slides in, while it is shown and while it slides out.
		if (showPausedTime>-1) {
			batch.draw(dialogPaused,144+showPausedX+dialogPaused.offsetX,480-(dialogPaused.offsetY+dialogPaused.getRegionHeight()));
		}
		batch.end();
		// tubeTime advances after drawing, so the first drawn frame uses 0.
		if (tubeTime<1.0f) {
			tubeTime+=delta;
			if (tubeTime>1.0f) tubeTime=1.0f;
		}

		// While paused, Enter, C or G resume and Del, M or B go to the menu. The accumulator and
		// alpha are zeroed, so no logic time piles up during the pause.
		if (showPaused) {
			if (Gdx.input.isKeyPressed(Keys.ENTER) || Gdx.input.isKeyPressed(Keys.C) || Gdx.input.isKeyPressed(Keys.G)) {
				showPaused=false;
			} else if (Gdx.input.isKeyPressed(Keys.DEL) || Gdx.input.isKeyPressed(Keys.M) || Gdx.input.isKeyPressed(Keys.B)) {
				backToMenu=true;
			}
			accumulator=0;
			alpha=0;
		} else {
			// left/right keys act as a touch on the matching side only in these states
			boolean keysAsTouch=false;
			// In these states the left and right keys become a touch at (20,450) or (780,450),
			// inside the side areas that the magnet states test, but only while levelTime ≤
			// levelDuration.
			switch(state.state) {
				case gsGAMEOVER:
					if (Gdx.input.isKeyPressed(Keys.ENTER) || Gdx.input.isKeyPressed(Keys.N) || Gdx.input.isKeyPressed(Keys.T)) {
						newGame=true;
					} else if (Gdx.input.isKeyPressed(Keys.DEL) || Gdx.input.isKeyPressed(Keys.M) || Gdx.input.isKeyPressed(Keys.B)) {
						backToMenu=true;
					}
					keysAsTouch=true;
					break;
				case gsLEVELDONE:
					if (Gdx.input.isKeyPressed(Keys.ENTER) || Gdx.input.isKeyPressed(Keys.N) || Gdx.input.isKeyPressed(Keys.T)) {
						newGame=true;
					}
					keysAsTouch=true;
					break;
				case gsBALLMAGNETFALLING:
				case gsBALLMAGNETWAIT:
					keysAsTouch=true;
					break;
				default:
					break;
			}
			if (keysAsTouch) if (state.levelTime<=state.levelDuration) {
				if (leftPressed) {
					touched=true;
					touchX=20;
					touchY=480-30;
					lastLeftPressed=true;
				} else if (rightPressed) {
					touched=true;
					touchX=800-20;
					touchY=480-30;
					lastRightPressed=true;
				}
			}

			// Game-over and level-done only arm dialogTouched. Those cases leave lastTouched
			// false, so touched stays true while the finger is held; the dialog branch therefore
			// runs on the first frame without a touch, using the last held position.
			if (touched) {
				switch (state.state) {
				  case gsGAMEOVER: dialogTouched=true; break;
				  case gsLEVELDONE: dialogTouched=true; break;
				  case gsBALLMAGNETFALLING:
				  case gsBALLMAGNETWAIT:
					// The side areas are x 0..120 or 680..800 with top-down y 220..480, beside the
					// tube. A hit while a ball is held starts a suck toward the touched side from
					// the ball's current position.
					if (touchY>=220) if (touchY<=480) {	// side areas next to the tube
						if ( ((touchX>=0)&&(touchX<=120)) || ((touchX>=680)&&(touchX<=800)) ){
							if(state.currentBall!=null){
								soundManager.stop(soundManager.sfx_magnetic_field_01);
								switch(randomGen.nextInt(3)) {
								  case 0:
										soundManager.play(soundManager.sfx_suck_ball_01);			    
									  break;
								  case 1:
										soundManager.play(soundManager.sfx_suck_ball_02);			    
									  break;
								  case 2:
										soundManager.play(soundManager.sfx_suck_ball_03);			    
									  break;
								}	
								state.state=GameState.State.gsBALLSUCK;
								state.stateTime=0;
								state.suckSideToLeft=(touchX<(800/2))?true:false;
								state.stateSX=state.currentBall.x;
								state.stateSY=state.currentBall.y;
							}
							lastTouched=true;
						}
					}
					break;
				  case gsBALLSUCK:
					// Touching the other side restarts the suck toward it from the ball's current
					// position; touching the same side only consumes the touch.
					if (touchY>=220) if (touchY<=480) {	// side areas next to the tube
						if ( ((touchX>=0)&&(touchX<=120)) || ((touchX>=680)&&(touchX<=800)) ){
							// only react when the other side is touched
							if( state.suckSideToLeft!= (touchX<(800/2)) ){
									switch(randomGen.nextInt(3)) {
									  case 0:
											soundManager.play(soundManager.sfx_suck_ball_01);			    
										  break;
									  case 1:
											soundManager.play(soundManager.sfx_suck_ball_02);			    
										  break;
									  case 2:
											soundManager.play(soundManager.sfx_suck_ball_03);			    
										  break;
									}	
								state.suckSideToLeft=(touchX<(800/2))?true:false;
								state.stateTime=0;
								state.stateSX=state.currentBall.x;
								state.stateSY=state.currentBall.y;
							}
							lastTouched=true;
						}
					}
					break;
				  case gsBALLFAIL:
					// A touch after a failed ball moves to game over when lives is negative, and
					// to the pop state otherwise.
					if (state.currentBall!=null) {
						state.state=state.lives<0?GameState.State.gsGAMEOVER:GameState.State.gsBALLPOP;
						state.stateTime=0;
					}
					lastTouched=true;
					break;
				  default: lastTouched=true; break;
				}
			} else if (dialogTouched) {
				dialogTouched=false;
				switch(state.state) {
					case gsGAMEOVER:
						// Game-over buttons in top-down coordinates: within x 404..593, y 143..217
						// retries the current level and y 246..<320 returns to the menu.
						if (touchX>=404) if (touchX<=593) {
							if ((touchY>=143)&&(touchY<=217)) {
								newGame=true;
								state.levelToLoad=state.levelNumber;	// try again
							} else if ((touchY>=246)&&(touchY<320)) {
								backToMenu=true;
							}
						}
						break;
					case gsLEVELDONE:
						// Any touch on the level-done dialog loads the next level.
						newGame=true;
						state.levelToLoad=state.levelNumber+1;	// next level
						break;
				}
			}

	        if(ready) {
				// The frame time, capped at 0.25 s, is added and spent in 1/60 s steps. For
				// example 0.04 s from an empty accumulator runs two steps and leaves about 0.0067
				// s, so alpha is about 0.4.
				accumulator += Math.min(timeDelta, 0.25); // note: max frame time to avoid spiral of death
				while (accumulator >= timeStep) {
					state.copyState();
					state.processLogic((float) (timeStep));
					// The flags below are drained after every step, so a flag raised in any step
					// of this frame is seen.
					if (state.archievmentCollected) {
					  state.archievmentCollected=false;
					  lcdRegion=lcdArchievmentCollected;
					  lcdRegionTime=1;
					}
					// Each achievement index, clamped to 0..11, starts its medal only if that
					// medal is idle; starts are staggered by 3/c seconds, so three at once begin
					// at 0, -1 and -2. Indices whose medal is busy are written back to the state's
					// list for a later step; otherwise the list is emptied.
					int c=state.whichArchievmentCollected.size();
					if (c>0) {
						whichArchievmentCollectedNext.clear();
						for(int i=0;i<c;i++) {
							j=state.whichArchievmentCollected.get(i);
							j=Math.min(Math.max(j,0),11);
							if (medalTimes[j]<(-4000-40)) {
						        medalTimes[j]=-((float)(i*3)/c);
							} else {
								whichArchievmentCollectedNext.add(j);
							}
						}
						if (whichArchievmentCollectedNext.size()>0) {
							state.whichArchievmentCollected.assign(whichArchievmentCollectedNext);
							whichArchievmentCollectedNext.clear();
						} else {
							state.whichArchievmentCollected.clear();
						}
					}
					if (state.bugBusted) {
						state.bugBusted=false;
						lcdRegion=lcdBugBusted;
						lcdRegionTime=1;
					}
					if (state.extraComes) {
						state.extraComes=false;
						lcdRegion=lcdExtraComes;
						lcdRegionTime=1;
					}
					// extraCollected codes 0..3 map to LCD notices, and the value is reset to -1
					// after use.
					if (state.extraCollected>=0) {
						switch(state.extraCollected) {
							case 0: lcdRegion=lcdMinus5Balls; lcdRegionTime=1; break;
							case 1: lcdRegion=lcdPlus5Secs; lcdRegionTime=1; break;
							case 2: lcdRegion=lcd5extraballs; lcdRegionTime=1; break;
							case 3: lcdRegion=lcdMinus5Secs; lcdRegionTime=1; break;
						}
						state.extraCollected=-1;
					}
					// Only 10, 25 and 50 show a 3 s banner; any other positive value is cleared
					// without display.
					if (state.infoBallLeft>0) {
						switch(state.infoBallLeft) {
							case 10: infoBallRegion=infoBalls10Left; infoBallDuration=3; infoBallTime=infoBallDuration; break;
							case 25: infoBallRegion=infoBalls25Left; infoBallDuration=3; infoBallTime=infoBallDuration; break;
							case 50: infoBallRegion=infoBalls50Left; infoBallDuration=3; infoBallTime=infoBallDuration; break;
						}
						state.infoBallLeft=-1;
					}
					// A collected bonus shows the bonus LCD notice plus a one-second message;
					// bonusGame picks which message.
					if (state.bonusCollected) {
					  state.bonusCollected=false;
					  lcdRegion=lcdBonus;
					  lcdRegionTime=1;
					  if(state.bonusGame){
						  messageRegion=messageBonusGame;
						  messageDuration=1;
					  }else{
						  messageRegion=messageBonus;
						  messageDuration=1;
					  }
					  messageTime=messageDuration;
					}

					if (tubeTime >= 1.0f) {
						// The physics world is stepped only after the tube intro ends.
						state.world.step((float) timeStep, 10, 10); // timestep, velocity iterations, position iterations
					}
					accumulator -= timeStep;
				}
				// This fraction is passed to finalizeState on the next frame.
				alpha=accumulator/timeStep;
			}
		}
		// Wrapping at 2^30-1 seconds keeps the angle arguments bounded.
		time64+=delta;if(time64>1073741823) time64=0;
		// Android only: soundMagnetField 1 starts the magnetic field sound and advances to 2; 3
		// stops it and returns to 0; other values are left alone.
		if (state.target==Constants.targetANDROID) {
			switch (state.soundMagnetField) {
			  case 1:
					if(!soundManager.msfx_magnetic_field_01.isPlaying()) soundManager.msfx_magnetic_field_01.play();
					state.soundMagnetField=2;
			  	  break;
			  case 3:
					if(soundManager.msfx_magnetic_field_01.isPlaying()) soundManager.msfx_magnetic_field_01.stop();
					state.soundMagnetField=0;
			  	  break;
			}
		}

		// Leaving starts the slide-out, and the screen is switched only once stateValue has
		// reached 0. Until then each frame returns here while the logic keeps running.
		if (backToMenu) {
			stateValueDir=-1;
			if (stateValue<=0) game.setScreen(new StartScreen(game));
			return;
		} else if (newGame) {
			stateValueDir=-1;
			if (stateValue<=0) game.setScreen(new GameLoadingScreen(game));
			return;
		}
		return;
	}

	Gdx2DPixmap createPixmap(int width, int height, int format){
		return Gdx2DPixmap.newPixmap(width, height, format);
	}

	/**
	 * Creates an RGB565 texture of the pixmap's size, then replaces its storage by uploading the
	 * pixmap's pixels in the pixmap's own format; the texture is left bound.
	 */
	Texture textureFromPixmap(Gdx2DPixmap pixmap){
		Texture texture=new Texture(pixmap.getWidth(),pixmap.getHeight(),Pixmap.Format.RGB565);
		texture.bind();
		Gdx.gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, pixmap.getGLInternalFormat(), pixmap.getWidth(), pixmap.getHeight(), 0, pixmap.getGLFormat(), pixmap.getGLType(),pixmap.getPixels());
		return texture;
	}

	/**
	 * Clears rgba8888, draws the outline of every fixture of the physics world in white, and
	 * uploads the result into the overlay texture. World units become pixels times 10 with y
	 * flipped from 480, then are halved and shifted down by 240; a point at (40,24) maps to
	 * (400,240) and ends at (200,360). Requires rgba8888 and overlay to exist.
	 */
	void updateDebug(){
		rgba8888.clear(0);
		Array<Body> bodies=new Array<Body>();
		state.world.getBodies(bodies);
		Iterator<Body> bodyIterator=bodies.iterator();
		while(bodyIterator.hasNext()){
			Body body=bodyIterator.next();
			Array<Fixture> fixtureList=body.getFixtureList();
			Iterator<Fixture> fixtureIterator=fixtureList.iterator();
			Vector2 xy=new Vector2();
			while(fixtureIterator.hasNext()){
				Fixture fixture=fixtureIterator.next();
				Shape shape=fixture.getShape();
				if(shape instanceof CircleShape){
					int x,y,r;
					CircleShape circle = (CircleShape)shape;
					xy.set(circle.getPosition());
					body.getTransform().mul(xy);
					x=(int)(xy.x*10);
					y=480-(int)(xy.y*10);
					r=(int)(circle.getRadius()*10);
					rgba8888.drawCircle(x/2, y/2+240, r/2, 0xFFFFFFFF);
				}else if (shape instanceof PolygonShape) {
					PolygonShape poly = (PolygonShape) shape;
					int lx,ly,x,y,j=poly.getVertexCount();
					for (int i=0;i<j;i++){
						poly.getVertex(i, xy);
						body.getTransform().mul(xy);
						lx=(int)(xy.x*10);
						ly=480-(int)(xy.y*10);

						// Each edge joins vertex i to vertex i+1, wrapping to 0, so the polygon is
						// closed.
						poly.getVertex((i+1)%j, xy);
						body.getTransform().mul(xy);
						x=(int)(xy.x*10);
						y=480-(int)(xy.y*10);

						lx=lx/2; ly=ly/2+240;x=x/2;y=y/2+240;
						rgba8888.drawLine(lx, ly,x,y, 0xFFFFFFFF);
					}
				}
			}
		}
		overlay.getTexture().bind();
		Gdx.gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, rgba8888.getGLInternalFormat(), rgba8888.getWidth(), rgba8888.getHeight(), 0, rgba8888.getGLFormat(), rgba8888.getGLType(),rgba8888.getPixels());
	}

	@Override
	public void pause() { showPaused=true; if (showPausedTime<0) showPausedTime=0; }

	@Override
	public void resume() { }

	/**
	 * Loads the game sound set, resolves every atlas region by name, builds the glyph tables, sets
	 * up the bubble effect and the batch, and then stops all sounds. It also resets every medal to
	 * idle.
	 */
	@Override
	public void show() {
        soundManager.load(SoundManager.ssGAME);
		background=state.findAtlasRegion("gameplay_back");
		dialogPaused=state.findAtlasRegion("gamescreen_paused");
		glassTube=state.findAtlasRegion("gamescreen_glasstube");
		batteryLeft=state.findAtlasRegion("gamescreen_battery_left");
		batteryRight=state.findAtlasRegion("gamescreen_battery_right");
		monsterIdle =state.findAtlasRegion("gameplay_monsters_waiting");
		monsterSuck =state.findAtlasRegion("gameplay_monsters_sucking");
		monsterFail =state.findAtlasRegion("gameplay_monsters_failed");
		magnetRegion=state.findAtlasRegion("gamescreen_magnet");
		gameOverRegion=state.findAtlasRegion("gamescreen_gameover");
		levelDoneRegion=state.findAtlasRegion("level_done_abrechnung");
		gamescreen_top_b=state.findAtlasRegion("gamescreen_top_b");
		gamescreen_top_o=state.findAtlasRegion("gamescreen_top_o");
		gamescreen_top_n=state.findAtlasRegion("gamescreen_top_n");
		gamescreen_top_u=state.findAtlasRegion("gamescreen_top_u");
		gamescreen_top_s=state.findAtlasRegion("gamescreen_top_s");
		gamescreen_top_l0=state.findAtlasRegion("gamescreen_top_l_one");
		gamescreen_top_l1=state.findAtlasRegion("gamescreen_top_l_two");
		gamescreen_top_l2=state.findAtlasRegion("gamescreen_top_l_three");
		combo_2=state.findAtlasRegion("combo_zwei");
		combo_3=state.findAtlasRegion("combo_drei");
		combo_4=state.findAtlasRegion("combo_vier");
		combo_5=state.findAtlasRegion("combo_fuenf");
		magnetElements=state.findAtlasRegion("gamescreen_magnet_elements");
		// The elements region is a small sheet: two 32x32 symbols in its first row, the empty bar
		// in the second 32 px row and the full bar in the third.
		magnetMinus=new TextureRegion(magnetElements,0,0,32,32);
		magnetPlus=new TextureRegion(magnetElements,32,0,32,32);
		magnetBarEmpty=new TextureRegion(magnetElements,0,32,magnetElements.getRegionWidth(),32);
		magnetBarFull=new TextureRegion(magnetElements,0,64,magnetElements.getRegionWidth(),32);
		int i,j;
		TextureAtlas.AtlasRegion ar;

		// The glyph tables are cleared and refilled each time show runs.
		for(i=0;i<LCDFontChars.length;i++) LCDFontChars[i]=null;

		ar=state.findAtlasRegion("lcd_font");
		//LCDFontChars
		for(i=0,j=LCDFontCharStr.length();i<j;i++) {
		  int c=LCDFontCharStr.codePointAt(i);
		  if ((c>=0)&&(c<LCDFontChars.length)) LCDFontChars[c]=new TextureRegion(ar,LCDFontXPosArray[i],0,LCDFontXWidthArray[i],ar.getRegionHeight());
		}

		for(i=0;i<Font1Chars.length;i++) Font1Chars[i]=null;

		ar=state.findAtlasRegion("fontone");
		//Font1Chars
		for(i=0,j=Font1CharStr.length();(i<j)&&(i<Font1XPosArray.length);i++) {
		  int c=Font1CharStr.codePointAt(i);
		  if ((c>=0)&&(c<Font1Chars.length)) Font1Chars[c]=new TextureRegion(ar,Font1XPosArray[i],0,Font1XWidthArray[i],ar.getRegionHeight());
		}
		for(i=0;i<Font2Chars.length;i++) Font2Chars[i]=null;

		ar=state.findAtlasRegion("fonttwo");
		//Font2Chars
		for(i=0,j=Font2CharStr.length();i<j;i++) {
		  int c=Font2CharStr.codePointAt(i);
		  if ((c>=0)&&(c<Font2Chars.length)) Font2Chars[c]=new TextureRegion(ar,Font2XPosArray[i],0,Font2XWidthArray[i],ar.getRegionHeight());
		}

		lcdGo=state.findAtlasRegion("a_lcd_go");
		lcd1=state.findAtlasRegion("a_lcd_one");
		lcd2=state.findAtlasRegion("a_lcd_two");
		lcd3=state.findAtlasRegion("a_lcd_three");
		lcdBatteryLow=state.findAtlasRegion("a_lcd_lowbatt");
		lcdBatteryFull=state.findAtlasRegion("a_lcd_fullbatt");
		lcdFail=state.findAtlasRegion("a_lcd_fail");
		lcdHurryUp=state.findAtlasRegion("a_lcd_hurryup");
		lcdBonus=state.findAtlasRegion("a_lcd_bonuscollected");
				lcd5extraballs=state.findAtlasRegion("a_lcd_5extraballs");
		lcdArchievmentCollected=state.findAtlasRegion("a_lcd_archievmentcollected");
		lcdBugBusted=state.findAtlasRegion("a_lcd_bugbusted");
		lcdEmpty=state.findAtlasRegion("a_lcd_empty");
		lcdExtraComes=state.findAtlasRegion("a_lcd_extracomes");
		lcdFrozen=state.findAtlasRegion("a_lcd_frozen");
		lcdMinus5Balls=state.findAtlasRegion("a_lcd_minus5balls");
		lcdMinus5Secs=state.findAtlasRegion("a_lcd_minus5secs");
		lcdPlus5Secs=state.findAtlasRegion("a_lcd_plus5secs");
					messageBonus=state.findAtlasRegion("ingame_message_bonusitem");
					messageHurryUp=state.findAtlasRegion("ingame_message_hurryup");
					messageNextStage=state.findAtlasRegion("ingame_message_nextstage");
					messageBonusGame=state.findAtlasRegion("ingame_message_bonusgame");
					infoBalls10Left=state.findAtlasRegion("info_zehn_balls_left");
					infoBalls25Left=state.findAtlasRegion("info_fuenfundzwanzig_balls_left");
					infoBalls50Left=state.findAtlasRegion("info_fuenfzig_balls_left");
	    handLeft=state.findAtlasRegion("ghosthand_erstelevels_eins");
	    handRight=state.findAtlasRegion("ghosthand_erstelevels_zwei");
		particle=state.findAtlasRegion("gamescreen_particle");
		magnetFieldMiddle=state.findAtlasRegion("gameplay_magnetfeld_mitte");
		flashLeftOff=state.findAtlasRegion("flasher_r_links_off");
		flashLeftOn=state.findAtlasRegion("flasher_r_links_on");
		flashRightOff=state.findAtlasRegion("flasher_r_rechts_off");
		flashRightOn=state.findAtlasRegion("flasher_r_rechts_on");
		little_bug=state.findAtlasRegion("little_bug");
				extra_flash_on=state.findAtlasRegion("extra_flash_on");
				extra_flash_off=state.findAtlasRegion("extra_flash_off");
					extra_bad=state.findAtlasRegion("extra_bad");
					extra_good=state.findAtlasRegion("extra_good");
					extra_bad_5balls=state.findAtlasRegion("extra_bad_5balls");
					extra_good_5balls=state.findAtlasRegion("extra_good_5balls");
					extra_bad_5secs=state.findAtlasRegion("extra_bad_5secs");
					extra_good_5secs=state.findAtlasRegion("extra_good_5secs");
		magnet_an_schnur=state.findAtlasRegion("magnet_an__schnur");
		magnet=state.findAtlasRegion("magnet");
		
		// Indices 0–7 are the coloured balls that the level code can address, and 8–12 are the
		// bonus letter balls.
		this.balls=new TextureRegion[13];
		balls[0]=state.findAtlasRegion("ball_a_red");
		balls[1]=state.findAtlasRegion("ball_b_green");
		balls[2]=state.findAtlasRegion("ball_c_blue");
		balls[3]=state.findAtlasRegion("ball_d_pink");
		balls[4]=state.findAtlasRegion("ball_e_tuerkis");
		balls[5]=state.findAtlasRegion("ball_f_grau");
		balls[6]=state.findAtlasRegion("ball_g_schwarz");
		balls[7]=state.findAtlasRegion("ball_h_toxic");
		balls[8]=state.findAtlasRegion("ball_aa_bonus_b");
		balls[9]=state.findAtlasRegion("ball_aa_bonus_o");
		balls[10]=state.findAtlasRegion("ball_aa_bonus_n");
		balls[11]=state.findAtlasRegion("ball_aa_bonus_u");
		balls[12]=state.findAtlasRegion("ball_aa_bonus_s");

		medals[0]=state.findAtlasRegion("med01t");
		medals[1]=state.findAtlasRegion("med02t");
		medals[2]=state.findAtlasRegion("med03t");
		medals[3]=state.findAtlasRegion("med04t");
		medals[4]=state.findAtlasRegion("med05t");
		medals[5]=state.findAtlasRegion("med06t");
		medals[6]=state.findAtlasRegion("med07t");
		medals[7]=state.findAtlasRegion("med08t");
		medals[8]=state.findAtlasRegion("med09t");
		medals[9]=state.findAtlasRegion("med10t");
		medals[10]=state.findAtlasRegion("med11t");
		medals[11]=state.findAtlasRegion("med12t");
		// -4096 marks a medal as idle, below the -4040 test in render.
		for(i=0;i<12;i++) medalTimes[i]=-4096;	// deactivate all
		// Only the last level background has a distinct image per side.
		backgrounds[0][0]=state.findAtlasRegion("bg0s");backgrounds[0][1]=state.findAtlasRegion("bg0s");
		backgrounds[1][0]=state.findAtlasRegion("bg1s");backgrounds[1][1]=state.findAtlasRegion("bg1s");
		backgrounds[2][0]=state.findAtlasRegion("bg2s");backgrounds[2][1]=state.findAtlasRegion("bg2s");
		backgrounds[3][0]=state.findAtlasRegion("bg3s");backgrounds[3][1]=state.findAtlasRegion("bg3s");
		backgrounds[4][0]=state.findAtlasRegion("bg4s");backgrounds[4][1]=state.findAtlasRegion("bg4s");
		backgrounds[5][0]=state.findAtlasRegion("bg5sa");backgrounds[5][1]=state.findAtlasRegion("bg5sb");
		
		//particles
		effect=new ParticleEffect();
		effect.load(Gdx.files.internal("data/gamescreen_blubber.dat"), state.textureAtlas[0]);
		// Bubbles rise from the bottom centre (400,0) of the canvas.
		effect.setPosition(400,0);
		// keep only the first emitter
		emitters=new Array<ParticleEmitter>(effect.getEmitters());
		effect.getEmitters().clear();
		effect.getEmitters().add(emitters.get(0));
		
		batch=new SpriteBatch();
		// The batch projects an 800x480 canvas whatever the window size; render scales touch input
		// to match.
		batch.getProjectionMatrix().setToOrtho2D(0,0,800,480);

		soundManager.stopAll();
	}

	@Override
	public void hide() {
	  soundManager.stopAll();
	  soundManager.dispose();
	  batch.dispose();
	}
}
