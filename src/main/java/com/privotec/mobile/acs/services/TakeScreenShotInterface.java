/*
 * Declares what a screenshot provider must supply: the screen size, the GL10 context, and a bitmap
 * of a given rectangle.
 */
package com.privotec.mobile.acs.services;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

public interface TakeScreenShotInterface {
	
	int getScreenWidth();
	int getScreenHeight();
	GL10 getGL();
	Bitmap takeScreenShot(float x, float y, float width, float height);
}
