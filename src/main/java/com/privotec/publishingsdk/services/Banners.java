/*
 * Contract for a banner that is shown or hidden and reports its height, state and placement.
 */
package com.privotec.publishingsdk.services;

public interface Banners {
	public boolean show();
	public void hide();
	
	public float getAdHeight();

	public boolean isActive();
	public boolean isShown();
	public boolean isBlockingViewNeeded();
	
	public boolean isAlignedToTop();
	public boolean shouldScaleScene();
}
