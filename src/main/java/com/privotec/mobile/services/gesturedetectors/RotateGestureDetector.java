/*
 * A gesture starts when a second pointer goes down and the listener accepts it. Each two-pointer
 * move is reported. The gesture ends when any pointer lifts or the gesture is cancelled.
 */
package com.privotec.mobile.services.gesturedetectors;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects two finger rotation: the delta is the change of the angle of the line
 * between the first two pointers from the previous to the current event.
 */
public class RotateGestureDetector extends BaseGestureDetector {

	public static interface OnRotateGestureListener {
		public boolean onRotate(RotateGestureDetector detector);
		public boolean onRotateBegin(RotateGestureDetector detector);
		public void onRotateEnd(RotateGestureDetector detector);
	}

	/**
	 * Accepts every start but no move, so each delta is measured from the starting event.
	 */
	public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
		public boolean onRotate(RotateGestureDetector detector) {
			return false;
		}

		public boolean onRotateBegin(RotateGestureDetector detector) {
			return true;
		}

		public void onRotateEnd(RotateGestureDetector detector) {
		}
	}

	private final OnRotateGestureListener mListener;

	private float mPrevAngle;
	private float mCurrAngle;

	public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
		super(context);
		mListener = listener;
	}

	@Override
	protected void handleStartProgressEvent(int actionCode, MotionEvent event) {
		if (actionCode == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() >= 2) {
			resetState();
			// The copy is the reference and also the current event, so the first state has zero
			// time, distance and angle change.
			mPrevEvent = MotionEvent.obtain(event);
			mTimeDelta = 0;
			updateStateByEvent(event);
			// If refused, the detector stays idle and the next second pointer tries again.
			mGestureInProgress = mListener.onRotateBegin(this);
		}
	}

	@Override
	protected void handleInProgressEvent(int actionCode, MotionEvent event) {
		switch (actionCode) {
		// Lifting any pointer ends the gesture, even with three pointers down.
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mListener.onRotateEnd(this);
			resetState();
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() < 2)
				break;
			updateStateByEvent(event);
			// Only a true result moves the reference forward; after false, the next delta still
			// counts from the old reference.
			if (mListener.onRotate(this)) {
				mPrevEvent.recycle();
				mPrevEvent = MotionEvent.obtain(event);
			}
			break;
		}
	}

	@Override
	protected void updateStateByEvent(MotionEvent curr) {
		super.updateStateByEvent(curr);
		mPrevAngle = angle(mPrevEvent);
		mCurrAngle = angle(curr);
	}

	private static float angle(MotionEvent e) {
		return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
	}

	/**
	 * Previous angle minus current angle, in degrees within [-180, 180).
	 */
	public float getRotationDegreesDelta() {
		float delta = mPrevAngle - mCurrAngle;
		// Adding 540 keeps the operand positive. For example, prev 170 and curr -170 give 340,
		// then 880 % 360 = 160, minus 180 = -20.
		return ((delta + 540f) % 360f) - 180f;
	}
}
