// Stand-in for the InMobi 4 SDK: the real one loads its ads from InMobi's servers, which are out of
// reach here; only the members Dear Diary calls.
// The banner is a plain blank view; loadBanner() succeeds on the main looper, and a tap on the
// banner is reported as an interaction.
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.inmobi.commons.AnimationType;

import java.util.HashMap;
import java.util.Map;

public class IMBanner extends View {
	private static final String TAG = IMBanner.class.getSimpleName();

	// InMobi slot size ids
	public static final int INMOBI_AD_UNIT_728X90 = 11;
	public static final int INMOBI_AD_UNIT_468X60 = 12;
	public static final int INMOBI_AD_UNIT_320X50 = 15;

	private final String mPropertyId;
	private final int mSlotSize;
	private int mRefreshInterval;
	private AnimationType mAnimationType;
	private Map<String, String> mRequestParams = new HashMap<>();
	private IMBannerListener mListener;

	public IMBanner(Activity activity, String propertyId, int slotSize) {
		super(activity);
		mPropertyId = propertyId;
		mSlotSize = slotSize;
		setOnClickListener(v -> {
			if (mListener != null) {
				mListener.onBannerInteraction(this, new HashMap<String, String>());
			}
		});
	}

	public void setRefreshInterval(int seconds) {
		mRefreshInterval = seconds;
	}

	public void setAnimationType(AnimationType animationType) {
		mAnimationType = animationType;
	}

	public void setRequestParams(Map<String, String> params) {
		mRequestParams = params;
	}

	public void setIMBannerListener(IMBannerListener listener) {
		mListener = listener;
	}

	/**
	 * Succeeds once only. Refresh interval and animation are just logged, whereas InMobi reloads
	 * on that interval.
	 */
	public void loadBanner() {
		Log.d(TAG, "loadBanner " + mPropertyId + " slot " + mSlotSize + " refresh " + mRefreshInterval
				+ " animation " + mAnimationType + " params " + mRequestParams);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener != null) {
				mListener.onBannerRequestSucceeded(this);
			}
		});
	}

	public void destroy() {
		mListener = null;
	}
}
