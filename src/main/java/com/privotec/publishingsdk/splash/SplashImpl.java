/*
 * Shows a configured sequence of splash PNGs and MP4 videos over the activity's content view, then
 * removes them once the sequence has finished and the app has reported it is ready. readConfig
 * turns the JSON into an ordered list of paths with minimum display times. show() resets to the
 * first entry and calls showSplash, which displays one entry and is re-entered after each image
 * through mShowSplashHandler from a Timer, or after each video from the MediaPlayer completion
 * listener. A background thread started by show() waits on this object for appIsReady, then on
 * mSplashIsDoneSync for the end of the sequence, and only then posts to mRemoveSplashHandler. Life
 * cycle callbacks pause and resume video, restart the sequence on an app restart and keep
 * readiness across backgrounding.
 */
package com.privotec.publishingsdk.splash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.Splash;
import com.privotec.publishingsdk.services.SplashDelegate;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Handler fields are anonymous inner subclasses holding a reference to this instance, which is
 * what this lint check reports.
 */
@SuppressLint("HandlerLeak")
public class SplashImpl extends AppLifeCycleDelegate implements Splash {

	private static final String TAG                    = SplashImpl.class.getSimpleName();
	
	private ViewGroup          mLayout;
	private Activity           mActivity;
	/**
	 * Ordered splash entries: an asset or file path and its minimum display time in milliseconds;
	 * stays null when no config was given.
	 */
	private List<Pair<String, Long>> mSplashScreens;
	private ImageView          mSplashView;
	private SurfaceView        mSurfaceView;
	private Timer              mTimer;
	/**
	 * Index of the next entry showSplash will display; showSplash post-increments it, so while an
	 * entry is on screen the index already points past it.
	 */
	private int                mCurrentDisplayImageIndex;
	/**
	 * Monitor the removal thread waits on until showSplash reaches the end of the list.
	 */
	private Object             mSplashIsDoneSync                      = new Object();
	private AppLifeCycleMgr    mAppLifeCycleMgr;
	private boolean            mAppIsReady;
	private boolean            mSplashIsDone;
	private String             mOrientation;
	private AssetFileDescriptor mVideoFileDescriptor;
	private MediaPlayer         mMediaPlayer;
	/**
	 * Set by onPaused when a splash was on screen and the app was ready, so showSplash can still
	 * release the removal thread after onPaused has cleared mAppIsReady; cleared again once the
	 * splash is removed.
	 */
	private boolean     	    mAppIsReadyStateWhenGoingToBackground;
	/**
	 * Makes removeSplash log the gameLoaded event only on its first call.
	 */
	private boolean			sendSceneDuration = true;
	/**
	 * Guards the completion listener so that one video advances the sequence only once.
	 */
	private boolean     mVideoCompleted;
	private SplashDelegate     mSplashDelegate;
	/**
	 * Keeps onSplashAdded to at most one call; only the constructor clears it, and it also decides
	 * whether removeSplash calls onSplashRemoved.
	 */
	private boolean            mSplashAddedDelegateCalled;
	/**
	 * Thread that prepared and started the current video; cleared on completion or error so the
	 * next surface creation starts a new one.
	 */
	private Thread			   mMediaPlayerThread;
	
	private boolean			   mIsUnityGameEngine;
	/**
	 * Under Unity, limits the splash to one showing per instance, so later restarts skip it.
	 */
	private boolean			   mSplashAlreadyShownInGame;
	
	/**
	 * First PNG of a list whose video comes before any PNG; it is drawn 1200 ms after the initial
	 * splash is prepared.
	 */
	private String             mAfterVideoSplashImagePath;

	/**
	 * The Handler field initializers bind to the looper of the thread running this constructor,
	 * and the posted showSplash, show and removeSplash calls run on that thread.
	 */
	public SplashImpl(Activity context, AppLifeCycleMgr appLifeCycleMgr, String orientation, JSONObject cfgForSplash, Boolean isUnityGameEngine, SplashDelegate delegate){
		mSplashDelegate = delegate;
		mAppIsReady	 			= false;
		mSplashIsDone           = false;
		mActivity 				= context;
		mTimer					= new Timer();
		mOrientation			= orientation;
		mLayout                 = (ViewGroup)context.getWindow().getDecorView().findViewById(android.R.id.content);
		mAppLifeCycleMgr        = appLifeCycleMgr;
		appLifeCycleMgr.register(this);
		mAppIsReadyStateWhenGoingToBackground = false;
		mMediaPlayer     		= null;
		mSurfaceView     		= null;
		mSplashAddedDelegateCalled = false;
		mMediaPlayerThread = null;
		
		mIsUnityGameEngine = isUnityGameEngine;
		mSplashAlreadyShownInGame = false;
		
		mAfterVideoSplashImagePath = null;
		
		readConfig(cfgForSplash);
	}
	
	/**
	 * Builds mSplashScreens only on the first call with a non-null object; a null object leaves it
	 * null, and show then logs an error and shows nothing.
	 */
	private void readConfig(JSONObject json){
		if (json != null){
			if(mSplashScreens == null) {
				mSplashScreens = new ArrayList<Pair<String, Long>>();
				
				ConfigurationFetcherHelper jsonFetcher = new ConfigurationFetcherHelper(json, null, null);
				
				JSONArray jSplashImages = jsonFetcher.getJSONArray("images");
				if (jSplashImages != null){
					// Entries that are not objects, lack "imagepath" or fail to parse are logged
					// and skipped; if "imagepath" reads but "mintime" does not, the entry is still
					// added with the 1-second default.
					for (int i = 0; i < jSplashImages.length(); i++){
						JSONObject jSplashImage = null;
						
						try {
							jSplashImage = jSplashImages.getJSONObject(i);	
							
							if ((jSplashImage != null)&&(jSplashImage.has("imagepath"))){
								String imgPath = null;
								long minTime = 1;
								
								try {
									imgPath = jSplashImage.getString("imagepath");
									
									if (jSplashImage.has("mintime")) {
										minTime = jSplashImage.getLong("mintime");
									}		
								}
								catch (JSONException e1){
									Log.e(TAG, "failed to parse splash json image info - " + e1.toString());
								}
								
								if (imgPath != null){
									// Seconds to milliseconds for the Timer delay: a mintime of 3
									// gives 3000.
									mSplashScreens.add(new Pair<String, Long>(imgPath, minTime * 1000));
								}
							}
						}
						catch (JSONException e){
							Log.e(TAG, "failed to parse splash json image info - " + e.toString());
						}
					}
				}				
				
				// An array that is missing or yields no entries falls back to one Default.png
				// shown for one second.
				if (mSplashScreens.isEmpty()){
					mSplashScreens.add(new Pair<String, Long>("Default.png", (long)(1000)));
				}				
			}
		}
	}
	
	
	/**
	 * Starts a run from the first entry. Under Unity, a second call on the same instance reports
	 * both timer done and splash done to the manager at once and shows nothing.
	 */
	private void show() {
		
		if (mSplashScreens == null) {
			Log.e(TAG, "ERROR Splash no images, wrong configuration  !");
		}
		else {
			
			if (mIsUnityGameEngine) {
				if (mSplashAlreadyShownInGame) {
					//Already shown in this game run - no splash should be shown
					mAppLifeCycleMgr.onSplashScreenTimerDone();
					mAppLifeCycleMgr.onSplashScreenDone();
					return;
				}
				else {
					mSplashAlreadyShownInGame = true;
				}
			}
			
			// Reset before both calls so showFirstSplashImageIfNeeded sees the start of the list
			// and showSplash displays entry 0.
			mCurrentDisplayImageIndex = 0;
			
			showFirstSplashImageIfNeeded();
			
			showSplash();

			// Waits off the handler thread, first until appIsReady has run and then until
			// showSplash marks the sequence done, in either order. An interrupt skips the rest of
			// the wait and still removes the splash.
			Thread thread = new Thread (new Runnable() {
				public void run()
				{
					try {
						synchronized(SplashImpl.this){ 
							if (!mAppIsReady)
								SplashImpl.this.wait();
						}	
						
						Log.d(TAG, "waiting for splashes!");
						synchronized(mSplashIsDoneSync){ 
							if (!mSplashIsDone)
								mSplashIsDoneSync.wait();
						}						
						
					}
					catch (InterruptedException e) {
						Log.e(TAG, "Wait for appIsReady, InterruptedException: " + e.getMessage());
					}
					Log.d(TAG, "closing splashes !");
					// Removal is posted so the views are removed on the handler's thread, not on
					// this one.
					mRemoveSplashHandler.obtainMessage(1).sendToTarget();
				}
			});
			thread.start();		
		}
	}
	
	/**
	 * Acts only while no splash view exists, so the later call from surfaceCreated does nothing
	 * once an image is up. It handles lists whose video comes before any PNG: an app splash from
	 * the assets is shown at once, and the list's first PNG replaces it 1200 ms later.
	 */
	private void showFirstSplashImageIfNeeded() {
		if ((mSplashView == null)&&(mCurrentDisplayImageIndex < mSplashScreens.size())){
			Log.d(TAG, "showFirstSplashImageIfNeeded !!!");
			
			String pngPath = null; //first PNG in the list, shown a while after the video starts
			boolean hasVideo = false;
			boolean showPSDKSplashFirst = false; //a video comes before any PNG, so the platform splash is shown first
			
			// Each entry is checked for .png before .mp4, so order decides the outcome:
			// [intro.mp4, logo.png] sets pngPath to logo.png and showPSDKSplashFirst to true,
			// while [logo.png, intro.mp4] leaves showPSDKSplashFirst false and nothing is shown
			// here.
			for (Pair<String, Long> splash : mSplashScreens)
			{
				if ((splash.first.endsWith(".png"))&&(pngPath == null)) {
					pngPath = splash.first;
				}
				
				if (splash.first.endsWith(".mp4")) {
					hasVideo = true;
					//need to show the game logo first
					if (pngPath == null)
						showPSDKSplashFirst = true;
				}
			}
			
			
			if (hasVideo && showPSDKSplashFirst) {
				
				
				boolean rotateSplash = true;
				
				//take the first path that exists in the assets
				String splashForInitialShowing = null;
				List<String> pathToCheck = new ArrayList<String>();
				
				// Unity bundles carry their own splash image, which is drawn unrotated; otherwise
				// the language-specific Default.png is tried before the plain one, and either is
				// rotated.
				if (mIsUnityGameEngine) {
					pathToCheck.add("bin/Data/splash.png");
					pathToCheck.add("bin.Data/splash.png");
				}
				else {
					pathToCheck.add(ServiceManager.instance().getLanguage() + ".lproj/" + "Default.png");
					pathToCheck.add("Default.png");
				}
				
				// open throws when the asset is missing, so the first candidate that opens wins
				// and later ones are not tried.
				for (String pathToCheckItem : pathToCheck) {
					InputStream ims = null;
					try {
						ims = mActivity.getAssets().open(pathToCheckItem);
		
						if (ims != null) {
							splashForInitialShowing = pathToCheckItem;
							//the case that we have splash image already inside the game's bundle
							if (mIsUnityGameEngine) {
								rotateSplash = false;
							}
							break;
						}
					}
					catch (IOException e) {
					}
				}
				
				
				try {
					if ((splashForInitialShowing != null)&&(prepareSplashImage(splashForInitialShowing, rotateSplash))) {
						
						// This method runs both from show() and from surfaceCreated; on the main
						// thread the view is added directly, otherwise the add is posted to the UI
						// thread.
						if (Looper.myLooper() == Looper.getMainLooper()) {
							if (mSplashView != null) {
								if (mSplashView.getParent() == null) {
									mLayout.addView(mSplashView);
								}
								
								Log.d(TAG, "put initial splash in main thread looper !!!");
								mLayout.bringChildToFront(mSplashView);
							}
						}
						else {
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (mSplashView != null) {
										if (mSplashView.getParent() == null) {
											Log.d(TAG, "add view initial splash 1 !!!");
											mLayout.addView(mSplashView);
										}
										
										Log.d(TAG, "bringChildToFront initial splash 1 !!!");
										mLayout.bringChildToFront(mSplashView);
									}
								}
								
							});
						}
					}
				}
				catch (IOException ex)  {
					ex.printStackTrace();
				}
				
				//with video will have additional png, will show that png after X time (in case of video)
				if (pngPath != null) {
					mAfterVideoSplashImagePath = pngPath;		
					
					// The delayed PNG is prepared on the UI thread into the shared mSplashView,
					// replacing its bitmap; a read failure is ignored and leaves the earlier image
					// in place.
					mTimer.schedule(new TimerTask() {
						public void run() {
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if ((prepareSplashImage(mAfterVideoSplashImagePath, true))&&(mSplashView != null)){
											if (mSplashView.getParent() == null) {
												Log.d(TAG, "add second splash view 2 !!!");
												mLayout.addView(mSplashView);
											}
											
											Log.d(TAG, "bringChildToFront 2 !!!");
											mLayout.bringChildToFront(mSplashView);
										}
									}
									catch (IOException ex){
									}
								}
								
							});
		    		    }
		    	    }, 1200);
				}
			}
			
		}
	}
	
	/**
	 * Displays the entry at mCurrentDisplayImageIndex and advances the index, or ends the sequence
	 * once the list is exhausted. Unsupported extensions and read failures move straight on to the
	 * next entry by recursion.
	 */
	private void showSplash() {
		if (mCurrentDisplayImageIndex >= mSplashScreens.size()){
			mSplashIsDone = true;
			mAppLifeCycleMgr.onSplashScreenTimerDone();
			// The removal thread is released here only if the app is ready or was ready when
			// paused; otherwise mSplashIsDone stays true, and the thread skips its second wait
			// once appIsReady wakes it.
			if ((mAppIsReady)||(mAppIsReadyStateWhenGoingToBackground)) {
				synchronized(mSplashIsDoneSync){
					mSplashIsDoneSync.notify();
				}
			}

		}
		else {
			Pair<String, Long> splash = mSplashScreens.get(mCurrentDisplayImageIndex++);
			String path = splash.first;
			long minTime = splash.second;

			try {
				if (path.endsWith(".png")) {
					showSplashWithTimout(path, minTime);
				}
				else {
					if (path.endsWith(".mp4")) {
						playVideo(path);
					}
					else {
						Log.e(TAG, "ERROR Splash extension not supported !");
						showSplash();
					}
				}
			}
			catch (IOException ex)  {
				ex.printStackTrace();
				showSplash();
			} 
		}
	}
	
	
	/**
	 * Runs showSplash on the handler's thread when the Timer fires after an image's minimum time.
	 */
	public Handler mShowSplashHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d(TAG, "mShowSplashHandler splash");
			showSplash();
		}
	};	
	  
	/**
	 * Lets onResume start a whole run on the handler's thread.
	 */
	public Handler mShowHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d(TAG, "mShowHandler splash ");
			show();
		}
	};	
	
	
	  /**
	   * After removal, clears mSplashIsDone and the background flag so a later run waits afresh.
	   */
	  public Handler mRemoveSplashHandler = new Handler() {
		  public void handleMessage(Message msg) {
			  Log.d(TAG, "mRemoveSplashHandler splash ");
			  removeSplash();
			  
			  mAppLifeCycleMgr.onSplashScreenDone();
			  mSplashIsDone = false;
			  mAppIsReadyStateWhenGoingToBackground = false;
		  }
	  };
	 
	  
	  
	  /**
	   * The next entry is scheduled only after this image is displayed; if the image cannot be
	   * read, readImageFromFile throws and showSplash moves on at once.
	   */
	  private void showSplashWithTimout(final String path, final long minTime) throws IOException {
			if (showSplashImage(path))
			{
				Log.d(TAG, "next splash in: " + minTime);
				mTimer.schedule(new TimerTask() {
	      		   public void run() {
	      			 mShowSplashHandler.obtainMessage(1).sendToTarget();
	      		   }
	      	   }, minTime);
			}		
	  }
	  
	  /**
	   * Decodes the image into the shared mSplashView without attaching it. With rotate, width and
	   * height swap and the image turns 90 degrees counter-clockwise: a 1080x1920 source gives a
	   * 1920x1080 result, the canvas rotates -90 about (540, 960), and the bitmap is drawn at
	   * (420, 420), which moves its centre (960, 1380) to (960, 540), the centre of the result.
	   */
	  private boolean prepareSplashImage(String path, boolean rotate) throws IOException {
		  boolean res = false;
			
			InputStream ims = readImageFromFile(path);
			
			if (ims != null) {
			
				final Bitmap bmpOriginal = BitmapFactory.decodeStream(ims);
		
				mActivity.getResources().getDisplayMetrics();
				
				final Bitmap bmResult = Bitmap.createBitmap(rotate ? bmpOriginal.getHeight() : bmpOriginal.getWidth(), rotate ? bmpOriginal.getWidth() : bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);
				final Canvas tempCanvas = new Canvas(bmResult);
				
				if (rotate) {
					tempCanvas.rotate(-90.0f, bmpOriginal.getWidth()/2, bmpOriginal.getHeight()/2);
					tempCanvas.drawBitmap(bmpOriginal, (bmpOriginal.getHeight() - bmpOriginal.getWidth())/2, (bmpOriginal.getHeight() - bmpOriginal.getWidth())/2, null);
				}
				else {
					tempCanvas.drawBitmap(bmpOriginal, 0, 0, null);
				}
				
				if (mSplashView == null){
					mSplashView = new ImageView(mActivity);
				}

				if ((mSplashDelegate != null)&&(!mSplashAddedDelegateCalled)) {
					mSplashAddedDelegateCalled = true;
					
					mSplashDelegate.onSplashAdded();
				}

				// Fills the parent and stretches the bitmap without keeping its aspect ratio.
				mSplashView.setLayoutParams(new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
				mSplashView.setScaleType(ImageView.ScaleType.FIT_XY);
				mSplashView.setAdjustViewBounds(false);
				
				mSplashView.setImageBitmap(bmResult);
					
				res = true;
			}
			
			return res;
	  }
	  
	  /**
	   * Attaches and raises the prepared image, then hides the video surface and drops its
	   * reference, so the next video builds a new SurfaceView. Returns false only when
	   * prepareSplashImage did.
	   */
	  private boolean showSplashImage(String path) throws IOException {
		  
		
		 boolean res = true;
		 
		 if (!prepareSplashImage(path, true)) {
			 res = false;
		 }
		 else{
				if (mSplashView != null) {
					if (mSplashView.getParent() == null) {
						mLayout.addView(mSplashView);
					}
					
					mLayout.bringChildToFront(mSplashView);
					
					if (mSurfaceView != null){					
						mSurfaceView.setVisibility(View.INVISIBLE);
					}
					mSurfaceView = null;
				}
		 }
		 
		 return res;
	  }
	  
	  
	  /**
	   * Plays one MP4 from the assets, trying the language folder first. If no descriptor opens or
	   * any setup step throws, the sequence moves to the next entry; completion or a player error
	   * does the same through the completion listener. An empty path only shows a Toast.
	   */
	  public void playVideo(String path)
	  {
		  if ((path == null)||(path.length() == 0)){
			  Log.e(TAG, "ERROR Splash file URL/path is empty !!");
			  Toast.makeText(mActivity, "File URL/path is empty", Toast.LENGTH_LONG).show();
		  }
		  else {
			  Log.v(TAG, "splash video view path: " + path);

			  mVideoFileDescriptor = null;
				try {
					mVideoFileDescriptor = mActivity.getAssets().openFd(ServiceManager.instance().getLanguage() + ".lproj/" + path);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				
				try {
				    if (mVideoFileDescriptor == null) {
				    	mVideoFileDescriptor = mActivity.getAssets().openFd(path);
				    }
				}
				catch (IOException e) { }
				    	
				if (mVideoFileDescriptor == null) {
					Log.e(TAG, "file descriptor is null !");
					  Toast.makeText(mActivity, "Splash video file descriptor is null: " + path + " !!!", 5).show();
					  showSplash();
				}
				else {
					try {
				    	
						// The player and its listeners are created once and reused; later videos
						// reset it before setting the new data source.
						if (mMediaPlayer == null){
							mMediaPlayer = new MediaPlayer();
							mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { 
							  	@Override 
							  	public void onCompletion(MediaPlayer mp) {
							  		Log.d(TAG, "Splash video completed !");
							  		
							  		if (!mVideoCompleted) {
										mVideoCompleted = true;
										
										// Closes the finished video's descriptor before the next
										// entry may open another.
										if (mVideoFileDescriptor != null){
											try {
												mVideoFileDescriptor.close();
												mVideoFileDescriptor = null;
											}
											catch (IOException e) { 
												Log.e(TAG, e.toString());
												e.printStackTrace();
											}
										}
										
										mMediaPlayerThread = null;
										showSplash();		
									}
    		    	    	}	
							});
							
						  	mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() { 
							  	@Override 
							  	public boolean onError(MediaPlayer mp, int what, int extra) {
							  		Log.e(TAG, String.format("Error Splash Video%d %d", what, extra));
							  		
							  		mMediaPlayerThread = null;
    	    		    	    	return false; // the player then calls the completion listener, which shows the next splash
    		    	    	}	
							});
						}
						else {
							mMediaPlayer.reset();
						}
				    	
				    	mVideoCompleted = false;
				    	mMediaPlayer.setDataSource(mVideoFileDescriptor.getFileDescriptor(),
				    							   mVideoFileDescriptor.getStartOffset(),
				    							   mVideoFileDescriptor.getLength());
				    	
				    	// A new surface is usable only once it has been created, so playback then
				    	// starts in surfaceCreated; a reused surface already exists, so playback
				    	// starts right here.
				    	if (mSurfaceView == null){
					    	mSurfaceView = new SurfaceView(mActivity);
					    	// Draws the video surface above the window, and with it above the
					    	// splash image view.
					    	mSurfaceView.setZOrderOnTop(true);
					    	
					    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					    		  mSurfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
					    	}
					    	
					    	mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
								
								@Override
								public void surfaceDestroyed(SurfaceHolder holder) {
									
									// Stops playback when the surface it renders to goes away.
									if ((mMediaPlayer != null)&&(mMediaPlayer.isPlaying())) {
										mMediaPlayer.stop();
									}
								}
								
								@Override
								public void surfaceCreated(SurfaceHolder holder) {
									final SurfaceHolder fHolder = holder;
									
									// On the first video, or after a completion or error, prepare
									// and start run on a new thread; otherwise they run on the
									// callback's thread. A failed start releases the player, so
									// the next playVideo creates a new one.
									if (mMediaPlayerThread == null){
										
										mMediaPlayerThread = new Thread(new Runnable() {									
											@Override
											public void run() {
												Log.d(TAG, "Splash video starting !");
												
												mMediaPlayer.setDisplay(fHolder);
										    	mMediaPlayer.setScreenOnWhilePlaying(true);
										    	try {
										    		mMediaPlayer.prepare();
										    	}
							    				catch (Exception e2) {
							    				}
										    	
										    	try {
										    		mMediaPlayer.start();
										    	}
							    				catch (Exception e2) {
							    					mMediaPlayer.stop();
							    					mMediaPlayer.release();
							    					mMediaPlayer = null;
							    					e2.printStackTrace();
							    				}
											}
								    	});	
										
								    	mMediaPlayerThread.start();
									}
									else {
										Log.d(TAG, "Splash video starting on same thread !");
										
										mMediaPlayer.setDisplay(fHolder);
								    	mMediaPlayer.setScreenOnWhilePlaying(true);
								    	
										try {
											Log.d(TAG, "Splash video starting not in thread!");
								    		
											try {
									    		mMediaPlayer.prepare();
									    	}
						    				catch (Exception e2) {
						    				}
									    	
										    mMediaPlayer.start();
							    		}
										catch (Exception e2) {
					    					mMediaPlayer.stop();
					    					mMediaPlayer.release();
					    					mMediaPlayer = null;
					    					e2.printStackTrace();
					    					return;
					    				}
									}
									
									// Retries the initial splash once the surface exists; this
									// does nothing if show() already created the splash view.
									showFirstSplashImageIfNeeded();
								}
								
								@Override
								public void surfaceChanged(SurfaceHolder holder, int format,
										int width, int height) {
								}
							});
					    	
					    	mLayout.addView(mSurfaceView);
				    	}
				    	else {
				    		if (mSurfaceView.getParent() == null) {
								mLayout.addView(mSurfaceView);
							}
				    		
				    		mSurfaceView.setVisibility(View.VISIBLE);
							
							Log.d(TAG, "Splash video starting same surface view !");
							
							mMediaPlayer.setDisplay(mSurfaceView.getHolder());
					    	mMediaPlayer.setScreenOnWhilePlaying(true);
					    	mMediaPlayer.prepare();
					    	mMediaPlayer.start();
				    	}
				    	
				    	mLayout.bringChildToFront(mSurfaceView);
				    	
				    	// The video counts as the added splash if no image was prepared before it.
				    	if ((mSplashDelegate != null)&&(!mSplashAddedDelegateCalled)) {
							mSplashAddedDelegateCalled = true;
							
							mSplashDelegate.onSplashAdded();
						}
				    	
	            	}
					catch (Exception ex)  {
						Log.w(TAG, "got exception: ", ex);
						ex.printStackTrace();
						showSplash();
		            };
				}
		  }
	  }	  
	  
  /**
   * Looks in three places in order: the language's .lproj asset folder, the asset root, then the
   * path on the file system. Asset misses are swallowed; only a failure on the file system path is
   * thrown.
   */
  private InputStream readImageFromFile(String path) throws IOException {
		
	  InputStream ims = null;
		try
		{
			ims = mActivity.getAssets().open(ServiceManager.instance().getLanguage() + ".lproj/" + path);
			
			if (ims != null)
				return ims;			
		}
		catch (IOException ex){
		}
		
		
		try
		{
			ims = mActivity.getAssets().open(path);
			
			if (ims != null)
				return ims;			
		}
		catch (IOException ex){	
		}
		
		if (ims == null)
		{
			try{
				ims = new BufferedInputStream(new FileInputStream(path));
			}
			catch(IOException ex)
			{
				Log.d(TAG, "showSplash exception on FileInputStream for path:" + path);
				throw ex;
			}
			
			if (ims != null)
				return ims;
		}
		
		Log.e(TAG, "showSplash didn't find file " + path);
		return null; 
  }	  
	  
	  /**
	   * Detaches both views and clears their references so the next run creates fresh ones, then
	   * tells the delegate if onSplashAdded was ever called.
	   */
	  private void removeSplash()
	  {
		  if (mSurfaceView != null)
		  {
			  mLayout.removeView(mSurfaceView);
			  mSurfaceView = null;
		  }
		  
		  if (mSplashView != null)
		  {
			  mLayout.removeView(mSplashView);
			  mSplashView = null;
		  }
		  
		  if ((mSplashAddedDelegateCalled)&&(mSplashDelegate != null)) {
			  mSplashDelegate.onSplashRemoved();
		  }
		  		  
			if (sendSceneDuration) {
				sendSceneDuration = false;
				
				if (ServiceManager.instance() != null && ServiceManager.instance().getAnalytics() != null) {
					try {
						JSONObject gameLoadedEvent = new JSONObject();
						// Total session time divided by 1000, truncated and sent as a string:
						// 12345 becomes "12".
						gameLoadedEvent.put("sceneDuration", String.valueOf((int)(ServiceManager.instance().getPsdkTimeManager().getTotalSessionTime() / 1000.0f)));
						
						ServiceManager.instance().getAnalytics().logEvent(4L, "gameLoaded", gameLoadedEvent, false);
					}
					catch (JSONException e1){
						Log.e(TAG, "failed to create gameLoaded exception - " + e1.toString());
					}
				}				
			}
	  }
	  

	  /**
	   * The flag is set in the same synchronized block as the notify, so the removal thread either
	   * sees it true before waiting or is already waiting and gets woken.
	   */
	  @Override
	  public void appIsReady() {
		  synchronized(this) { 
			  Log.d(TAG, "appIsReady splash ");
			  this.notify(); 
			  mAppIsReady = true;
		  }			
	  }    
	  
	  /**
	   * Does nothing while a rewarded ad plays or the location view is visible. A restart state
	   * starts a full run through mShowHandler; any other state only resumes a video that onPaused
	   * paused.
	   */
	  @Override
	  public void onResume(AppLifeCycleResumeState resumeState)
	  {
		  if (ServiceManager.instance().getRewardedAdsService() != null)
		  {
			  if (ServiceManager.instance().getRewardedAdsService().isAdPlaying())
				  return;
		  }
		  
		  if (ServiceManager.instance().getLocationMgr() != null)
		  {
			  if (ServiceManager.instance().getLocationMgr().isViewVisible())
				  return;
		  }
		  
		  
		  if (resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
			  Log.d(TAG, "onResume splash restart app");
			  mCurrentDisplayImageIndex = 0;
			  mShowHandler.obtainMessage(1).sendToTarget();
		  }
		  else {
			  if ((mMediaPlayer != null)&&(mSurfaceView != null))
			  {
				  try {
					  mMediaPlayer.start();
				  }
					catch (Exception e2) {
					}
			  }
		  } 
	  }
	  
	  @Override
	  public void onPaused(){
		  if ((mMediaPlayer != null)&&(mMediaPlayer.isPlaying()))
		  {
			  mMediaPlayer.pause();
		  }
		  
		  if ((mSplashView != null)||(mSurfaceView != null)) {
			  if (mAppIsReady) {
				  mAppIsReadyStateWhenGoingToBackground = true;
			  }
		  }
		  else {
			  mAppIsReadyStateWhenGoingToBackground = false;
		  }
		  
		  mAppIsReady = false;	
	  }


}
