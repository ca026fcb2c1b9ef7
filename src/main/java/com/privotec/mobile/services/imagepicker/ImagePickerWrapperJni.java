/*
 * Declares native callbacks that report an image pick to native code, either as a cancellation or
 * as pixels with placement values.
 */
package com.privotec.mobile.services.imagepicker;

public class ImagePickerWrapperJni {
    public native void notifyPickingCancelled();
    public native void notifySuccessfulPick(int[] pixels, int width, int height, float normalizedTranslateX, float normalizedTranslateY, float aspectRatioX, float aspectRatioY, boolean isGrowHorizontally);
}
