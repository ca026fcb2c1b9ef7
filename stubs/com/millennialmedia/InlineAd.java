// Stand-in for the Millennial Media 6 SDK: the real one loads its ads from Millennial's servers, which
// are out of reach here; only the members Dear Diary calls.
// request() puts a blank view of the asked size into the container and reports success, on the main
// looper; a tap on that view is reported as a click.
package com.millennialmedia;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class InlineAd {
	private static final String TAG = InlineAd.class.getSimpleName();

	public static class AdSize {
		public static final AdSize BANNER = new AdSize(320, 50);
		public static final AdSize FULL_BANNER = new AdSize(468, 60);
		public static final AdSize LEADERBOARD = new AdSize(728, 90);

		public final int width;
		public final int height;

		private AdSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	public static class InlineAdMetadata {
		private AdSize mAdSize = AdSize.BANNER;

		public InlineAdMetadata setAdSize(AdSize adSize) {
			mAdSize = adSize;
			return this;
		}
	}

	// The stand-in's requests never fail, so none is ever handed out.
	public abstract static class InlineErrorStatus {
		public abstract int getErrorCode();
	}

	public interface InlineListener {
		void onRequestSucceeded(InlineAd inlineAd);

		void onRequestFailed(InlineAd inlineAd, InlineErrorStatus errorStatus);

		void onClicked(InlineAd inlineAd);

		void onResize(InlineAd inlineAd, int width, int height);

		void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize);

		void onExpanded(InlineAd inlineAd);

		void onCollapsed(InlineAd inlineAd);

		void onAdLeftApplication(InlineAd inlineAd);
	}

	private final String mPlacementId;
	private final ViewGroup mContainer;
	private InlineListener mListener;

	private InlineAd(String placementId, ViewGroup container) {
		mPlacementId = placementId;
		mContainer = container;
	}

	/**
	 * Unlike InterstitialAd here and the real SDK, this needs no MMSDK.initialize first.
	 */
	public static InlineAd createInstance(String placementId, ViewGroup container) throws MMException {
		if (container == null) {
			throw new MMException("no container for placement " + placementId);
		}
		return new InlineAd(placementId, container);
	}

	public void setListener(InlineListener listener) {
		mListener = listener;
	}

	public void request(InlineAdMetadata metadata) {
		Log.d(TAG, "request " + mPlacementId + " " + metadata.mAdSize.width + "x" + metadata.mAdSize.height);
		new Handler(Looper.getMainLooper()).post(() -> {
			float density = mContainer.getResources().getDisplayMetrics().density;
			View ad = new View(mContainer.getContext());
			ad.setOnClickListener(v -> {
				if (mListener != null) {
					mListener.onClicked(this);
				}
			});
			mContainer.removeAllViews();
			mContainer.addView(ad, new ViewGroup.LayoutParams((int) (metadata.mAdSize.width * density + 0.5f),
					(int) (metadata.mAdSize.height * density + 0.5f)));
			if (mListener != null) {
				mListener.onRequestSucceeded(this);
			}
		});
	}
}
