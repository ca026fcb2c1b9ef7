/*
 * Detects one- or multi-finger drags by overriding BaseGestureDetector hooks. On touch down it
 * records the start point in cocos units, asks the listener whether the touch counts, and starts a
 * VelocityTracker. On each move it averages the pointer positions of the current event and of
 * mPrevEvent to get a pixel delta and a cocos-scaled delta. Once the move passes a distance
 * threshold, it calls onMoveBegin when any velocity component exceeds 10, and otherwise calls
 * onMove; on up or cancel it calls onMoveEnd. The constructor uses Guice member injection to
 * obtain UtilsService for the coordinate factors.
 */
package com.privotec.mobile.services.gesturedetectors;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.privotec.mobile.acs.services.UtilsService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.di.DIModule;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Detects move gestures and reports focal point deltas, also converted to
 * cocos coordinates.
 */
public class MoveGestureDetector extends BaseGestureDetector {   
	/**
	 * Scaled by the larger cocos-to-Android factor; e.g. factors (2, 1.5) give 4.5 * 2 = 9.
	 */
	private static final float MINIMUM_PIXELS_FOR_MOVE = 4.5f;

    /**
     * Listener which must be implemented which is used by MoveGestureDetector
     * to perform callbacks to any implementing class which is registered to a
     * MoveGestureDetector via the constructor.
     *
     * @see MoveGestureDetector.SimpleOnMoveGestureListener
     */
    public static interface OnMoveGestureListener {
        public boolean onMove(MoveGestureDetector detector);
        public boolean onMoveBegin(MoveGestureDetector detector);
        public void onMoveEnd(MoveGestureDetector detector);
        /**
         * Receives raw Android pixel coordinates of the down event; false suppresses onMoveBegin
         * and onMove for that gesture, while onMoveEnd still fires.
         */
        public boolean checkIfInActiveGestureArea(float x,float y);
    }
    
    /**
     * Helper class which may be extended and where the methods may be
     * implemented. This way it is not necessary to implement all methods
     * of OnMoveGestureListener.
     */
    public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {
        public boolean onMove(MoveGestureDetector detector) {
            // Returning false keeps mPrevEvent, so later deltas stay measured from the older
            // event.
            return false;
        }

        public boolean onMoveBegin(MoveGestureDetector detector) {
            return true;
        }

        public void onMoveEnd(MoveGestureDetector detector) {
            // Do nothing, overridden implementation may be used
        }

		@Override
		public boolean checkIfInActiveGestureArea(float x, float y) {
			return true;
		}
    }
    
    private final OnMoveGestureListener mListener;

    private boolean mInActiveGestureArea = false;
    /**
     * Stays false until onMoveBegin has fired for the current gesture.
     */
    private boolean mIsStartMove = false;
    
    private PointF mStartPoint;
    private PointF mCurrFocusInternal;
    private PointF mPrevFocusInternal;
    /**
     * Running sum of pixel deltas; nothing in this class resets it between gestures.
     */
    private PointF mFocusExternal = new PointF();
    private PointF mFocusDeltaExternal = new PointF();
    private PointF mCocosDelta = new PointF();
    
    private VelocityTracker mVelocityTracker = null;
    
    /**
     * Minimum pointer count for begin and move callbacks; e.g. 2 ignores single-finger drags.
     */
    public int mMinTouches = 1;

    /**
     * Shared zero delta reused whenever the pointer count differs between events.
     */
    private static final PointF FOCUS_DELTA_ZERO = new PointF();
    
    private PointF mAndroidToCocosFactor;
    
    @Inject 
    private UtilsService mUtilsService;

    public PointF getStartPoint() {
    	return mStartPoint;
    }
    
    public float getXVelocity() {
    	// Pixels per second, because computeCurrentVelocity(1000) is called before reading; 0 when
    	// no tracker exists.
    	return (mVelocityTracker != null) ? mVelocityTracker.getXVelocity() : 0;
    }
    
    public float getYVelocity() {
    	return (mVelocityTracker != null) ? mVelocityTracker.getYVelocity() : 0;
    }
    
    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        super(context);
        mStartPoint = new PointF();
        mListener = listener;    	
        //Initiate DI
        try {
			// If this fails, mUtilsService remains null when the factor lookup below runs.
			Injector injector = DI.createInjector(new DIModule(context));
			injector.injectMembers(this);

		} catch (Exception e) {
			if (Cocos2dxActivity.LOG_ENABLE) {
				System.out.println("MoveGestureDetector - Injector failed.");
			}
		}
        
        // Cached once; a later change in screen metrics is not picked up.
        mAndroidToCocosFactor = mUtilsService.getFactorFromAndroidToCocos(context);
    }
    
    private void validateVelocityTracker() {
        if ( mVelocityTracker == null ) {
        	// Obtained lazily because the tracker is recycled and cleared to null at the end of
        	// each gesture.
        	mVelocityTracker = VelocityTracker.obtain();
        }
        
    }
    
	@Override
	protected void handleStartProgressEvent(int actionCode, MotionEvent event) {
		
		super.handleStartProgressEvent(actionCode, event);

        switch (actionCode) {				 			
        	case MotionEvent.ACTION_DOWN:
				
	            resetState();	// In case we missed an UP/CANCEL event
	            
	            // Copies are kept because Android may reuse the dispatched event after this call
	            // returns.
	            m_event = MotionEvent.obtain(event);
	            mIsStartMove = false;
				mPrevEvent = MotionEvent.obtain(event);
				mTimeDelta = 0;
				// Start point in cocos units; e.g. 300 px with factor 0.5 gives 150.
				mStartPoint.x = m_event.getX() * mAndroidToCocosFactor.x;
				mStartPoint.y = m_event.getY() * mAndroidToCocosFactor.y;
				mInActiveGestureArea = mListener.checkIfInActiveGestureArea(m_event.getX(),m_event.getY());
				
				validateVelocityTracker();
				// Clear in case samples remain from an earlier gesture.
				mVelocityTracker.clear();
				mVelocityTracker.addMovement(event);
	            
				// mPrevEvent is a copy of this same event, so the first delta is zero.
				updateStateByEvent(event);
				
				break;
	        case MotionEvent.ACTION_MOVE:
	        	mGestureInProgress = true;
	            
	            // Rebuilds the previous event when no down was seen, so updateStateByEvent has
	            // something to compare against.
	            if (mPrevEvent == null) {
	            	resetState();
	            	mPrevEvent = MotionEvent.obtain(event);
	            	mTimeDelta = 0;
	            	updateStateByEvent(event);
	            }
	        	break;
        }
	}

	@Override
	protected void handleInProgressEvent(int actionCode, MotionEvent event) {

        switch (actionCode) {				 
        	
        	case MotionEvent.ACTION_DOWN:
				break; 
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL:
	            
	            // A null tracker means none was started or it was already recycled, and then
	            // onMoveEnd is skipped.
	            if (mVelocityTracker != null) {
					mVelocityTracker.addMovement(event);
					mVelocityTracker.computeCurrentVelocity(1000);
	            	mListener.onMoveEnd(this);	            	
	            	try {
	            		mVelocityTracker.recycle();
	            	} catch(IllegalStateException ex) {
	            		if (Cocos2dxActivity.LOG_ENABLE) {
	            			System.out.println("handleInProgressEvent - prevented exception at mVelocityTracker.recycle()");
	            			ex.printStackTrace();
	            		}
	            	}
	            		
	            	mVelocityTracker = null;
	            }
	            
	        	// Runs even without a tracker, so the next gesture starts from a clean state.
	        	resetState();
	            break;
	        case MotionEvent.ACTION_MOVE:
	            // Runs before the threshold check, so deltas update even for moves below the
	            // threshold.
	            updateStateByEvent(event);
	  	
	            PointF p1 = mUtilsService.getFactorFromCocosToAndroid(mContext);
	            double dMinDist = MINIMUM_PIXELS_FOR_MOVE * Math.max(p1.x, p1.y);
	            		
	            // Prevent (smury) jitter in case of small movements
            	if(this.mDistance > dMinDist) {
            		
            		validateVelocityTracker();
					mVelocityTracker.addMovement(event);
					mVelocityTracker.computeCurrentVelocity(1000);
            		
            		if(event.getPointerCount() >= mMinTouches) {

            			float xv = getXVelocity();
            			float yv = getYVelocity();
            			
            			if(mInActiveGestureArea) {
            				// Trace: xv = 12 calls onMoveBegin; xv = -5 and yv = 8 fall to the
            				// else branch and call onMove.
            				if(!mIsStartMove && (xv > 10 || yv > 10 || xv < -10 || yv < -10)) {
            					mListener.onMoveBegin(this);
            					mIsStartMove = true;
            				} else {
	            				boolean updatePrevious = mListener.onMove(this);
	            				
	        		            // Replacing mPrevEvent makes the next delta relative to this
	        		            // event; the old copy is recycled to free it.
	        		            if (updatePrevious) {
	        		            	mPrevEvent.recycle();
	                                mPrevEvent = MotionEvent.obtain(event);
	        		            }
            				}
            			}
            		}
            	}
            }
	}
	
	@Override
	protected void updateStateByEvent(MotionEvent curr) {
		
		super.updateStateByEvent(curr);
		
		final MotionEvent prev = mPrevEvent;
        
        mCurrFocusInternal = determineFocalPoint(curr);
        mPrevFocusInternal = determineFocalPoint(prev);
		
        // Check if we have a sudden jump in the pointer positions
        boolean mSkipNextMoveEvent = prev.getPointerCount() != curr.getPointerCount();
        mFocusDeltaExternal = mSkipNextMoveEvent ? FOCUS_DELTA_ZERO : new PointF(mCurrFocusInternal.x - mPrevFocusInternal.x, mCurrFocusInternal.y - mPrevFocusInternal.y);
        
        // Cocos delta is the pixel delta scaled per axis by the Android-to-cocos factor.
        mCocosDelta.x = mFocusDeltaExternal.x * mAndroidToCocosFactor.x;
        mCocosDelta.y = mFocusDeltaExternal.y * mAndroidToCocosFactor.y;
        mFocusExternal.x += mFocusDeltaExternal.x;
        mFocusExternal.y += mFocusDeltaExternal.y;
	}
	
	private PointF determineFocalPoint(MotionEvent e) {
		
        // Number of fingers the user is using on the screen
        final int pCount = e.getPointerCount();
        float x = 0;
        float y = 0;
        
        for (int i = 0; i < pCount; i++) {
            x += e.getX(i);
            y += e.getY(i);
        }
        
        // A MotionEvent carries at least one pointer, so pCount is never zero here.
        return new PointF(x / pCount, y / pCount);
    }
	
    /**
     * Return the X coordinate accumulated from the focal point deltas.
     *
     * @return accumulated X coordinate in pixels.
     */
    public float getFocusX() {
        return mFocusExternal.x;
    }
    
    /**
     * Return the Y coordinate accumulated from the focal point deltas.
     *
     * @return accumulated Y coordinate in pixels.
     */
    public float getFocusY() {
        return mFocusExternal.y;
    }
    
    public float getInternalFocusX() {
        // Raw average of the current pointers, unlike getFocusX, which is accumulated from deltas.
        return mCurrFocusInternal.x;
    }
    
    public float getInternalFocusY() {
        return mCurrFocusInternal.y;
    }
    
    public PointF getFocusDelta() {
        return mFocusDeltaExternal;
    }
    
    public PointF getCocosFocusDelta() {
        // The same PointF is updated on every event, so callers that keep it see later values.
        return mCocosDelta;
    }
}
