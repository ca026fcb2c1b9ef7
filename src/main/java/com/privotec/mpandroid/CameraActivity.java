/*
 * Captures a photo with the system camera, then shrinks it, turns portrait shots to landscape and
 * saves it as camera.jpg for native code. onCreate asks the camera to write the full image to
 * raw.jpg in the app's external files directory. onActivityResult reads that file back,
 * downsamples it to roughly 1024x768, rotates it if taller than wide, and writes it at JPEG
 * quality 80. It calls finish for any result code.
 */
package com.privotec.mpandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;

import java.io.File;
import java.io.FileOutputStream;

public class CameraActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photo = new File(getExternalFilesDir(null), "raw.jpg");

        // EXTRA_OUTPUT makes the camera save the full image to raw.jpg, which onActivityResult
        // then reads back by the same path.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(photo));

        startActivityForResult(takePictureIntent, 0);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            String rawPhotoPath = new String(getExternalFilesDir(null) + "/raw.jpg");
            Bitmap bitmap = null;
            int scale = 1;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // This pass only fills outWidth and outHeight, without allocating pixels, so the
            // sample size can be picked first.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(rawPhotoPath, options);

            options.inSampleSize = scale;

            int maxHeight = 768;
            int maxWidth =  1024;

            if (options.outHeight > maxHeight || options.outWidth > maxWidth)
            { /* scale image to fit */
              /* calculate vertical and horizontal */
                float vScale = (float)options.outHeight / (float)maxHeight;
                float hScale = (float)options.outWidth / (float)maxWidth;

                // For example, 3264x2448 gives 3.19 on both axes, which rounds to 3. Rounding can
                // also leave the image above the limit: 1100x700 gives 1.07, which rounds to 1, so
                // it is not reduced.
                vScale = Math.round(vScale);
                hScale = Math.round(hScale);
                scale = (int)(vScale > hScale ? vScale : hScale);
                options.inSampleSize = scale;
            }

            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            bitmap = BitmapFactory.decodeFile(rawPhotoPath, options);

            // After the full decode, outWidth and outHeight hold the sampled size, so the crop in
            // createBitmap covers the whole bitmap.
            if (options.outHeight > options.outWidth) {  /* portrait picture */
                Bitmap bitmapSource = bitmap;
                Matrix m = new Matrix();

                m.postRotate(90);

                bitmap = Bitmap.createBitmap(bitmapSource, 0, 0, options.outWidth, options.outHeight,m, true);
            }

            File file = new File(getExternalFilesDir(null), "camera.jpg");
            if (file.exists()) {
                file.delete();
            }

            try {
                FileOutputStream fOut = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                fOut.flush();
                fOut.close();

                // Native code is notified only after camera.jpg has been flushed and closed.
                ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();
                actionUtilsWrapperJni.notifyCameraTookPicture();


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        finish();


    }

}
