package com.privotec.mobile.services.gesturedetectors;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Base of the gesture detectors: hands touch events to handleStartProgressEvent
 * until a gesture is in progress, then to handleInProgressEvent.
 */
public abstract class BaseGestureDetector {
	protected final Context mContext;
	protected boolean mGestureInProgress;

	protected MotionEvent m_event;
	protected MotionEvent mPrevEvent;

	// Time and distance (first pointer, in pixels) between mPrevEvent and the last event
	protected long mTimeDelta;
	protected float mDistance;

	public BaseGestureDetector(Context context) {
		mContext = context;
	}

	public void onTouchEvent(MotionEvent event) {
		final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
		if (!mGestureInProgress) {
			handleStartProgressEvent(actionCode, event);
		} else {
			handleInProgressEvent(actionCode, event);
		}
	}

	protected void handleStartProgressEvent(int actionCode, MotionEvent event) {
	}

	protected abstract void handleInProgressEvent(int actionCode, MotionEvent event);

	protected void updateStateByEvent(MotionEvent curr) {
		final MotionEvent prev = mPrevEvent;
		mTimeDelta = curr.getEventTime() - prev.getEventTime();
		mDistance = (float) Math.hypot(curr.getX() - prev.getX(), curr.getY() - prev.getY());
	}

	protected void resetState() {
		if (mPrevEvent != null) {
			mPrevEvent.recycle();
			mPrevEvent = null;
		}
		mGestureInProgress = false;
	}
}
