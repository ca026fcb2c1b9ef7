/*
 * Detects a double tap, meaning two downs and two ups within 400 ms of the first counted down. A
 * down accepted by the listener's shouldDetectTap starts the gesture and schedules a check on the
 * main thread 400 ms later; that check calls onSendEnd and resets if an up has been seen and the
 * gesture is still in progress. handleInProgressEvent counts the later downs and ups, and a cancel
 * or a late up resets everything. The first down is kept, so getTouchX and getTouchY report where
 * the gesture began.
 */
package com.privotec.mobile.services.gesturedetectors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

public class TapGestureDetector extends BaseGestureDetector {
	
	private static final int GESTURE_LENGTH = 400;
		
	public static interface OnTapGestureListener {
		public void onSendEnd(TapGestureDetector detector);
		
		public boolean shouldDetectTap(TapGestureDetector detector);

	    public boolean onTap(TapGestureDetector detector);
	}

	private final OnTapGestureListener 	mListener;
	
	private int			downCount 	= 0;
	private int			upCount 	= 0;
	
	
    long startTime 		= 0;
    
    MotionEvent	m_DonwEvent = null;
    
    /**
     * An adapter whose shouldDetectTap returns false, so unless it is overridden no gesture ever
     * starts.
     */
    public static class SimpleOnTapGestureListener implements OnTapGestureListener {

		@Override
		public boolean onTap(TapGestureDetector detector) {
			return false;
		}
		
        public boolean shouldDetectTap(TapGestureDetector detector) {
            return false;
        }
        
        public void onSendEnd(TapGestureDetector detector) { };
    }
	
    public TapGestureDetector(Context context, OnTapGestureListener listener) {
    	super(context);
        this.mListener = listener;
    }
	
	
	
	@Override
	protected void handleStartProgressEvent(int actionCode, MotionEvent event) {

		super.handleStartProgressEvent(actionCode, event);
		
		switch (actionCode) {
    	case MotionEvent.ACTION_DOWN:
    		
            resetState();
            
            // Copied because the framework may recycle the event it passes in; getTouchX and
            // getTouchY read this copy.
            m_DonwEvent = MotionEvent.obtain(event);
            m_event = null;
            
            // If the listener declines, the counters stay reset and no gesture is in progress, but
            // the down is still stored for getTouchX and getTouchY.
            boolean bok = mListener.shouldDetectTap(this);
            
            if(!bok) {
            	break;
            }
            
            downCount++;
            startTime = System.currentTimeMillis();
            mGestureInProgress = true;
            
	        // schedule the end notification and reset
	        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

	            @Override
	            public void run() {
	            	// Fires only if an up has arrived and no double tap or cancel has reset the
	            	// gesture in the meantime.
	            	if((m_event != null) && mGestureInProgress) {
	            		onSendEnd(); 
	            		reset();
	            	}
	            }
	        }, GESTURE_LENGTH);
	            
        	break;
    }
	}
	

	@Override
	protected void handleInProgressEvent(int actionCode, MotionEvent event) {
		switch (actionCode) {
    	case MotionEvent.ACTION_DOWN:
    		
            // A down after the window has run out restarts the count at one from now, instead of
            // ending the gesture.
            if ( System.currentTimeMillis() - startTime < GESTURE_LENGTH) {
                downCount++;
            }
            else {
                upCount = 0;
                downCount = 1;
                startTime = System.currentTimeMillis();
            }
            
            break;
        case MotionEvent.ACTION_UP:
        	
        	m_event = MotionEvent.obtain(event);
        	
            // Example: a down at 0 ms, an up at 100, a down at 200 and an up at 300 bring both
            // counts to 2 and fire onTap.
            if ( System.currentTimeMillis() - startTime < GESTURE_LENGTH) {
                upCount++;
                
                // Double tap: two downs and two ups within GESTURE_LENGTH
                if ((upCount  >= 2) && (downCount >= 2)) {
                	mListener.onTap(this);
                	reset();
                }
            }
            else {
            	// An up 400 ms or more after the start resets everything.
            	reset();
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        	reset();
        	break;
            
        default:
            break;
        }
		
	}
   
	/**
	 * Clears the counters and the stored up event but keeps the stored down event.
	 */
	public void reset() {
       resetState();

       upCount = 0;
       downCount = 0;
       startTime = 0;
       
       m_event = null;
    }
	
	public void onSendEnd() {
		mListener.onSendEnd(this);
	}
	
	public float getTouchX() {
		return m_DonwEvent.getX(0);
	}
	
	public float getTouchY() {
		return m_DonwEvent.getY(0);
	}
}
