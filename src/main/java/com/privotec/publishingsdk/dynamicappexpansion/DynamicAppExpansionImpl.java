/*
 * Tracks each expansion's loading state in a map that several threads share: loadContent marks it
 * InProgress and starts one download thread for it, and the progress loop on the main looper
 * reports it. The download thread later moves the state to Ready or a failure, while cancelLoading
 * sets it back to Idle. Each running download's HttpConnector is kept per content id, so
 * cancelLoading can stop it and a finishing thread can tell whether it is still the current
 * download. When the map has no state or Idle, the state comes from disk by comparing md5.txt with
 * the md5 of the configured url. initialize must run before any other method, since it sets the
 * expansion map and the folder.
 */
package com.privotec.publishingsdk.dynamicappexpansion;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;
import com.privotec.publishingsdk.services.DynamicAppExpansion;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.LoadingStatus;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads the zip of each configured expansion ("expansions": content id to zip url) and unzips it into
 * <cache>/ttpsdk/dynamicAppExpansion/<content id>; md5.txt there names the url it came from.
 */
public class DynamicAppExpansionImpl implements DynamicAppExpansion {
	private static final String TAG = DynamicAppExpansionImpl.class.getSimpleName();
	private static final int PROGRESS_INTERVAL_MS = 1000;

	private PublishingSDKAppInfo mAppInfo;
	private Map<String, Object> mExpansions;
	private DynamicAppExpansionDelegate mDelegate;
	private String mDir;
	private final PublishingSDKFileUtils mFileUtils = new PublishingSDKFileUtils();
	/**
	 * In-memory state per content id; a missing entry or Idle means getContentStatus asks the disk
	 * instead.
	 */
	private final Map<String, LoadingStatus> mStatus = new ConcurrentHashMap<String, LoadingStatus>();
	/**
	 * The connector of the running download per content id; the entry's identity decides which
	 * download thread still owns the content's folder.
	 */
	private final Map<String, HttpConnector> mConnectors = new ConcurrentHashMap<String, HttpConnector>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public void initialize(String store, PublishingSDKAppInfo appInfo, Map<String, Object> config, DynamicAppExpansionDelegate delegate) {
		mAppInfo = appInfo;
		mDelegate = delegate;
		// An empty map in place of a missing "expansions" section keeps the later lookups free of
		// null checks.
		mExpansions = new ConfigurationFetcherHelper(config, null, null).getMap("expansions");
		if (mExpansions == null) {
			mExpansions = Collections.emptyMap();
		}
		mDir = appInfo.getCacheDir() + "/ttpsdk/dynamicAppExpansion/";
	}

	@Override
	public void loadContent(List<String> contentToLoad) {
		for (final String content : contentToLoad) {
			final Object url = mExpansions.get(content);
			LoadingStatus status = getContentStatus(content);
			// Ready also covers content already unzipped in an earlier run whose md5.txt matches
			// the current url, so it is reported at once without downloading.
			if (status == LoadingStatus.Ready) {
				mDelegate.contentDidLoad(Collections.singletonList(content));
			} else if (!(url instanceof String)) {
				Log.e(TAG, "no expansion configured for " + content);
				failed(content, LoadingStatus.FailedNotApplicable);
			} else if (status != LoadingStatus.InProgress) {
				mStatus.put(content, LoadingStatus.InProgress);
				// The connector is registered before the thread starts, so a cancelLoading right
				// after this call can already reach it.
				final HttpConnector connector = new HttpConnector(null);
				mConnectors.put(content, connector);
				new Thread(new Runnable() {
					@Override
					public void run() {
						download(content, (String) url, connector);
					}
				}).start();
				// The first report runs on the caller's thread; later ones repeat once a second on
				// the main looper.
				reportProgress(content);
			}
		}
	}

	private void download(String content, String url, HttpConnector connector) {
		String dir = mDir + content;
		String zip = dir + ".zip";
		// The old folder is removed first, so files from an earlier version never mix with the new
		// unzip.
		mFileUtils.removeFile(dir);
		mFileUtils.makeDir(dir);
		boolean downloaded = connector.downloadToFile(url, zip);
		boolean unzipped = downloaded && new ZipDecompress(zip, dir).unzip();
		// remove(key, value) succeeds only while this connector is still the registered one; after
		// a cancel followed by a new load, the map holds the newer connector and this thread
		// leaves everything to it.
		if (!mConnectors.remove(content, connector)) {
			return; // cancelled and loaded again: the newer download owns dir and zip
		}
		mFileUtils.removeFile(zip);
		// cancelLoading set the state to Idle while the download ran.
		if (mStatus.get(content) != LoadingStatus.InProgress) {
			mFileUtils.removeFile(dir); // cancelled
		} else if (unzipped && mFileUtils.saveStringToFile(dir + "/md5.txt", Utils.md5(url))) {
			mStatus.put(content, LoadingStatus.Ready);
			mDelegate.contentDidLoad(Collections.singletonList(content));
		} else {
			mFileUtils.removeFile(dir);
			// A failure without network is reported as FailedNoConnectivity; any other failure is
			// reported as FailedNotApplicable.
			failed(content, Utils.isNetworkAvailable(mAppInfo.getActivity()) ? LoadingStatus.FailedNotApplicable : LoadingStatus.FailedNoConnectivity);
		}
	}

	private void failed(String content, LoadingStatus status) {
		mStatus.put(content, status);
		mDelegate.contentFailedToLoad(Collections.singletonList(content), status);
	}

	private void reportProgress(final String content) {
		// The loop ends once the state leaves InProgress, whether through Ready, a failure or a
		// cancel.
		if (mStatus.get(content) != LoadingStatus.InProgress) {
			return;
		}
		mDelegate.contentLoadProgressUpdate(Collections.singletonList(content), getLoadingProgress(content));
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				reportProgress(content);
			}
		}, PROGRESS_INTERVAL_MS);
	}

	@Override
	public void cancelLoading(String contentToCancel) {
		if (mStatus.get(contentToCancel) == LoadingStatus.InProgress) {
			mStatus.put(contentToCancel, LoadingStatus.Idle);
			HttpConnector connector = mConnectors.get(contentToCancel);
			if (connector != null) {
				connector.cancel();
			}
		}
	}

	@Override
	public LoadingStatus getContentStatus(String content) {
		LoadingStatus status = mStatus.get(content);
		// For example, right after a restart mStatus is empty; if md5.txt holds the md5 of the
		// current url, the result is Ready, and otherwise Idle.
		if (status == null || status == LoadingStatus.Idle) {
			Object url = mExpansions.get(content);
			String md5File = mDir + content + "/md5.txt";
			String md5 = mFileUtils.isFileExist(md5File) ? mFileUtils.getStringFromFile(md5File) : null;
			status = url instanceof String && Utils.md5((String) url).equals(md5) ? LoadingStatus.Ready : LoadingStatus.Idle;
		}
		return status;
	}

	@Override
	public int getLoadingProgress(String content) {
		LoadingStatus status = getContentStatus(content);
		if (status == LoadingStatus.Ready) {
			return 100;
		}
		HttpConnector connector = mConnectors.get(content);
		// Negative percentages from the connector are reported as 0.
		return status == LoadingStatus.InProgress && connector != null ? Math.max(0, connector.getDownloadPercentage()) : 0;
	}

	@Override
	public String getFileFullPath(String filePath) {
		// Contents are tried in the map's key order, so when two Ready contents hold the same
		// relative path, the first one found wins.
		for (String content : mExpansions.keySet()) {
			String path = mDir + content + "/" + filePath;
			if (getContentStatus(content) == LoadingStatus.Ready && mFileUtils.isFileExist(path)) {
				return path;
			}
		}
		// null when no Ready content holds the file.
		return null;
	}
}
