// Stand-in for the StartApp SDK: the real one loads its ads from StartApp's servers, which are out of
// reach here; only the members Dear Diary calls.
// The banner is a plain blank view that loads as it is made: success is reported on the main looper,
// and a tap on it is reported as a click.
package com.startapp.android.publish.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class Banner extends View {
	public Banner(Activity activity, BannerListener listener) {
		super(activity);
		setOnClickListener(v -> listener.onClick(this));
		new Handler(Looper.getMainLooper()).post(() -> listener.onReceiveAd(this));
	}
}
