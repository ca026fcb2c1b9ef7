/*
 * Turns an asset name into an absolute file path. An absolute path is only checked. A copy already
 * in the files dir is reused. Otherwise the asset is copied there first. The result is null when
 * nothing is found or the copy fails.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.core.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Gives the game's APK assets as plain files (copied once into the app's files dir)
@Singleton
public class RepositoryService {

	private static final String TAG = "RepositoryService";

	@Inject
	private ApplicationService applicationService;

	private Activity mMainActivity;

	public void setMainActivity(Activity activity) {
		mMainActivity = activity;
	}

	// Absolute path of the asset "name" (or of an existing absolute file), null when there is none
	public synchronized String resolveFilename(String name) {
		// The method is synchronized, so two callers never copy the same asset into the same
		// temporary file at once.
		if (name == null || name.isEmpty())
			return null;
		if (name.startsWith("/"))
			return new File(name).isFile() ? name : null;

		File file = new File(applicationService.getFilesDir(), name);
		if (file.isFile())
			return file.getAbsolutePath();

		InputStream in;
		try {
			in = applicationService.getContext().getAssets().open(name);
		} catch (IOException e) {
			return null;
		}
		// The copy goes to name.tmp and is renamed only once complete, so the isFile check above
		// never returns a half-written copy.
		File tmp = new File(file.getPath() + ".tmp");
		try {
			// Names with subfolders need their parent folders first.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(tmp);
			try {
				IOUtils.copy(in, out);
			} finally {
				out.close();
			}
			if (!tmp.renameTo(file))
				throw new IOException("cannot rename " + tmp);
			return file.getAbsolutePath();
		} catch (IOException e) {
			Log.e(TAG, "resolveFilename: cannot copy asset " + name, e);
			// A failed copy leaves no temporary file behind.
			tmp.delete();
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public String getBundleID() {
		return applicationService.getContext().getPackageName();
	}

	public boolean deleteFile(String path) {
		return new File(path).delete();
	}
}
