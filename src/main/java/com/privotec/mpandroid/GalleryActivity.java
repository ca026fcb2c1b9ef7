/*
 * Launches the system image picker on creation. When the pick returns, it finds the chosen image's
 * file path and EXIF orientation, has the injected UtilsService scale and rotate the image to a
 * target size taken from the launching intent, and hands the pixels to native code through
 * ImagePickerWrapperJni. A JPEG copy is written to the app's external files directory, and
 * ActionUtilsWrapperJni is notified once it is saved. Cancelled or failed picks report
 * cancellation only when the owner flag is set, and the activity finishes after the result.
 */
package com.privotec.mpandroid;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.UtilsService;
import com.privotec.mobile.services.imagepicker.ImagePickerWrapperJni;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GalleryActivity extends Activity {
    /**
     * Keys for extras read from the launching intent in onActivityResult; a missing size defaults
     * to 0 and a missing owner flag to false.
     */
    public static final String IS_OWNER = "com.privotec.mpandroid.galleryActivity.isOwner";
    public static final String TARGET_SIZE_X = "com.privotec.mpandroid.galleryActivity.targetSizeX";
    public static final String TARGET_SIZE_Y = "com.privotec.mpandroid.galleryActivity.targetSizeY";

    /**
     * Filled by the injector in onCreate. If injection fails it stays null, so the transform call
     * throws, which is caught and handled as a cancellation.
     */
    @Inject
    private UtilsService mUtilsService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Injection must finish before the picker returns, since onActivityResult depends on
            // mUtilsService.
            Injector injector = com.privotec.mobile.acs.services.di.DI.createInjector(new com.privotec.mobile.services.di.DIModule(this.getApplicationContext()));
            injector.injectMembers(this);
        }
        catch(Exception e){
            if (Cocos2dxActivity.LOG_ENABLE)
                System.out.println("ImagePickerActivity - Injector failed.");
        }

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        // Request code 0 is not checked later; any result reaching this activity is treated as
        // this pick.
        startActivityForResult(photoPickerIntent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // These extras come from the intent that started this activity, not from data, which the
        // picker supplies.
        boolean isOwner = getIntent().getBooleanExtra(GalleryActivity.IS_OWNER, false);
        int targetSizeX = getIntent().getIntExtra(GalleryActivity.TARGET_SIZE_X, 0);
        int targetSizeY = getIntent().getIntExtra(GalleryActivity.TARGET_SIZE_Y, 0);

        if (resultCode == RESULT_OK) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            // Maps the content URI to a file path through the DATA column; filePath stays null if
            // the cursor is null, empty or lacks that column.
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            String filePath = null;
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (cursor.moveToFirst() && columnIndex != -1) filePath = cursor.getString(columnIndex);
                cursor.close();
            }

            Point targetPointSize = new Point(targetSizeX, targetSizeY);
            Point targetPointSizeAfterRotation;
            int rotationInDegrees = 0;

            targetPointSizeAfterRotation = new Point(targetPointSize);

            try {

                // A null or unreadable path throws here, and the catch keeps rotation at 0 and the
                // unswapped target size.
                ExifInterface exif = new ExifInterface(filePath);
                switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotationInDegrees = 90;
                        // A quarter turn swaps width and height, so a 200x100 target becomes
                        // 100x200 before rotating; the 180 case keeps its shape.
                        targetPointSizeAfterRotation = new Point(targetPointSize.y, targetPointSize.x);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotationInDegrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotationInDegrees = 270;
                        targetPointSizeAfterRotation = new Point(targetPointSize.y, targetPointSize.x);
                        break;

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            Bitmap transformedImage = null;
            try {
                InputStream is = getContentResolver().openInputStream(selectedImage);
                // Decodes from the content stream rather than filePath, so the image can still
                // load when no path was found.
                transformedImage = mUtilsService.transformBitmapData(is, targetPointSizeAfterRotation, false, rotationInDegrees);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(transformedImage == null) {
                if(isOwner) new ImagePickerWrapperJni().notifyPickingCancelled();
                finish();
                return;
            }

            // Pixels are taken before the JPEG is saved, so native code gets them even if the file
            // write fails.
            int transformedImageData[] = mUtilsService.getBitmapPixels(transformedImage);

            // Any earlier camera.jpg is replaced; a failed write is only printed and the pick
            // still counts as successful.
            File file = new File(getExternalFilesDir(null), "camera.jpg");
            if (file.exists()) {
                file.delete();
            }

            try {
                FileOutputStream fOut = new FileOutputStream(file);
                transformedImage.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                fOut.flush();
                fOut.close();

                ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();
                actionUtilsWrapperJni.notifyCameraTookPicture();

            } catch (Exception e) {
                e.printStackTrace();
            }

            ImagePickerWrapperJni callback = new ImagePickerWrapperJni();
            // Reports the pre-rotation target size, e.g. 200x100 even when the transform used
            // 100x200.
            callback.notifySuccessfulPick(transformedImageData, targetPointSize.x, targetPointSize.y, 1, 0, 0, 0, false);

        }
        else {
            if(isOwner) new ImagePickerWrapperJni().notifyPickingCancelled();
        }

        Intent returnIntent = new Intent();
        // Returns the picker's result code to the caller with an empty intent.
        setResult(resultCode, returnIntent);

        finish();

    }


}
