/*
 * Extracts a zip archive into a target directory and creates subdirectories as entries need them.
 * The constructor creates the target directory. Calling setActivity before unzip lets unzip move a
 * location that contains "/cache/" into the app's own cache directory. unzip streams each entry
 * through a 1 KB buffer and returns false after any exception, true otherwise.
 */
package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDecompress {
	private String mZipFile;
	private String mLocation;
	private PublishingSDKAppInfo mAppInfo;
	private static final String CACHE_DIR = "/cache/";
	
	public ZipDecompress(String zipFile, String location) {
		mZipFile = zipFile;
		mLocation = location;
		dirChecker("");
	}
	
	public void setActivity(Activity aActivity){
		mAppInfo = new PublishingSDKAppInfo(aActivity);
	}

	public boolean unzip() {
		
		// The location must be non-empty, since its last character is read.
		if (mAppInfo != null && mLocation.contains(CACHE_DIR)){
				// Keeps the part after the last "/cache/" and adds a trailing slash:
				// "/x/cache/img" with cache dir "/c" becomes "/c/img/".
				mLocation = mAppInfo.getCacheDir() + mLocation.substring(mLocation.lastIndexOf(CACHE_DIR) + CACHE_DIR.length() - 1) + (mLocation.charAt(mLocation.length() - 1) == '/' ? "" : "/");
		}else	
			mLocation = mLocation + (mLocation.charAt(mLocation.length() - 1) == '/' ? "" : "/");
		
		ZipInputStream zipIn = null;
		FileOutputStream fileOut = null;
		try {
			FileInputStream fileInput = new FileInputStream(mZipFile);
			zipIn = new ZipInputStream(fileInput);
			ZipEntry entry = null;
			while ((entry = zipIn.getNextEntry()) != null) {
				Log.v("ZipDecompress", "Unzipping " + entry.getName());
				String name = entry.getName();
				// For "a/b/f.txt", index 3 gives "a/b", created before the file is written.
				int index = name.lastIndexOf('/');
				if (index > 0) {
					String filePath = name.substring(0, index);
					dirChecker(filePath);
				}

				if (entry.isDirectory()) {
					dirChecker(entry.getName());
				} else {
					// skip entries that would be written outside the target directory
					File outFile = new File(mLocation + entry.getName());
					if (!outFile.getCanonicalPath().startsWith(new File(mLocation).getCanonicalPath() + File.separator)) {
						Log.e("ZipDecompress", "skipping entry outside target dir " + entry.getName());
						continue;
					}
					fileOut = new FileOutputStream(
							mLocation + entry.getName());
					byte[] unzipData = new byte[1024];
					int count = 0;
					// read returns -1 at the end of the current entry, which ends the copy loop.
					while ((count = zipIn.read(unzipData, 0, 1024)) >= 0) {
						fileOut.write(unzipData, 0, count);
					}

					zipIn.closeEntry();
					fileOut.close();
				}
			}
			zipIn.close();
		} catch (Exception e) {
			Log.e("ZipDecompress", "unzip", e);
			return false;
		} finally {
			// On success both streams were already closed, so these calls close them a second
			// time.
			try {
				if (fileOut != null)
					fileOut.close();
				if (zipIn != null)
					zipIn.close();
			} catch (IOException ignored) { }
		}

		return true;
	}

	private void dirChecker(String dir) {
		File f = new File(mLocation + dir);
		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}
}
