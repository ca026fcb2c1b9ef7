/*
 * Builds a colored strip that sits behind a banner ad and computes the layout params for both the
 * banner and that strip. configureView reads the banner configuration to decide whether the strip
 * is shown, what margin it has and what color it is, and it removes the strip from its layout when
 * it is turned off. getLayoutParams sizes a banner from the display metrics and the banner size
 * class. When asked for the strip, it widens the result to the full screen width and adds the
 * margin. Background color changes are posted to the activity's UI thread, so configureView can be
 * called from any thread.
 */
package com.privotec.publishingsdk.banners;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.utils.Utils;

public class BlockingView extends View {

    /**
     * Needed by setBackgroundColor to post work to the UI thread; set only in the constructor.
     */
    private Activity mActivity = null;
    /**
     * Container that holds the view; its type decides which layout params class getLayoutParams
     * returns, and when it is null getLayoutParams returns null.
     */
    private ViewGroup mLayout = null;
    /**
     * Compared with "landscape" when sizing the strip, so it must be non-null before
     * getLayoutParams is called with blockingView true.
     */
    private String mOrientation = null;

    private boolean mShowBlockingAdsView = false;
    private boolean mShowAtTop = false;
    private boolean mScaleScene = false;
    /**
     * Extra strip height in density-independent units; configureView keeps it within 0..25.
     */
    private int mMargin = 0;

    public BlockingView( Activity activity, ViewGroup layout, String orientation )
    {
        super( activity );
        mActivity = activity;
        mLayout = layout;
        mOrientation = orientation;
    }

    public void configureView( BannersConfiguration bannersConfiguration )
    {
        mScaleScene = bannersConfiguration.getBool( "scaleScene", false );
        // Scaling the scene implies the strip, so scaleScene alone turns it on.
        mShowBlockingAdsView = bannersConfiguration.getBool( "showBlockingAdsView", false ) || mScaleScene;
        mShowAtTop = bannersConfiguration.getBool( "showAdsAtTop", false );

        if ( !mShowBlockingAdsView ) {
            // Removes the view only if it is attached, so a view that was never added is left
            // alone.
            if ( this.getParent() != null && mLayout != null ) {
                mLayout.removeView( this );
            }
        } else if ( mScaleScene ) {
            // In scale mode the strip gets no extra height and a fixed black background, and the
            // margin and color keys are ignored.
            mMargin = 0;
            this.setBackgroundColor( Color.BLACK );
        }
        else {
            mMargin = bannersConfiguration.getInt( "blockingAdsViewMargin", 2 );
            // Clamps the margin, e.g. 30 becomes 25 and -3 becomes 0.
            if ( mMargin > 25 ) {
                mMargin = 25;
            } else if ( mMargin < 0 ) {
                mMargin = 0;
            }
            String color = bannersConfiguration.getString( "blockingAdsViewColor" );
            final int MAX_COLOR_STRING = 8;
            // Only a string of exactly ten characters is accepted. Its first two characters are
            // dropped and the remaining eight must all be hex digits, which Color.parseColor reads
            // as ARGB. Any other input falls back to the default string.
            if ( color == null || color.length() != MAX_COLOR_STRING + 2 ) {
                color = "b2000000";
            } else {
                color = color.substring( 2 );
                if ( !color.matches( "[0-9a-fA-F]+" ) ) {
                    color = "b2000000";
                }
            }
            int colorNum = Color.parseColor( "#" + color );
            this.setBackgroundColor( colorNum );
        }
    }
    
    @Override
    public void setBackgroundColor( int color )
    {
        // Copied to a final local so the anonymous Runnable can capture it.
        final int inputColor = color;
        mActivity.runOnUiThread( new Runnable()
        {
            @Override
            public void run() 
            {
                // Calls View's own implementation; calling the overridden method here would repost
                // itself endlessly.
                BlockingView.super.setBackgroundColor( inputColor );
            } // end of run
        } // end of Runnable
        ); // end of runOnUiThread
    }

    public boolean showBlockingAdsView()
    {
        return mShowBlockingAdsView;
    }

    public ViewGroup.MarginLayoutParams getLayoutParams( Activity activity, boolean blockingView )
    {
        ViewGroup.MarginLayoutParams mlParams = null;

        if (mLayout != null) {
            DisplayMetrics outMetrics = new DisplayMetrics ();
            // Real metrics include system decoration areas and need API 17; older devices fall
            // back to getMetrics.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                activity.getWindowManager().getDefaultDisplay().getRealMetrics( outMetrics );
            } else {
                activity.getWindowManager().getDefaultDisplay().getMetrics( outMetrics );
            }
            if (mLayout instanceof RelativeLayout) {
                RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                mlParams = relParams;
                if ( mShowAtTop )
                    relParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                else
                    relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            if (mLayout instanceof FrameLayout) {
                FrameLayout.LayoutParams relParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                mlParams = relParams;
                if ( mShowAtTop )
                    relParams.gravity = Gravity.TOP;
                else
                    relParams.gravity = Gravity.BOTTOM;
            }
            // Any other layout type gets plain margin params with no top or bottom placement.
            if ( mlParams == null ) {
                mlParams = new ViewGroup.MarginLayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            }
        
            final int AD_HEIGHT = 50;
            final int AD_WIDTH = 320;

            final int LARGE_AD_HEIGHT = 90;
            final int LARGE_AD_WIDTH = 728;

            final int MEDIUM_AD_HEIGHT = 60;
            final int MEDIUM_AD_WIDTH = 468;

            // Sizes are in dp, scaled by density and centered horizontally. For example, the
            // default size at density 2 on a 1080 px wide screen gives 640 x 100 px with
            // leftMargin (1080 - 640) / 2 = 220.
            switch ( Utils.calculateBannerSize(activity, mOrientation) ) {
                case BannerSizeLarge:
                    mlParams.width = (int)(LARGE_AD_WIDTH * outMetrics.density);
                    mlParams.height = (int)(LARGE_AD_HEIGHT * outMetrics.density);
                    mlParams.leftMargin = (outMetrics.widthPixels - (int)(LARGE_AD_WIDTH * outMetrics.density)) / 2;
                    break;
                case BannerSizeMedium:
                    mlParams.width = (int)(MEDIUM_AD_WIDTH * outMetrics.density);
                    mlParams.height = (int)(MEDIUM_AD_HEIGHT * outMetrics.density);
                    mlParams.leftMargin = (outMetrics.widthPixels - (int)(MEDIUM_AD_WIDTH * outMetrics.density)) / 2;
                    break;
                default:
                    mlParams.width = (int)(AD_WIDTH * outMetrics.density);
                    mlParams.height = (int)(AD_HEIGHT * outMetrics.density);
                    mlParams.leftMargin = (outMetrics.widthPixels - (int)(AD_WIDTH * outMetrics.density)) / 2;
                    break;
            }

            // Scale mode stretches the banner to the full screen width with no offset.
            if ( mScaleScene ) {
                mlParams.width = outMetrics.widthPixels;
                mlParams.leftMargin = 0;
            }

            // The strip spans the whole width and is taller than the banner by the margin. For
            // example, margin 2 at density 2 adds 4 px, so a height of 100 becomes 104.
            if ( blockingView ) {
                if ( mOrientation.equals("landscape") ) {
                    // In landscape the longer of the two screen sides is used as the width.
                    mlParams.width = outMetrics.widthPixels > outMetrics.heightPixels ? outMetrics.widthPixels : outMetrics.heightPixels;
                } else {
                    mlParams.width = outMetrics.widthPixels;
                }
                mlParams.leftMargin = 0;
                mlParams.height += mMargin * outMetrics.density;
            }
        }

        return mlParams;
    }
    
}
