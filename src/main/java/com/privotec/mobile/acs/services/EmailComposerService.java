/*
 * Builds email intents and saves screenshots on behalf of an activity. Screenshot requests take a
 * bitmap from the screenshot interface, or a magenta placeholder, write it as JPEG into the public
 * Pictures directory and ask the media scanner to index it. sendMail and the region overload of
 * saveToPhotoGallery do their work on a new thread and return at once, and the mail chooser is
 * launched back on the UI thread. setMainActivity and setScreenShotInterface must be called first,
 * because most methods dereference both without checks.
 */
package com.privotec.mobile.acs.services;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.view.Display;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@Singleton
public class EmailComposerService {
    /**
     * Used for assets, logging, display size and UI-thread posting.
     */
    private BaseActivity mainActivity;
    /**
     * Its takeScreenShot result may be null, which triggers the placeholder path in takeScreenShot
     * below.
     */
    private TakeScreenShotInterface screenShotInterface;
    
    
    @Inject ApplicationService applicationService;

    public void setMainActivity(BaseActivity mainActivity) {
        this.mainActivity = mainActivity;
    }


    public void setScreenShotInterface(TakeScreenShotInterface ssInterface) {
        this.screenShotInterface = ssInterface;
    }

    /**
     * Opens the name relative to the app's assets and returns its text, or null when opening or
     * reading throws; failures are printed only when the activity reports logging enabled.
     */
    public String getHTMLContents(String filename){

        // Read text from file
            AssetManager mngr = this.mainActivity.getAssets();
            InputStream is = null;

            try {
                // Initialize a file stream
                is = mngr.open(filename);

                return ReadTextFile(is);
            } catch (IOException e) {
                if (this.mainActivity.isLogEnable()) {
                    System.out.println("Could not read File!!");
                    e.printStackTrace();
                }
            }catch (Exception e) {
                if (this.mainActivity.isLogEnable()) {
                    System.out.println("Something's wrong in reading file");
                    e.printStackTrace();
                }
            }

        return null;
    }	
	
	
    /**
     * Copies the stream in 1024-byte chunks until read returns -1 and decodes the bytes with the
     * platform default charset. On an IOException it still returns whatever was read before the
     * failure.
     */
    public String ReadTextFile(InputStream is){
    	
    	
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try{
            int len;
            while ((len = is.read(buffer)) != -1) {
                bo.write(buffer, 0, len);
            }
            bo.close();
            is.close();
        }catch(IOException e){
            if (this.mainActivity.isLogEnable()) {
                System.out.println("Something's wrong in reading the file");
                e.printStackTrace();
            }
        }
        return bo.toString();
    }
	
    
    /**
     * Names the file by local time with pattern yyyyMMdd-HHmmss, so two calls within the same
     * second target the same file, and the worker deletes any existing copy before writing.
     */
    public void saveToPhotoGallery(final float originX, final float originY, final float width, final float height) {
    	
    	File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    	Date dateNow = new Date ();
    	SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyyMMdd-HHmmss");
    	StringBuilder nowYYYYMMDD = new StringBuilder( dateformatYYYYMMDD.format( dateNow ) );
    	final File screenShotFile = new File(pictureDir, nowYYYYMMDD + ".jpg");
    	Thread thread = new Thread() {
            @Override
            public void run() {
            	// When storage is not mounted, nothing is written and nothing is logged.
            	if(checkExternalMedia()){
            		if (screenShotFile.exists()){
	            		screenShotFile.delete();
            		}
	            	if (!takeScreenShot(screenShotFile.getAbsolutePath(), originX, originY, width,height)){
	            		EmailComposerService.this.mainActivity.log("Screenshot wasn't created.");
	            	} else {
						// The scan makes the saved image visible to gallery apps; its callback
						// only logs the path and URI.
						MediaScannerConnection.scanFile(applicationService.getContext(), new String[] {screenShotFile.getAbsolutePath()}, null, 
								new MediaScannerConnection.OnScanCompletedListener() {
									@Override
									public void onScanCompleted(String path, Uri uri) {
										EmailComposerService.this.mainActivity.log("ExternalStorageScanned " + path + ":");
										EmailComposerService.this.mainActivity.log("ExternalStorage-> uri=" + uri);
									}
								});
					}
            	}
            }
    	};
    	thread.start();
   }
    
    
    /**
     * Moves an existing file into Pictures under a timestamped .jpg name with renameTo, which
     * returns false when the move cannot be done, such as a missing source. Only a successful move
     * is scanned.
     */
    public void saveToPhotoGallery(final String fileName) {

    	File file = new File(fileName);
    	File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    	Date dateNow = new Date ();
    	SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyyMMdd-HHmmss");
    	StringBuilder nowYYYYMMDD = new StringBuilder( dateformatYYYYMMDD.format( dateNow ) );
    	File newFile = new File(pictureDir, nowYYYYMMDD + ".jpg");
    	if(file.renameTo(newFile)){
    		System.out.println("File is moved successful!");
    		MediaScannerConnection.scanFile(applicationService.getContext(), new String[] {newFile.toString()}, null, 
    				new MediaScannerConnection.OnScanCompletedListener() {
    					@Override
    					public void onScanCompleted(String path, Uri uri) {
    						EmailComposerService.this.mainActivity.log("ExternalStorageScanned " + path + ":");
    						EmailComposerService.this.mainActivity.log("ExternalStorage-> uri=" + uri);
    					}
    				});
    	}else{
    		System.out.println("File is failed to move!");
    	}	
    }
    
    /**
     * The worker thread fills an ACTION_SEND intent. A non-empty attachment path takes precedence,
     * and a screenshot is captured only when that path is null or empty and takeCapture is true.
     * The capture always goes to AppScreenShot.jpg, replacing the previous one.
     */
    public void sendMail(final String mailTo, final String mailSubject, final String mailBody, final String attachmentFilePath, final float originX, final float originY, final float width, final float height, final boolean takeCapture) {

    	File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    	final File screenShotFile = new File(pictureDir, "AppScreenShot.jpg");
    	Thread thread = new Thread() {
            @Override
            public void run() {
        		final Intent i = new Intent(Intent.ACTION_SEND);
        		i.setType("text/html");
        		i.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo });
        		i.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
        		// Converts the HTML markup into styled text, so the mail app receives a formatted
        		// body rather than raw tags.
        		i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mailBody));
                if ((attachmentFilePath != null) && (attachmentFilePath.length() != 0)) {
            		// Take attachment
                    File dir = applicationService.getExternalFilesDir();
                    // The external files directory only gates this branch; the attachment itself
                    // is resolved from attachmentFilePath as given.
                    if (dir != null) {
                        File attachmentFile = new File("", attachmentFilePath);
            		
                        boolean exists = attachmentFile.exists();
                        if (exists) {

                            // A file that decodes as an image is rewritten in place as JPEG at
                            // quality 60; a file that does not decode gives null and is attached
                            // unchanged.
                            Bitmap bmp = BitmapFactory.decodeFile(attachmentFilePath,null);
                    		FileOutputStream fOut;

                            if (bmp != null) {
                                try {
                                    fOut = new FileOutputStream(attachmentFilePath);
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
                                    fOut.flush();
                                    fOut.close();
                                } catch (FileNotFoundException e) {
                            		System.out.println("Screenshot wasn't created.");
                                } catch (IOException e) {
                            		System.out.println("Screenshot wasn't created.");
                                }
                            }


                            Uri uri = Uri.fromFile(attachmentFile);
                            i.putExtra(Intent.EXTRA_STREAM, uri);

                            } else {
                        		EmailComposerService.this.mainActivity.log("Screenshot wasn't created.");
                            }
                        }

            	} else {
            		// Take Screenshot
		    		if (takeCapture) {
                		// If storage is unmounted or capture fails, the intent is still sent,
                		// without an attachment.
                		if(checkExternalMedia()){
	                		if (screenShotFile.exists()){
                        		screenShotFile.delete();
	                		}
	                    	if (takeScreenShot(screenShotFile.getAbsolutePath(), originX, originY, width,height)){
		                		if (screenShotFile.exists()){
		                			Uri uri = Uri.fromFile(screenShotFile);
		                			i.putExtra(Intent.EXTRA_STREAM, uri);
		                		} else {
		                    		EmailComposerService.this.mainActivity.log("Screenshot wasn't created.");
		                		}
	                    	}
                		}
		    		}
            	}
                // Launching is posted to the UI thread, and the chooser lets the user pick which
                // app sends the mail.
                try {
                	EmailComposerService.this.mainActivity.runOnUiThread( new Runnable() {
                	    @Override
                	    public void run() {
                    		EmailComposerService.this.mainActivity.startActivity(Intent.createChooser(i, "Send mail..."));
                	    }
                	} );

                } catch (ActivityNotFoundException ex) {
                	EmailComposerService.this.mainActivity.log("There are no email clients installed.");
                }
            }
    	};
    	thread.start();
   }

    /**
     * Probes write access by creating DemoPicture.jpg in Pictures and reporting whether it exists
     * afterwards, so a file left by an earlier call also yields true.
     */
    public boolean canSave(){
        if(!this.checkExternalMedia()){
            return false;
        }
        //Check by trying to write to file  - is one available?
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(path, "DemoPicture.jpg");
        try {
            //noinspection ResultOfMethodCallIgnored
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.exists();
    }
    

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount gives false.
	 */
	public boolean checkExternalMedia(){
	      String state = Environment.getExternalStorageState();
	      return (Environment.MEDIA_MOUNTED.equals(state));
	}
    
    /**
     * Formats the current minute in the fixed "PST" zone, whatever the device's zone is.
     */
    public String getDateTime() {
        DateFormat df = new SimpleDateFormat("MM-dd-yyyy_HH:mm");
        df.setTimeZone(TimeZone.getTimeZone("PST"));

        return df.format(new Date());
    }

    
    /**
     * Returns true once the JPEG (quality 80) is written and a scan is requested; any exception,
     * including a bare filename whose parent is null, yields false.
     */
    public boolean takeScreenShot(String filename, float originX, float originY, float width, float height) {
		boolean result = false;

		Bitmap bitmap = this.screenShotInterface.takeScreenShot(originX, originY, width,height);
    	if(bitmap == null)
    	{
    		// No screenshot available: use a blank magenta placeholder of the requested size
    		Display display = this.mainActivity.getWindowManager().getDefaultDisplay();
    		// The region sizes are percentages of the display, rounded up: width 50 on a
    		// 1080-pixel display gives 540, and width 33.3 gives 359.64, which becomes 360.
    		int screenshotWidth = (int) Math.ceil(display.getWidth() * width / 100.0);
    		int screenshotHeight = (int) Math.ceil(display.getHeight() * height / 100.0); 
			Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			bitmap = Bitmap.createBitmap(screenshotWidth, screenshotHeight, conf);
			// The placeholder is saved like a real capture, so callers still get true.
			bitmap.eraseColor(0xffff00ff);
    	}

		try
		{
			File screenShotFile = new File(filename);
			// Creates any missing parent directories before the stream is opened.
			screenShotFile.getParentFile().mkdirs();

			OutputStream fout = new FileOutputStream(screenShotFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
			fout.flush();
			fout.close();

			MediaScannerConnection.scanFile(applicationService.getContext(), new String[] {screenShotFile.toString()}, null, 
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							EmailComposerService.this.mainActivity.log("ExternalStorageScanned " + path + ":");
							EmailComposerService.this.mainActivity.log("ExternalStorage-> uri=" + uri);
						}
					}
			);

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

    	return result;
    }	 
}
