/*
 * Lets a pinch on the camera preview change the camera's zoom. The preview's touch listener passes
 * every touch event to a scale detector. The detector's listener reads the current zoom level from
 * the camera parameters, moves it one step in the direction of the pinch and writes the parameters
 * back.
 */
package com.privotec.mobile.services.imagepicker;

import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ImagePickerActivity extends ImagePickerActivityBase {
    
    private ScaleGestureDetector mScaleDetector;
    
    private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on delivering onScale calls for this gesture.
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Log.d("ImagePickerActivity", "onScale");
            // With no camera, returning false tells the detector the event was not handled, so it
            // keeps accumulating the scale factor.
            if ( mCamera == null ) {
                return false;
            }
            
            Camera.Parameters params = mCamera.getParameters();
            
            if ( params.isZoomSupported() == false ) {
                return true;
            }
            
            int zoom = params.getZoom();
            
            // Each onScale event changes the zoom by exactly one step, however large the factor
            // is: zoom 5 with factor 1.3 becomes 6, and a factor of exactly 1 leaves it at 5.
            if ( detector.getScaleFactor() > 1 ) {
                zoom++;
            }
            else if ( detector.getScaleFactor() < 1 ){
                zoom--;
            }
            
            // Clamps the zoom to 0..getMaxZoom(); for example, zoom 0 with factor 0.9 becomes -1
            // here and is set back to 0.
            if ( zoom < 0 ) {
                zoom = 0;
            }
            if ( zoom > params.getMaxZoom() ) {
                zoom = params.getMaxZoom();
            }
            
            Log.d("ImagePickerActivity", "Zoom = " + zoom);
            params.setZoom(zoom);
            
            // The changed parameters take effect only once they are written back to the camera.
            mCamera.setParameters(params);
            
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    };
    
    private View.OnTouchListener mPreviewTouchListener = new View.OnTouchListener() {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes every touch, so the preview keeps receiving the later move
            // and up events of the gesture.
            mScaleDetector.onTouchEvent(event);
            return true;
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScaleDetector = new ScaleGestureDetector(getApplicationContext(), mScaleGestureListener);
        mPreview.setOnTouchListener(mPreviewTouchListener);
    }
}
