/*
 * Hosts the game as a libGDX Android activity: it configures the GL view, may show a splash video
 * before switching to the game view, and decides whether the full version is unlocked. Every way
 * out of the video (completion, error, click, touch, Back, a 100-second timeout, a playback setup
 * failure, or videoGL being set) leads to startGame, and an AtomicBoolean lets only the first of
 * these switch views. The unlock state comes from a separately installed license package checked
 * by signature, a remembered preference flag, the in-app billing purchase database and the billing
 * observer. Each of these sets fullVersion and posts mRunnableFullVersion, which waits until the
 * game reports ready before applying the value.
 */
package com.melnemex.games.thevoltbrothers;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.surfaceview.RatioResolutionStrategy;
import com.melnemex.games.thevoltbrothers.BillingConstants.PurchaseState;
import com.melnemex.games.thevoltbrothers.BillingConstants.ResponseCode;
import com.melnemex.games.thevoltbrothers.BillingService.RequestPurchase;
import com.melnemex.games.thevoltbrothers.BillingService.RestoreTransactions;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The activity is its own listener for the splash video's completion, error, click, touch and key
 * events, and it also handles the game's unlock callback.
 */
public class AndroidGame extends AndroidApplication implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener, View.OnTouchListener, View.OnKeyListener, OnUnlockListener {
	
	
	private static final boolean isAndroidMarketAvailable = true;
	private static final boolean isAmazonAppStoreAvailable = false;
	private static final boolean isAndroidPitAppCenterAvailable = false;
	
	private static final String TAG = "TheVoltBrothers";
	
	public static final String FULLVERSION = "fullVersion";

	private Context mContext;
	
	////////////////
	/* VideoPlayer*/

	private VideoView mVideoView;
	/**
	 * Holds the video view until the switch to the game, and is set to null once the game view
	 * replaces it.
	 */
	private RelativeLayout mVideoLayout;
	/**
	 * The libGDX GL view built in onCreate; it becomes the content view once the switch to the
	 * game completes.
	 */
	private View mGameView;
	/**
	 * True when the device matches the fixed board, brand and model list or runs API 11 or later.
	 * It makes playVideo go straight to the game, and it is passed to MainGame.
	 */
	private boolean videoGL = false;
	/**
	 * Set once the switch to the game has begun. startGame uses getAndSet so only the first caller
	 * switches views, and mRunnableFullVersion keeps waiting until it is set.
	 */
	private AtomicBoolean started;
	
	private MainGame TheGame;
	
	/**
	 * Created on the UI thread in onCreate, so every runnable posted here runs on the main thread.
	 */
	private Handler mHandler;	
	/**
	 * Fired by the 100-second timeout from playVideo. It removes any other pending copy of itself,
	 * stops playback if a video view remains, and hands over to startGame.
	 */
	private Runnable mRunnableSkipVideo = new Runnable()
	{
		@Override
		public void run(){
			try {
				mHandler.removeCallbacks(mRunnableSkipVideo);
			}catch(Exception e){
				// do nothing
			}
			if (mVideoView != null){
				try {
					mVideoView.stopPlayback();
				}catch(Exception e){
					// do nothing
				}
			}
			startGame();
		}
	};	
	/**
	 * Final step of the switch. It drops any pending timeout so that it cannot fire after the game
	 * is shown, makes the game view the full-screen centered content, and releases the video
	 * layout.
	 */
	private Runnable mRunnableStartGameCore = new Runnable()
	{
		@Override
		public void run(){
			try {
				mHandler.removeCallbacks(mRunnableSkipVideo);
			}catch(Exception e){
				// do nothing
			}
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				    LayoutParams.FILL_PARENT,
				    LayoutParams.FILL_PARENT);
			layoutParams.gravity = Gravity.CENTER;
			setContentView(mGameView,layoutParams);
			mVideoLayout = null;
		}
	};
	/**
	 * Posted 10 ms after the video view is removed, it moves onto the UI thread to run the final
	 * switch.
	 */
	private Runnable mRunnableStartGameCoreDelayed = new Runnable()
	{
		@Override
		public void run(){
			AndroidGame.this.runOnUiThread(mRunnableStartGameCore);
		}
	};
	/**
	 * Reached only on the video path, where mVideoLayout was set. Clearing mVideoView also stops
	 * onKeyDown from treating Back as a skip, and the final switch is scheduled 10 ms later.
	 */
	private Runnable mRunnableStartGameRemoveVideoView = new Runnable()
	{
		@Override
		public void run(){
			mHandler.removeCallbacks(mRunnableSkipVideo);
			mVideoLayout.removeView(mVideoView);
			mVideoView = null;
			mHandler.postDelayed(mRunnableStartGameCoreDelayed, 10L);
		}
	};	
	/**
	 * Until started is set and TheGame reports ready, this re-posts itself every 100 ms. Once
	 * ready, it clears all pending copies and calls unlock or lock only when paidFullVersion
	 * differs from fullVersion, so a repeated post with the same value changes nothing.
	 */
	private Runnable mRunnableFullVersion= new Runnable(){  		
		@Override 
		public void run(){
			if (started == null || !started.get() || TheGame == null || !TheGame.ready){
				mHandler.postDelayed(mRunnableFullVersion, 100L);				
			}else {
				mHandler.removeCallbacks(mRunnableFullVersion);
				if (!(TheGame.state.paidFullVersion == fullVersion)){
					if (fullVersion){
						TheGame.state.unlockFullVersion();
					}else{
						TheGame.state.lockFullVersion();
					}
				}
			}
		}		
		};
	
	//////////////////
	/* for Billing */
	private BillingService mBillingService;
	private BillingPurchaseDatabase mPurchaseDatabase;
	private GamePurchaseObserver mPurchaseObserver;
	private AndroidApplicationConfiguration configuration;
	/**
	 * Read by mRunnableFullVersion; it stays false until the license check, the purchase database
	 * or the billing observer sets it.
	 */
	private boolean fullVersion = false;
	/**
	 * Names the SharedPreferences file used by the per-user helpers below; only setCurrentUser
	 * assigns it.
	 */
	private String currentUser;
	
	/* DB Settings */
    private static final String DB_INITIALIZED = "db_initialized";
    /**
     * Preference key remembering that the license package unlocked the game on an earlier run, so
     * a later run without a match can lock it again.
     */
    private static final String UNLOCK_APK = "unlock_apk";
    
    public Map<String, String> requestIds;
    
	/**
	 * Order matters here. The title feature and window flags are set before any content view,
	 * mHandler exists before the video path can post to it, and the game view is built before
	 * either branch picks what to show. A saved instance state means the activity is being
	 * recreated, so the video is skipped.
	 */
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		/*
		 * Keeps track of the request ids and their keys
		 */
		requestIds = new HashMap<String, String>();
		// Flag to indicate thet the the main-view has been started
		started = new AtomicBoolean(false);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mHandler = new Handler();
		configuration = new AndroidApplicationConfiguration();
		configuration.useWakelock = true;
		configuration.useAccelerometer = false;
		configuration.useCompass = false;
		configuration.touchSleepTime = 0;
		// Keeps the 800x480 aspect ratio (5:3, about 1.67) when fitting the GL surface to the
		// screen.
		configuration.resolutionStrategy = new RatioResolutionStrategy(800, 480);
		// Matches the CPU description and build properties against a fixed list of boards, brands
		// and models; any match sets videoGL.
		videoGL = ReadCPUinfo().toLowerCase().contains("ventana") || 
				  android.os.Build.BOARD.contains("ventana") || 
				  android.os.Build.BOARD.contains("picasso") ||
				  (android.os.Build.BRAND.equalsIgnoreCase("asus") && 
					(android.os.Build.DEVICE.contains("TF101") || 
					android.os.Build.DEVICE.contains("SL101") || 
					android.os.Build.DEVICE.equals("EeePad"))) ||
					(android.os.Build.BRAND.equalsIgnoreCase("acer") && (
					android.os.Build.MODEL.contains("A500") || 
					android.os.Build.MODEL.contains("A501") || 
					android.os.Build.MODEL.contains("A100") || 
					android.os.Build.MODEL.contains("A101"))) ||
					(android.os.Build.BRAND.equalsIgnoreCase("acer") && (
					android.os.Build.MODEL.contains("MZ601") || 
					android.os.Build.MODEL.contains("MZ604") ||
					android.os.Build.MODEL.contains("MZ606") ||
					android.os.Build.MODEL.contains("Xoom"))) ||
					(android.os.Build.BRAND.equalsIgnoreCase("lge") && (
					android.os.Build.DEVICE.contains("p990") || 
					android.os.Build.MODEL.contains("LG-LU")));
		// Devices outside the list still get videoGL on API 11 or later, so the list only decides
		// the outcome on older releases.
		if (videoGL == false){
			videoGL = android.os.Build.VERSION.SDK_INT >= 11;
		}
		TheGame = new MainGame(Constants.targetANDROID, videoGL,-1,this,new AndroidActionResolver(this));
		mGameView = initializeForView(TheGame,configuration);
		//////////////////////////////////////
		// Handling of restore of saved instance state
		if(savedInstanceState != null){
			mVideoView = null; // indicate no video play
			// Marking started here turns any later startGame call into a no-op, since no video was
			// set up.
			started.set(true);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				    LayoutParams.FILL_PARENT,
				    LayoutParams.FILL_PARENT);
			layoutParams.gravity = Gravity.CENTER;
			setContentView(mGameView,layoutParams);			
		}else{
			// Pre-load the video-part also
			// First create a VideoView, and place it in the RelativeLayout
			mVideoView = new VideoView(this);
			mVideoView.setOnCompletionListener(this);
			mVideoView.setOnErrorListener(this);
			mVideoView.setOnClickListener(this);
			mVideoView.setOnTouchListener(this);
			mVideoView.setClickable(true);
			mVideoView.setOnKeyListener(this);	
			mVideoLayout = new RelativeLayout(this);
			mVideoLayout.addView(mVideoView, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));
			setContentView(mVideoLayout);
			// defer to finish before starting the play of the video...
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					playVideo();
				}
			});
		}
		// ///////////////////////////////////////////
		// IN-App Purchase-Services
		
		// mHandler, made above before the video could post to it, connects the standard UI thread
		// with the processing one

		// Setup Billing Service and Database
		mPurchaseObserver = new GamePurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		mPurchaseDatabase = new BillingPurchaseDatabase(this);
		BillingResponseHandler.register(mPurchaseObserver);		
		// The answer arrives later through onBillingSupported, which may then restore past
		// transactions.
		mBillingService.checkBillingSupported();
		
		// License checking
		boolean isValid = false;
		try
		{
			// Check signatures signed with the same keys. If 0 will be returned, apps are signed with the same keys.
			String license = "com.melnemex.license.games.thevoltbrothers.LicenseActivity";
			String licensePackage = "com.melnemex.license.games.thevoltbrothers";

			PackageManager pm = getPackageManager();
			// checkSignatures returns SIGNATURE_MATCH only when both packages are installed and
			// signed with the same certificates. Any other result, or an exception, leaves isValid
			// false.
			int res = pm.checkSignatures(getApplicationContext().getPackageName(), licensePackage);
			if(res == PackageManager.SIGNATURE_MATCH){
				// if yes disable the license
				isValid = true;
				// Disables the license package's activity component without killing its process.
				pm.setComponentEnabledSetting(new ComponentName(licensePackage,license),PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);
			}
		}
		catch(Exception e)
		{
			// ignore
		}
		// Activity-private preferences, the same file that restoreDatabase and the restore
		// callback use.
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (isValid){
			fullVersion = true;
			mHandler.post(mRunnableFullVersion);
	        SharedPreferences.Editor edit = prefs.edit();
	        edit.putBoolean(UNLOCK_APK, true);
	        edit.commit();
		}else{
			// With no match now but the flag set on an earlier run, the unlock is withdrawn and
			// the flag cleared. With neither, nothing is posted here and the purchase database
			// decides.
			boolean hasUnlockOption = prefs.getBoolean(UNLOCK_APK, false);
			if (hasUnlockOption){
				fullVersion = false;
				mHandler.post(mRunnableFullVersion);		
		        SharedPreferences.Editor edit = prefs.edit();
		        edit.putBoolean(UNLOCK_APK, false);
		        edit.commit();
			}
		}		
	}
	
	@Override
    protected void onDestroy() {
        // Releases the purchase database and the billing binding, and removes any pending
        // fullVersion poll.
        mPurchaseDatabase.close();
        mBillingService.unbind();
        mHandler.removeCallbacks(mRunnableFullVersion);        
        super.onDestroy();
    }
	
	// /////////////////////////////////////////////////////////
	/* Video-Player Implementation */
	
	private void startGame(){
        // Switch to the game view only once
        if (started.getAndSet(true) == false){
		    // A playing video is stopped first and its view removed 10 ms later. A video view that
		    // is not playing is removed at once. With no video view, as after a restore, the game
		    // view is set directly.
		    if (mVideoView != null){
		    	if (mVideoView.isPlaying()){
			    	mVideoView.stopPlayback();		    	
			    	mHandler.postDelayed(mRunnableStartGameRemoveVideoView, 10L);
		    	}else{
		    		runOnUiThread(mRunnableStartGameRemoveVideoView);
		    	}		    
		    }else{ // no video-play do directly...
		    	runOnUiThread(mRunnableStartGameCore);
		    }
        }
	}
	
	/**
	 * Returns true only on API 11 or later when the screen layout is at least extra-large. The
	 * method is looked up by reflection, and any failure is printed and yields false.
	 */
	private boolean isTabletDevice(){//needs API Version 11
		boolean device_large = false;
		if (android.os.Build.VERSION.SDK_INT >= 11){
			Configuration con = getResources().getConfiguration();
			try{
				Method mIsLayoutSizeAtLeast = con.getClass().getMethod("isLayoutSizeAtLeast", int.class);
				device_large = (Boolean) mIsLayoutSizeAtLeast.invoke(con, Configuration.SCREENLAYOUT_SIZE_XLARGE);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	  return device_large;
	}
	
	/**
	 * Runs cat on /proc/cpuinfo and collects its output in 1024-byte chunks, each also echoed to
	 * standard output. An IOException returns whatever was read so far, which is empty if nothing
	 * was read.
	 */
	private String ReadCPUinfo()
	{
		String result = "";
		ProcessBuilder cmd;
		try
		{
			String[] args =
			{ "/system/bin/cat", "/proc/cpuinfo" };
			cmd = new ProcessBuilder(args);

			java.lang.Process process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] re = new byte[1024];
			int read;
			try
			{
				while ((read = in.read(re)) != -1)
				{
					System.out.println(new String(re, 0, read));
					// Each chunk is decoded on its own with the default charset before being
					// appended.
					result = result + new String(re, 0, read);
				}
			}
			finally
			{
				// Closing the stream and destroying the process happen even when reading fails.
				in.close();
				process.destroy();
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * With videoGL set, no video plays at all. Otherwise the splash resource is addressed as an
	 * android.resource URI built from the package name and the raw resource id, and a 100000 ms
	 * (100 s) timeout is posted.
	 */
	private void playVideo(){
		if (videoGL){
			startGame();
		}else{
			try {
				// the low-resolution video from API 11 on, the full one below
				if (android.os.Build.VERSION.SDK_INT >= 11){
					mVideoView.setVideoURI(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.videosplash_low));
				}else{
					mVideoView.setVideoURI(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.videosplash));
				}
				mVideoView.start();
				mVideoView.requestFocus();
				// Skip the video after a timeout in case the playback stalls
				mHandler.postDelayed(mRunnableSkipVideo, 100000L);
			} catch (Exception e) {
				// Any failure while setting up playback stops whatever was started and goes
				// straight to the game.
				Log.e(TAG, "error: " + e.getMessage(), e);
				if (mVideoView != null) {
					try {
						mVideoView.stopPlayback();
					}catch(Exception ex){
						// Do nothing
					}
				}
				startGame();
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Skip also in case of finished playback
		startGame();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Skip also in case of erroneous playback if device is to weak
		startGame();
		// Returning true marks the error as handled, so the player does not also report
		// completion.
		return true;
	}

	@Override
	public void onClick(View v) {
		// skip video-play if clicking anywhere
		startGame();	
	}
	
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// skip video-play if clicking anywhere
		startGame();	
		// Returning true consumes every touch on the video view; the first touch already starts
		// the switch to the game.
		return true;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Returning false leaves key events on the video view unconsumed, so the default key
		// handling still applies.
		return false;
	}

	// Back-button skips the video-play, otherwise the default handling applies
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// mVideoView is non-null only until the video path finishes switching, so Back skips the
		// video then and gets the default handling otherwise.
		if (mVideoView != null && keyCode == KeyEvent.KEYCODE_BACK){
			startGame();
			consumed = true;
    	}else{
    		consumed = super.onKeyDown(keyCode, event);
    	}
    	return consumed;
    }
	
	
	
	/////////////////////////

	@Override
	protected void onStart() {
	        super.onStart();
	        // Registering on each start pairs with the unregister in onStop. The owned-items scan
	        // also repeats on every start.
	        BillingResponseHandler.register(mPurchaseObserver);
	        initializeOwnedItems();
	    }

	    @Override
	    protected void onResume() {
	        super.onResume();
	    }

	    @Override
	    protected void onStop() {
	        super.onStop();
	        BillingResponseHandler.unregister(mPurchaseObserver);
	    }


	    /**
	     * Shown when the billing call fails. Its only button opens the license package's store
	     * page and exits the game.
	     */
	    private void initialiseMarket() {
			new AlertDialog.Builder(this).setTitle(R.string.app_name)
	        .setNeutralButton(R.string.close,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					AndroidGame.this.runOnUiThread(new Runnable(){

						@Override
						public void run()
						{
							AndroidGame.this.startActivity(
						        new Intent(
						                Intent.ACTION_VIEW,
						                Uri.parse("market://details?id=com.melnemex.license.games.thevoltbrothers")
						        )
						    );
						    Gdx.app.exit();
						}
					    
					});
				}
	        })
			.setMessage(R.string.playstore_not_initialized)
			.show();
	        
	    }
	    
	    /**
	     * Runs on the UI thread. If in-app billing is supported and the purchase request is sent,
	     * the result arrives later through the observer. If not, the license package's store page
	     * opens and the game exits. A NullPointerException instead shows the initialiseMarket
	     * dialog and sets OK so the redirect is not done twice.
	     */
	    public void unlock(){
					
					this.runOnUiThread(new Runnable(){

						@Override
						public void run()
						{
							boolean OK = false;
							try {
								boolean supported = mBillingService.checkBillingSupported("inapp");
								boolean purchased = false;
								if (supported){
									purchased = mBillingService.requestPurchase("com.melnemex.games.thevoltbrothers.product.fullversion", "inapp", "");
								if (purchased)
									OK = true;
								}
								
							} catch(NullPointerException e){
								e.printStackTrace();
								initialiseMarket();
								OK = true;
							
							}
							if (OK == false){
									AndroidGame.this.startActivity(
										new Intent(
								                Intent.ACTION_VIEW,
								                Uri.parse("market://details?id=com.melnemex.license.games.thevoltbrothers"))
								        );
								    Gdx.app.exit();
							}
						}
					
					});
												
	    }

	@Override
	public void onUnlock()  {
		// The game's unlock request is forwarded to the billing flow.
		unlock();
	}
	
	
	/*
	 * 
	 * Check if the package is available in the device
	 * @return true if installed , false if not installed
	 * 
	 * */
	private boolean isAppInstalled(String uri) {
	    // Returns true only when getPackageInfo finds the package and it reports a package name;
	    // an unknown name yields false.
	    PackageManager pm = this.getPackageManager();
	    boolean installed = false;
	    try {
	    	// The package counts as installed when it is found with a package name.
	    	final int flags = PackageManager.GET_ACTIVITIES;
	        PackageInfo pi =  pm.getPackageInfo(uri,flags);
	        if(pi!=null && pi.packageName!=null){
	            installed = true;
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	        installed = false;
	    }
	    return installed;
	}
	
	
	/////////////////
	// In-app billing
	
	    
	    private void restoreDatabase() {
	        // Restores past transactions only until a successful restore is recorded under
	        // DB_INITIALIZED, which onRestoreTransactionsResponse writes.
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
	        if (!initialized) {
	            mBillingService.restoreTransactions();
	        }
	    }

	    public void amazonUpdate() {
	    }
	    
	    /**
	     * Runs off the UI thread and only ever sets fullVersion to true, when the full-version
	     * product id appears in the _id column; it then posts the poll to mHandler to apply it.
	     * getColumnIndexOrThrow throws if _id is missing, and the cursor is closed in either case.
	     */
	    private void doInitializeOwnedItems() {
	        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
	        if (cursor == null) {
	            // Nothing owned yet
	            return;
	        }

	        try {
	            final int productIdCol = cursor
	                    .getColumnIndexOrThrow("_id");
	            while (cursor.moveToNext()) {
	                String productId = cursor.getString(productIdCol);
	                if ("com.melnemex.games.thevoltbrothers.product.fullversion".equals(productId)) {
	                	this.fullVersion = true;
	                		mHandler.post(mRunnableFullVersion);
	                }
	            }
	        } finally {
	            cursor.close();
	        }
	    }

	    /*
	     * Reads the owned items in the background
	     */
	    private void initializeOwnedItems() {
	        // A separate thread keeps the database query off the UI thread; one is started on
	        // every onStart.
	        new Thread(new Runnable() {
	            @Override
	            public void run() {
	                doInitializeOwnedItems();
	            }
	        }).start();
	    }


	    /**
	     * A {@link BillingPurchaseObserver} is used to get callbacks when Android Market
	     * sends messages to this application so that we can update the UI.
	     */
	    private class GamePurchaseObserver extends BillingPurchaseObserver {
	        /**
	         * Receives the activity's mHandler, which was created on the UI thread.
	         */
	        public GamePurchaseObserver(Handler handler) {
	            super(AndroidGame.this, handler);
	        }

	        @Override
	        public void onBillingSupported(boolean supported, String type) {
	            // A null type is treated as the in-app check; when billing is supported, past
	            // purchases are restored once.
	            if (type == null || type.equals("inapp")) {
	                if (supported) {
	                    restoreDatabase();
	                }
	            } else if (type.equals("subs")) {
	                // subscriptions are not used
	            }
	        }

	        @Override
	        public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
	                int quantity, long purchaseTime, String developerPayload) {
	            // Only the full-version product matters. PURCHASED sets fullVersion true and
	            // REFUNDED sets it false, each inside a runnable on mHandler that then posts the
	            // poll. Other states are ignored.
	            if ("com.melnemex.games.thevoltbrothers.product.fullversion".equals(itemId)) {
	                if (purchaseState == PurchaseState.PURCHASED) {
	                    AndroidGame.this.mHandler.post(new Runnable() {

	                        @Override
	                        public void run() {
	                            fullVersion = true;                            
	                            AndroidGame.this.mHandler.post(mRunnableFullVersion);
	                        }
	                    });
	                } else if (purchaseState == PurchaseState.REFUNDED) {
	                    AndroidGame.this.mHandler.post(new Runnable() {

	                        @Override
	                        public void run() {
	                            fullVersion = false;    
	                            AndroidGame.this.mHandler.post(mRunnableFullVersion);
	                        }

	                    });
	                }
	            }
	        }

	        /**
	         * Both branches are empty, so this callback changes nothing whatever the response
	         * code.
	         */
	        @Override
	        public void onRequestPurchaseResponse(RequestPurchase request,
	                ResponseCode responseCode) {
	            // the result is handled through onPurchaseStateChange
	            if (responseCode == ResponseCode.RESULT_OK) {
	            } else if (responseCode != ResponseCode.RESULT_USER_CANCELED) {
	            }

	        }

	        @Override
	        public void onRestoreTransactionsResponse(RestoreTransactions request,
	                ResponseCode responseCode) {
	            // Only a RESULT_OK restore is recorded, so after a failed restore the next
	            // supported-billing report tries again.
	            if (responseCode == ResponseCode.RESULT_OK) {
	                //Save the completed information to the preferences
	                SharedPreferences prefs = AndroidGame.this.getPreferences(MODE_PRIVATE);
	                SharedPreferences.Editor edit = prefs.edit();
	                edit.putBoolean(DB_INITIALIZED, true);
	                edit.commit();
	            }

	        }

	    }

	    /**
	     * Opens the private preferences file named by currentUser, as set through setCurrentUser.
	     */
	    private SharedPreferences getSharedPreferencesForCurrentUser() {
	        return getSharedPreferences(currentUser, MODE_PRIVATE);

	    }

	    private SharedPreferences.Editor getSharedPreferencesEditor() {
	        return getSharedPreferencesForCurrentUser().edit();
	    }
	    String getCurrentUser() {
	        return currentUser;
	    }

	    void setCurrentUser(String currentUser) {
	        this.currentUser = currentUser;
	    }

	    
	    /**
	     * A repeated request id overwrites the earlier name.
	     */
	    private void storeRequestId(String requestId, String name) {
	        requestIds.put(requestId, name);
	        
	    }

}
