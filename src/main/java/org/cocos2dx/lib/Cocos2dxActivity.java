/*
 * Hosts the engine's GL view inside a full-screen FrameLayout and sends requests from other
 * threads to a Handler on the main looper, which runs them on the UI thread: dialogs, purchases,
 * billing start, ads and configuration updates. In onCreate, the billing service is chosen from
 * the "store" configuration value (Amazon or Google), initialised, and its start is queued as a
 * message. Lifecycle callbacks pass on to the GL view and the billing service. The public purchase
 * and message-box methods only post messages, so they rely on onCreate having set mHandler and
 * mBillingService first.
 */
package org.cocos2dx.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.privotec.mobile.acs.services.ActivityHandlerMessages;
import com.privotec.mobile.acs.services.BaseActivity;
import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.mobile.acs.services.DialogInfoMessage;
import com.privotec.mobile.acs.services.IBannersServiceWrapper;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.UserDataService;
import com.privotec.mobile.acs.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.acs.services.billing.amazon.AmazonInAppPurchaseService;
import com.privotec.mobile.acs.services.billing.google.GoogleInAppPurchaseService;
import com.privotec.mobile.acs.services.di.DI;

/**
 * The project's own cocos2d-x activity: hosts the engine view, shows dialogs and drives the billing service.
 */
public abstract class Cocos2dxActivity extends BaseActivity {
	private static final String TAG = Cocos2dxActivity.class.getSimpleName();

	/**
	 * Static, so one switch is shared by every instance; isLogEnable reports it.
	 */
	public static boolean LOG_ENABLE = false;

	@Inject protected RepositoryService mRepositoryService;
	@Inject protected UserDataService userDataService;
	@Inject private ConfigurationService mConfigurationService;
	@Inject private IBannersServiceWrapper mBannersService;

	protected Handler mHandler;
	protected FrameLayout mFramelayout;
	protected Cocos2dxGLSurfaceView mGLSurfaceView;
	protected RelativeLayout mRelativeLayout;
	private InAppPurchaseServiceBase mBillingService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bound to the main looper, so each case below runs on the UI thread whichever thread sent
		// the message. Message codes that are not listed are ignored.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Both dialog kinds carry a DialogInfoMessage in msg.obj and are shown the same
				// way.
				case ActivityHandlerMessages.HANDLER_SHOW_DIALOG:
				case ActivityHandlerMessages.HANDLER_SHOW_INFO_DIALOG:
					showDialogMessage((DialogInfoMessage) msg.obj);
					break;
				case ActivityHandlerMessages.HANDLER_PURCHASE:
					mBillingService.purchaseImpl();
					break;
				case ActivityHandlerMessages.HANDLER_START_BILLING:
					mBillingService.start(false);
					break;
				case ActivityHandlerMessages.HANDLER_ADS_HANDLE:
					handleAds();
					break;
				case ActivityHandlerMessages.HANDLER_EXTERNAL_CONFIG_WAS_UPDATED:
					setOrientation();
					break;
				}
			}
		};

		// A null or missing "store" value gives the Google service, because the literal is the
		// receiver of equals.
		if ("amazon".equals(mConfigurationService.get("store"))) {
			mBillingService = DI.getRootInjector().getInstance(AmazonInAppPurchaseService.class);
		} else {
			mBillingService = DI.getRootInjector().getInstance(GoogleInAppPurchaseService.class);
		}
		// init must come before start. Start is posted rather than called, so it runs only after
		// onCreate returns and the content view is set.
		mBillingService.init(this);
		mHandler.sendEmptyMessage(ActivityHandlerMessages.HANDLER_START_BILLING);

		mFramelayout = new FrameLayout(this);
		mFramelayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Subclasses may override onCreateView. The view it returns is added to the layout and
		// later used in onResume and onPause, so it must not be null.
		mGLSurfaceView = onCreateView();
		mFramelayout.addView(mGLSurfaceView);
		setContentView(mFramelayout);
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	public Context getContext() {
		return this;
	}

	protected boolean isAppInBackGround() {
		return false;
	}

	protected void initAds() {
		handleAds();
	}

	/** Hides the banners once the ads were bought off. */
	protected void handleAds() {
		// Banners are hidden only when the billing service reports ads inactive. Otherwise they
		// are left as they are.
		if (!mBillingService.isAdsActive()) {
			mBannersService.hide();
		}
	}

	/** Hands the app state to the game. */
	protected native void setState(int state);

	@Override
	protected void onResume() {
		super.onResume();
		mGLSurfaceView.onResume();
		mBillingService.activityResumes();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mGLSurfaceView.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing service gets each result first. Only results it does not claim, where it
		// returns false, reach the superclass.
		if (!mBillingService.activityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// Billing is released before the superclass tears the activity down.
		mBillingService.destroy();
		super.onDestroy();
	}

	private void showDialogMessage(final DialogInfoMessage info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(info.title)
				.setMessage(info.message)
				.setPositiveButton(android.R.string.ok, null);
		// The Details button appears only when a link is given. showMessageBox always passes null,
		// so its dialogs have only OK.
		if (info.detailsLink != null) {
			builder.setNeutralButton("Details", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.detailsLink)));
				}
			});
		}
		builder.show();
	}

	@Override
	public boolean isLogEnable() {
		return LOG_ENABLE;
	}

	@Override
	public void log(String aMessage) {
		Log.d(TAG, aMessage);
	}

	@Override
	public boolean isPurchasedImpl(String name) {
		return mBillingService.isPurchasedImpl(name);
	}

	@Override
	public String getInAppKey() {
		// No key is supplied from this class; it always returns null.
		return null;
	}

	@Override
	public void markInAppAsPurchasedImpl(String aPurchaseID) {
		mBillingService.markInAppAsPurchasedImpl(aPurchaseID);
	}

	@Override
	public void purchase() {
		// purchaseImpl runs later on the main thread, not inside this call.
		mHandler.sendEmptyMessage(ActivityHandlerMessages.HANDLER_PURCHASE);
	}

	@Override
	public void showMessageBox(String title, String message) {
		// obtainMessage plus sendToTarget queues the dialog for the handler, so callers off the UI
		// thread can still show one.
		mHandler.obtainMessage(ActivityHandlerMessages.HANDLER_SHOW_DIALOG, new DialogInfoMessage(title, message, null)).sendToTarget();
	}

	@Override
	public void showInfoMessage(String title, String message, String buttonText) {
		mHandler.obtainMessage(ActivityHandlerMessages.HANDLER_SHOW_INFO_DIALOG, new DialogInfoMessage(title, message, buttonText)).sendToTarget();
	}
}
