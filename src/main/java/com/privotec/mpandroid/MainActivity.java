/*
 * Hosts a Cocos2d-x game on Android and wires platform services and a publishing SDK around it.
 * The class loads the native libraries, fills its service fields through a Guice injector and
 * hands each service this activity before the base class builds the GL view. The first window
 * focus change (or an onCreate after a saved state) builds a full-screen RelativeLayout overlay
 * once. That step starts the ServiceManager with its banner, app shelf and social delegates and
 * gets the AppLifeCycleMgr. Later lifecycle callbacks, activity results, permission results and
 * notification taps are forwarded to these services. Both sm and mAppLifeCycleMgr stay null until
 * the overlay exists, so most forwarding checks for null first.
 */
package com.privotec.mpandroid;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.AppLauncherService;
import com.privotec.mobile.acs.services.AppRewardedAdsDelegate;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.mobile.acs.services.DynamicAppExpansionServiceBridge;
import com.privotec.mobile.acs.services.EmailComposerService;
import com.privotec.mobile.acs.services.KeyValueStorage;
import com.privotec.mobile.acs.services.LanguageService;
import com.privotec.mobile.acs.services.LocalNotificationCallback;
import com.privotec.mobile.acs.services.LocalNotificationService;
import com.privotec.mobile.acs.services.LocationMgrServiceBridge;
import com.privotec.mobile.acs.services.NotificationService;
import com.privotec.mobile.acs.services.PermissionsManager;
import com.privotec.mobile.acs.services.ProgressDialogService;
import com.privotec.mobile.acs.services.S3Service;
import com.privotec.mobile.acs.services.TakeScreenShotInterface;
import com.privotec.mobile.acs.services.UtilsService;
import com.privotec.mobile.acs.services.VideoPlayerService;
import com.privotec.mobile.acs.services.WebViewService;
import com.privotec.mobile.acs.services.XmlService;
import com.privotec.mobile.acs.services.YouTubeServiceBridge;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.AudioManagerService;
import com.privotec.mobile.services.AudioRecorder;
import com.privotec.mobile.services.CameraService;
import com.privotec.mobile.services.LocalNotificationReceiver;
import com.privotec.mobile.services.PSDKBannersServiceDelegateJni;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.privotec.mobile.services.SocialGameDelegateWrapper;
import com.privotec.mobile.services.StartupDelegateImpl;
import com.privotec.mobile.services.WebViewActivity;
import com.privotec.mobile.services.di.DIModule;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.SocialGameService;
import com.privotec.publishingsdk.services.WebViewDelegate;

import java.io.File;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class MainActivity extends Cocos2dxActivity {
	
	// report device idiom
	public static final int PHONE_MAX_INCHES = 6;
	public static final int MINI_TABLET_INCHES = 8;
	
	/**
	 * Static, so it outlives one activity instance; assigned only by initPSDK and null before the
	 * first overlay is built, which is why onStart and onStop test it.
	 */
	private static ServiceManager sm = null;
	/**
	 * Static so it survives recreation: set in onSaveInstanceState and read and cleared by the
	 * next onCreate, which then builds the overlay and ads at once instead of waiting for focus.
	 */
	private static boolean mActivityDestroyed = false;


	@Inject AppLauncherService appLauncherService;
	@Inject EmailComposerService mailService;
	@Inject CameraService cameraService;
	@Inject AudioRecorder audioRecorder;
	@Inject AudioManagerService audioManagerService;
	@Inject WebViewService webViewService;
	@Inject ProgressDialogService mProgressDialog;
	@Inject LocalNotificationService mLocalNotificationService;
	@Inject KeyValueStorage mKeyValueStorage;
	@Inject VideoPlayerService videoPlayerService;
	@Inject ConfigurationService configurationService;
	@Inject LanguageService languageService;
	@Inject UtilsService mUtilsService;
	@Inject NotificationService notificationService;
	@Inject S3Service s3Service;
	@Inject AnalyticsService analyticsService;
	@Inject ApplicationService applicationService;
	@Inject PSDKBannersServiceWrapper mBannerService;
	/**
	 * Created in initBannerService; the anonymous BannersDelegate forwards every banner event to
	 * it.
	 */
	private PSDKBannersServiceDelegateJni mBannerServiceDelegate;
	@Inject YouTubeServiceBridge mYouTubeBridge;	
	
	static {
        // Runs once when the class is initialized, before any onCreate, so the native methods that
        // the services and the Cocos2d-x base call are linked first.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("box2d");
        System.loadLibrary("cocos2d");
        System.loadLibrary("lua");
        System.loadLibrary("acs");
        System.loadLibrary("game");
	}
	
    public static final int WEBVIEW_ACTIVITY_INTENT_REQUESTCODE = 1;
    
    /**
     * Guard for initRelativeLayout, so the overlay, the SDK start, the device analytics event and
     * initAds happen at most once per instance.
     */
    private boolean mAdsStarted = false;
    /**
     * Set in initPSDK; until then every lifecycle forward that checks for null skips it.
     */
    private AppLifeCycleMgr mAppLifeCycleMgr ; 
    /**
     * True from the end of onResume until the start of onPause; read by isForeground and
     * isAppInBackGround.
     */
    private boolean mIsForeground = false;

    @Override 
    public boolean isForeground() 
    { 
    	return mIsForeground;
    }
    @Override
	public void handleNotification(Intent intent,int applicationState){
		// Acts only when the extras carry a notification_id; message and extra_params may be null
		// and are passed on as they are, with the caller's application state.
		if(intent != null){
			try{
				Bundle b=intent.getExtras();
				if(b != null){
					String uuid=b.getString("notification_id");
					if(uuid!=null){
						String extraParams=b.getString("extra_params");
						String message=b.getString("notification_message");
						LocalNotificationCallback callback = new LocalNotificationCallback();
						callback.notificationTapped(uuid, message, extraParams,applicationState);
					}
				}
				
			}
			catch(Exception ex){
				// Any exception from reading the extras or from the callback is printed and
				// swallowed, so a malformed intent does not break the launch or resume path.
				ex.printStackTrace();
			}
		}
	}
    @Override 
    protected boolean isAppInBackGround() 
    { 
    	return (this == null ? true : !isForeground());
    }
    
    
    @Override
    protected void onNewIntent(Intent intent) {
	   // Called for an activity that already exists, so a tap here is reported with the background
	   // state; onCreate reports cold launches as inactive.
	   super.onNewIntent(intent);  
	   // the app was already running
	   handleNotification(intent,LocalNotificationCallback.stateBackground); 
    }
    
    protected void onDestroy(){
    	super.onDestroy();
		
    	//remove rotation observer
        getContentResolver().unregisterContentObserver(rotationObserver);
        if (mAppLifeCycleMgr != null)
        {
            mAppLifeCycleMgr.onDestroy();
        }
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	try {
            // DIModule gets the application context; injectMembers fills every @Inject field of
            // this activity, and a failure is only printed when LOG_ENABLE is set.
            Injector injector = DI.createInjector(new DIModule(getApplicationContext()),  new com.google.inject.Module[] {});
       
            injector.injectMembers(this); 
        }
        catch (Exception e) {
    		if (LOG_ENABLE)
    			System.out.println("MainActivity - Injector failed.");
        }
        
        //Send activity to relevant Services that required opening UI Activities
        appLauncherService.setMainActivity(this);
        // The services get the activity before super.onCreate creates the GL view, so they already
        // hold it when native code starts using them.
        mailService.setMainActivity(this);
        cameraService.setMainActivity(this);
        audioRecorder.setMainActivity(this);
        audioManagerService.setMainActivity(this);                
        webViewService.setMainActivity(this);
        webViewService.setWebViewActivityClass(WebViewActivity.class);  
        mLocalNotificationService.setMainActivity(this); 
        mLocalNotificationService.setLocalNotificationReceiverClass(LocalNotificationReceiver.class);  
	    LocalNotificationReceiver.setMainActivity(this);
	    // Clears the notifications held by the local notification service on every creation, after
	    // the receiver class and activity are set.
	    mLocalNotificationService.removeAllNotification();  
        XmlService.setMainActivity(this);  
        mKeyValueStorage.setMainActivity(this);
        configurationService.setMainActivity(this);
        mUtilsService.setMainActivity(this);
        mRepositoryService.setMainActivity(this);
		mYouTubeBridge.setActivity(this);
        
		s3Service.setMainActivity(this);  
		
        // Creates mGLSurfaceView and its renderer, which the email service and
        // waitForSurfaceCreation read afterwards.
        super.onCreate(savedInstanceState);
        
        // The mini game libraries are loaded after the base libraries from the static block.
        loadMiniGames();

        // Resource ids are looked up by name at runtime and stored in static fields of
        // ProgressDialogService; getIdentifier returns 0 when a name is not found.
        ProgressDialogService.TransparentProgressDialog =  getResources().getIdentifier( "TransparentProgressDialog", "style", getPackageName());
        ProgressDialogService.progress_dialog = getResources().getIdentifier( "progress_dialog", "layout", getPackageName());
        
        // set the Handler to configurationService
        configurationService.setHandler(mHandler);
        
        // now that we have Cocos2dxRender, we can set it to Email Service
        mailService.setScreenShotInterface(mGLSurfaceView.getRenderer());
        
       
        // set the audio control to media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Applies the first orientation; rotationObserver, registered next, re-applies it whenever
        // the auto-rotate setting changes.
        setOrientation();
        
        //observe orientation change
        getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver);

        // if the system destroyed the application we need to init the Ads when the surface view is created (the GL instance).
        if ( mActivityDestroyed ) {
        	// Cleared first so that a later recreation without a saved state does not take this
        	// path again.
        	mActivityDestroyed = false;
        	
        	// Allow creating the ads
        	initRelativeLayout();
            
            // Allow get Cocos2dxRender instance
            handleAds();
        }
        

		//handle notification (cold launch)
		handleNotification(getIntent(),LocalNotificationCallback.stateInactive);

		mProgressDialog.initService(this);

        mUtilsService.hideSystemUI(getWindow());
	}
    
    //change orientation by setOrientation preference and system settings.
    //refer to rotationObserver below where the observer is registered.
    @Override
    public void setOrientation() {
    	// A missing auto-rotate setting reads as 0, so it counts as locked. The configuration
    	// picks the axis and the setting picks sensor versus fixed; for example, landscape with
    	// auto-rotate on gives SENSOR_LANDSCAPE, which allows both landscape directions, and with
    	// it off gives fixed LANDSCAPE.
    	int isRotationUnlocked = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);

    	if (configurationService.isLandscapeOrientation()) {
    		if (isRotationUnlocked == 1) {
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    		} else {
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    		}
    	} else {
    		if (isRotationUnlocked == 1) {
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    		} else {
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		}
    	}
    }

    
    /**
     * Called when app regain focus, it is used to hide notification bar (on API 11+) 
     */
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
		if(hasFocus) {
	        mUtilsService.hideSystemUI(getWindow());			
		}
        
		// Called on every focus change, whether gained or lost; mAdsStarted makes only the first
		// call build the overlay and start the SDK.
		initRelativeLayout();
	}    
    
    
    /**
     * Wait for the renderer to create the OpenGL surface 
     */
    public void waitForSurfaceCreation() {
    	TakeScreenShotInterface renderer = mGLSurfaceView.getRenderer();
        // Blocks the calling thread on the renderer's monitor until getGL is no longer null; it
        // needs the renderer to notify on this same object once the surface exists. After an
        // interrupt it returns without checking again.
        synchronized (renderer) {
            if (renderer.getGL() == null) {
                try {
                	renderer.wait();
                } catch (InterruptedException e) {
                	if (LOG_ENABLE)
                		System.out.println("waitForSurfaceCreation failed to wait, InterruptedException: " + e.getMessage());                    	
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the record request code is handled. When access is granted the recording resumes,
        // and any failure there is rethrown as IllegalStateException; a denial does nothing.
        switch (requestCode) {
        case PermissionsManager.RECORD_REQUEST_CODE:{
            if (PermissionsManager.getInstance().hasGranted(grantResults)) {
                Log.d("ImagePickerActivity","we got permissions for: = " + requestCode);
                try{
                    audioRecorder.startAfterPermissions();
                }
                catch (Exception e)
                {
                    throw new IllegalStateException(e);
                }
            }
            break;            
        }
        default: break;
        }
    }
    

    @Override
	protected void onStart()
    {
    	super.onStart();
    	
    	// close web view
    	webViewService.closeWebView(); 

		// Hide the system bar again (it may be visible after the web view was displayed)
		mUtilsService.hideSystemUI(getWindow());
		
		// On the first onStart the SDK has not started yet, so the social connect is skipped;
		// onStop mirrors this with a disconnect.
		if (sm!=null){
			SocialGameService socialgame = sm.getSocialGameService();
			if (socialgame!=null)
			{
				socialgame.connect();
			}
		}
        if (mAppLifeCycleMgr != null)
        {
            mAppLifeCycleMgr.onStart();
        }
    }
    
    @Override
	protected void onStop()
    {
    	super.onStop();
		
		if (sm!=null){
			SocialGameService socialgame = sm.getSocialGameService();
			if (socialgame!=null){
				socialgame.disConnect();
			}
		}
        if (mAppLifeCycleMgr != null)
        {
            mAppLifeCycleMgr.onStop();
        }
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		 // Called before the system may destroy the activity; the static flag tells the next
		 // onCreate to rebuild the overlay and ads immediately.
		 super.onSaveInstanceState(outState);
	
		// set that activity destroyed
		 mActivityDestroyed = true;
	}

    @Override
    public void onBackPressed(){
        // not handled by PSDK
        if (!mAppLifeCycleMgr.onBackPressed())
        {
            super.onBackPressed();    
        }
    }

    
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
    	// Hides the system bars before the base class creates and returns the GL view.
    	mUtilsService.hideSystemUI(getWindow());
		return super.onCreateView();
	}
    
    // effectively make sure RelativeLayout is created once !
    private void initRelativeLayout() {
    	if (!mAdsStarted) {
    		mAdsStarted = true;
	    	// The overlay must exist before initPSDK, because the banner delegate and the YouTube
	    	// bridge are given this layout. Since it is added to the frame layout after the GL
	    	// view, it sits on top of it.
	    	mRelativeLayout = new RelativeLayout(this);
	    	RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);  
	    	mRelativeLayout.setLayoutParams(rlParams);
	    	
	    	mFramelayout.addView(mRelativeLayout);
		    	
	    	// Set the relative layout in the YouTube bridge
	    	mYouTubeBridge.setRelativeLayout(mRelativeLayout);
	    	
	        // Init the PSDK after the layout is created
	        initPSDK();
	        
	        
	        // Collect "Device Idiom" (based on screen inches)
	        analyticsService.logEventWithParam3(AnalyticsService.FLURRY_EVENT_DEVICE_INFO, 
													  AnalyticsService.FLURRY_PARAM_DEVICE_IDIOM, getDeviceIdiom(), 
													  AnalyticsService.FLURRY_PARAM_DEVICE_MODEL, Build.MODEL,
                                                      AnalyticsService.FLURRY_PARAM_DEVICE_SYSTEM_VERSION, Build.VERSION.RELEASE, false);
	        
	        // Ads start last, once the overlay exists and the ServiceManager is running.
	        super.initAds();
    	}
    }
    
    /**
     * The app shelf, banner, rewarded ads, expansion and social delegates are all registered
     * before ServiceManager.start, so the SDK has them at startup.
     */
    private void initPSDK()
    {
    	//pSDK AppShelf
    	initPSDKAppShelfService();
    	
		// Banners
    	initBannerService();
    	
    	//start the pSDK
        ServiceManager.setRewardedAdsDelegate(new AppRewardedAdsDelegate(this));
        ServiceManager.setDynamicAppExpansionDelegate(new DynamicAppExpansionServiceBridge());
        ServiceManager.setSocialGameDelegate(new SocialGameDelegateWrapper());
        sm = ServiceManager.start(this, new StartupDelegateImpl(this) , languageService.getPreferredLanguage());

    	//set LOG LEVEL 
    	String psdkLogLevel = configurationService.get("psdkLogLevel");
    	// Non-numeric log levels are ignored and leave the SDK default.
    	if (psdkLogLevel != null && !psdkLogLevel.isEmpty()) {
    		try {
				sm.setLogLevel( Integer.parseInt(psdkLogLevel) );
			} catch (NumberFormatException e) {
				// Ignore it
			}
    	}
    	
        mAppLifeCycleMgr = sm.getAppLifeCycleMgr();
        String restartTime = configurationService.get("pauseMinutesBeforeRestart");
        // The restart delay defaults to 3600 seconds; the configured value is in minutes, so "30"
        // gives 1800.
        float rTime = 60.0f * 60.0f;
        
        if (restartTime != null && !restartTime.isEmpty()) {
        	rTime = Float.parseFloat(restartTime)*60.0f;
        }

        String sessionTime = configurationService.get("pauseSecondsBeforeNewSession");
        // The new-session delay defaults to 300 seconds, and the configured value is already in
        // seconds.
        float sTime = 5.0f * 60.0f;
        
        if (sessionTime != null && !sessionTime.isEmpty()) {
        	sTime = Float.parseFloat(sessionTime);
        }
        
        // The casts truncate: restart "2.5" minutes gives 150 and session "7.9" gives 7. The
        // session value is passed first, then the restart value.
        mAppLifeCycleMgr.setConfigParams((long)(sTime),(long)(rTime));
        // When the overlay is built from onWindowFocusChanged, the activity's onResume has already
        // run while this manager was null, so the resume is delivered here.
        mAppLifeCycleMgr.onResume();
    }   
    
    private void initBannerService() {
    	mBannerServiceDelegate = new PSDKBannersServiceDelegateJni();
    	// The layout passed here is the overlay, so banners are placed above the game view; each
    	// callback forwards to the JNI delegate created just above.
    	ServiceManager.setBannersDelegateAndLayout(mRelativeLayout, new BannersDelegate() {
			@Override
			public void onBannerShown() {
				mBannerServiceDelegate.onBannerShown();
			}

			@Override
			public void onBannerHidden() {
				mBannerServiceDelegate.onBannerHidden();
			}

			@Override
			public void onBannerFailed() {
				mBannerServiceDelegate.onBannerFailed();
			}

			@Override
			public void onBannerConfigurationUpdate() {
				mBannerServiceDelegate.onBannerConfigurationUpdate();
			}
		});
    	mBannerService.init(this);
    }
    
    private void initPSDKAppShelfService()
    {
    	String usePlatformAppshelf=configurationService.get("usePlatformAppshelf");
    	// The local app shelf is set up unless the value is exactly "yes" (case-sensitive
    	// compareTo); "Yes" or a missing key still sets it up.
    	if (usePlatformAppshelf == null || usePlatformAppshelf.compareTo("yes") != 0)
    	{
    		// parsing locations string to hash map
	    	String sLocations = configurationService.get("appshelfLocations");
	    	
	    	HashMap<String, String> locations = null;
			if (null != sLocations && !sLocations.isEmpty())
			{
		    	// Expects "key=id" pairs separated by commas: "main=12,pause=7" gives {main=12,
		    	// pause=7}, and a repeated key keeps its last id.
		    	String[] arrLocations = sLocations.split(",");
		    	locations = new HashMap<String, String>(arrLocations.length);
		    	
		    	for (String l : arrLocations)
		    	{
		    		String[] locationAndId = l.split("=");
		    		String locationKey = locationAndId[0];
		    		String locationId = locationAndId[1];
		    		locations.put(locationKey, locationId);
		    	}
			}
			
	    	//pSDK WebViewDelegate
	        ServiceManager.setWebViewDelegate(new WebViewDelegate(){
				@Override
				public void onPlaySound(String soundFilePath) {
					// Sounds requested by the app shelf web view are played through the Cocos2d-x
					// helper.
					Cocos2dxHelper.playEffectWithPitch(soundFilePath, 1.0f, 0.0f, 1.0f, 1);
					System.out.println("please play me: " + soundFilePath);
				}
				@Override
				public void onStartAnimationEnded() {
					// Tells native code that the app shelf start animation has ended.
					ActionUtilsWrapperJni actionUtils = new ActionUtilsWrapperJni();
					actionUtils.onAppshelfStartAnimationEnded();
				}});
    		
	        // The location bridge needs the activity before it is registered as the SDK's location
	        // manager delegate.
	        LocationMgrServiceBridge locationMgrDelegate = new LocationMgrServiceBridge();
	        locationMgrDelegate.setMainActivity(this);
	    	
	    	ServiceManager.setLocationMgrDelegate(locationMgrDelegate);
    	}
    }
    
    @Override
    public void onAppshelfClosed(){
    	// State 0 when the app shelf was closed with the back button, otherwise 1.
    	if (ServiceManager.instance().getLocationMgr().isClosedByBackButton()){
    		setState(0);
    	}
    	else{
        	setState(1);    		
    	}
    }

    @Override
	protected void onPause()
    {
    	// The foreground flag is cleared and the SDK paused before super.onPause runs.
    	mIsForeground = false;
        if (mAppLifeCycleMgr != null)
        {
            mAppLifeCycleMgr.onPaused();
        }
    	super.onPause();
    }

    @Override
	protected void onResume()
    {
    	// super runs first, then the SDK resume, then the foreground flag, so isForeground is true
    	// only after both have run.
    	super.onResume();

        if (mAppLifeCycleMgr != null)
        {
            mAppLifeCycleMgr.onResume();
        }       
        
        mIsForeground = true;
        
        //reload the YouTube url
        if (mYouTubeBridge != null) {
        	mYouTubeBridge.reloadYouTubeUrl();
        }         
	}

    
    /**
     * The Handler is created while the activity object is built, on the main thread, so onChange
     * and setOrientation run there.
     */
    private ContentObserver rotationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
        	setOrientation();
        }
	};
	
    /**
     * Loads the mini game libraries (libMG_*) found in the app's lib directory.
     */
    private void loadMiniGames()
    {
    	// Scans dataDir/lib and loads, by absolute path, every regular file whose name starts with
    	// libMG_; if the path is not a directory nothing is loaded, and load order follows
    	// listFiles.
    	String libraryPath = getContext().getApplicationInfo().dataDir + "/lib";
    	File ff = new File(libraryPath);
    	if(ff.isDirectory())
    	{
	    	File dir = new File(libraryPath);
	    	File[] fList = dir.listFiles();
	
	    	for (File file : fList)
	    	{
	    		if (file.isFile())
	    		{
					if (file.getName().startsWith("libMG_"))
					{

						System.load(file.getAbsolutePath());
					}
	
				}
	    	}
    	}
    }
    
    /*
     * get the screen inches
     */
    private int getScreenInches() {
    	// init displayMetrics
	    DisplayMetrics dm = new DisplayMetrics();
	    WindowManager wm = (WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(dm);

	    // get screen inches
	    double x = Math.pow(dm.widthPixels/dm.xdpi,2);
	    double y = Math.pow(dm.heightPixels/dm.ydpi,2);
	    double screenInches = Math.sqrt(x+y);
	    
	    return (int) screenInches;
    }
    
    /*
     * get the device idiom by the screen inches
     * <6 - Phone
     * <8 - Mini tablet
     * otherwise - Tablet
     */
    private String getDeviceIdiom() {
    	// Because the size is truncated, 7.9 inches counts as 7 and maps to mini tablet.
    	int screenInches = getScreenInches();
    	String deviceIdiom;
    	    	
    	if (screenInches < PHONE_MAX_INCHES) {
    		deviceIdiom = AnalyticsService.FLURRY_VALUE_DEVICE_IDIOM_PHONE;
    	} else if (screenInches < MINI_TABLET_INCHES) {
    		deviceIdiom = AnalyticsService.FLURRY_VALUE_DEVICE_IDIOM_MINI_TABLET;
    	} else {
    		deviceIdiom = AnalyticsService.FLURRY_VALUE_DEVICE_IDIOM_TABLET;
    	}
    	
    	return deviceIdiom;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// This local shadows the static sm and is read fresh from ServiceManager.instance().
		ServiceManager sm = ServiceManager.instance();
		// The web view result only notifies the web view service. Social codes go to the social
		// service and lifecycle manager without calling super. Every other code goes to the
		// lifecycle manager and then to super.
		if(requestCode == WEBVIEW_ACTIVITY_INTENT_REQUESTCODE){
			webViewService.onWebViewClosed();			
		}
		// social game request codes
		else if(requestCode == SocialGameService.REQUEST_RESOLVE_ERROR || requestCode == SocialGameService.GOOGLE_SERVICE_SHOW_LEADER || requestCode == SocialGameService.GOOGLE_SERVICE_SHOW_ACHIEVEMENT){
			if (sm!=null){
				SocialGameService socialgame = sm.getSocialGameService();
				if (socialgame!=null)
				{
					socialgame.onActivityResult(requestCode,resultCode,data);
				}
				if (sm.getAppLifeCycleMgr()!=null){
					sm.getAppLifeCycleMgr().onActivityResult(requestCode, resultCode, data);
				}
				
			}			
		}
		else
		{
			if (sm != null && sm.getAppLifeCycleMgr()!=null){
				sm.getAppLifeCycleMgr().onActivityResult(requestCode, resultCode, data);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
    public void displayMuteAlert(final String title, final String message, final String oK, String help, final String dontShowAgain){
        final MainActivity activity = this;
    	// The dialog is built on the UI thread, so this method may be called from the game thread.
    	this.runOnUiThread(new Runnable() {
    		public void run () {
    			try {
					/**
					 * Logs the pressed button; "don't show again" also turns the alert off.
					 */
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String buttonName = null;
							
					        // OK only logs the choice. "Don't show again" first stores
					        // show_mute_alert as "0" and saves it, then logs. Any other button
					        // leaves buttonName null and logs nothing.
					        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					        	buttonName = AnalyticsService.FLURRY_VALUE_MUTE_ALERT_BUTTON_OK;
					        	break;
					        case DialogInterface.BUTTON_NEGATIVE:
					        	userDataService.put("show_mute_alert", "0");
					    		userDataService.save();
					    		buttonName = AnalyticsService.FLURRY_VALUE_MUTE_ALERT_BUTTON_DONT_SHOW_AGAIN;
					            break;
					        }
					        
					        if (buttonName != null) {
					        	analyticsService.logEventWithParam(AnalyticsService.FLURRY_EVENT_MUTE_ALERT, AnalyticsService.FLURRY_PARAM_MUTE_ALERT_BUTTON, buttonName, false);
					        }
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(title)
							.setMessage(message)
							.setPositiveButton(oK, dialogClickListener)
							.setNegativeButton(dontShowAgain, dialogClickListener)
							.show();
					
				} catch (Exception e) {
					// Failures while building or showing the dialog are printed and do not reach
					// the caller.
					System.out.println("mainActivity - displayMuteAlert failed: " + e.getMessage());
				}
    		}});
    }
        
    public RelativeLayout getRelativeLayout(){
    	// Null until initRelativeLayout has run.
    	return mRelativeLayout;
    }

}
