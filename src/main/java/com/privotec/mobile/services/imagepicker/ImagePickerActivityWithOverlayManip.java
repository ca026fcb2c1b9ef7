/*
 * Lets the user pinch, drag and twist an overlay image shown over the camera preview. Every touch
 * on the preview goes to three detectors in turn. Their listeners update the scale factor,
 * translation offset and rotation angle held by the base class, then call updateOverlay to rebuild
 * the overlay's display matrix from those values. The first change of the overlay logs one
 * analytics event, guarded by mDidManipulation. The redraw done when window focus changes
 * suppresses that log.
 */
package com.privotec.mobile.services.imagepicker;

import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.privotec.mobile.services.gesturedetectors.MoveGestureDetector;
import com.privotec.mobile.services.gesturedetectors.RotateGestureDetector;

public class ImagePickerActivityWithOverlayManip extends ImagePickerActivityBase {

    
    private ScaleGestureDetector mScaleGestureDetector;
    private MoveGestureDetector mMoveGestureDetector;
    private RotateGestureDetector mRotateGestureDetector;

    /**
     * Set to true once the manipulation event has been logged, and also set to true while the
     * focus redraw runs; onCreate starts it at false.
     */
    private boolean mDidManipulation;
    
    
    private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor builds up across events: steps of 1.1 and then 1.2, starting from 1, give
            // 1.32.
            mScaleFactor *= mScaleGestureDetector.getScaleFactor();
            updateOverlay();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    };
    
    private MoveGestureDetector.SimpleOnMoveGestureListener mMoveGestureListener = new MoveGestureDetector.SimpleOnMoveGestureListener() {

        @Override
        public boolean onMoveBegin(MoveGestureDetector moveGestureDetector) {
            return true;
        }

        @Override
        public boolean onMove(MoveGestureDetector moveGestureDetector) {
            // The focus delta is the movement since the previous event, so summing the deltas
            // gives the total drag in pixels.
            mTranslationOffset.x += moveGestureDetector.getFocusDelta().x;
            mTranslationOffset.y += moveGestureDetector.getFocusDelta().y;
            updateOverlay();
            return true;
        }

        @Override
        public void onMoveEnd(MoveGestureDetector moveGestureDetector) {
        }
    };
    
    private RotateGestureDetector.SimpleOnRotateGestureListener mRotateGestureListener = new RotateGestureDetector.SimpleOnRotateGestureListener() {

        @Override
        public boolean onRotateBegin(RotateGestureDetector rotateGestureDetector) {
            return true;
        }

        @Override
        public boolean onRotate(RotateGestureDetector rotateGestureDetector) {
            // The angle builds up by subtracting each delta: deltas of 5 and 3, starting from 0,
            // give -8 degrees.
            mRotationAngle -= mRotateGestureDetector.getRotationDegreesDelta();
            updateOverlay();
            return true;
        }

        @Override
        public void onRotateEnd(RotateGestureDetector rotateGestureDetector) {
        }
    };
    
    private View.OnTouchListener mPreviewTouchListener = new View.OnTouchListener() {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Each event goes to all three detectors, so one two-finger gesture can scale, move
            // and rotate the overlay at the same time.
            mScaleGestureDetector.onTouchEvent(event);
            mMoveGestureDetector.onTouchEvent(event);
            mRotateGestureDetector.onTouchEvent(event);
            return true;
        }
    };
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addButtonInstructionsToLayout(relativeLayout);
        mScaleGestureDetector = new ScaleGestureDetector(this, mScaleGestureListener);
        mMoveGestureDetector = new MoveGestureDetector(this, mMoveGestureListener);
        mRotateGestureDetector = new RotateGestureDetector(this, mRotateGestureListener);
        mPreview.setOnTouchListener(mPreviewTouchListener);
        mDidManipulation = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Saving the flag and restoring it after the redraw means a real gesture made afterwards
        // still logs, if none has logged yet.
        boolean didManipulation = mDidManipulation;
        mDidManipulation = true; // placing the overlay is no manipulation: keep it from logging one
        updateOverlay();
        mDidManipulation = didManipulation;
    }
    
    private void updateOverlay() {
        // Gestures or focus changes can arrive before the overlay view exists. In that case
        // nothing is drawn and nothing is logged.
        if ( mOverlayImageView == null ) {
            Log.d("ImagePickerActivity", "mOverlayImageView is null in updateOverlays, no need to update overlays");
            return;
        }
        
        if ( mDidManipulation == false ) {
            mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "Manipulation", false);
            mDidManipulation = true;
        }
        
        // The post calls apply in order. First comes rotation about the overlay's own centre, then
        // the base scale and base translation, with the translation multiplied by the base scale.
        // Next comes the user's scale about the centre of the base-scaled overlay, and last the
        // drag offset. For a 200x100 overlay with base scale 2, the rotation pivot is (100, 50)
        // and the user scale pivot is (200, 100).
        Matrix overlayDisplayMatrix = new Matrix();
        overlayDisplayMatrix.postRotate(mRotationAngle, mOverlay.getWidth() / 2.0F, mOverlay.getHeight() / 2.0F);
        
        overlayDisplayMatrix.postScale(mBaseOverlayScale.x, mBaseOverlayScale.y);
        overlayDisplayMatrix.postTranslate(mBaseOverlayScale.x * mBaseOverlayTranslation.x, mBaseOverlayScale.y * mBaseOverlayTranslation.y);
        
        overlayDisplayMatrix.postScale(mScaleFactor, mScaleFactor, 
                mOverlay.getWidth() * mBaseOverlayScale.x / 2, 
                mOverlay.getHeight() * mBaseOverlayScale.y / 2);
        overlayDisplayMatrix.postTranslate(mTranslationOffset.x, mTranslationOffset.y);
        mOverlayImageView.setImageMatrix(overlayDisplayMatrix);
    }
}
