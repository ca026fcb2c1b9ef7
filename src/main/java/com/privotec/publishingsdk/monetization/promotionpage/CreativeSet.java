/*
 * Reads one promotion-page creative set from its JSON config, downloads and unpacks its zipped
 * resources into a cache directory for one ad unit, and tracks whether those resources are on
 * disk. fromJson must run first: it fills the zip link, A/B percentage, resource list and the
 * on-disk flag that startDownload, verifyOnDisk and toJson then read or update. toJson writes the
 * current flag back into the same JSON object fromJson kept, so a later parse of that object sees
 * the set as already present.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;

import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PSDKEnums;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreativeSet {
	private static final String TAG = CreativeSet.class.getSimpleName();
	
	
	private static final String CREATIVE_SET_COMPRESSED_RESOURCES = "compressedResources";
	private static final String CREATIVE_SET_RESOURCES = "resources";
	private static final String CREATIVE_SET_AB_TESTING = "abTestingPercentage";
	private static final String CREATIVE_SET_EXISTS_ON_DISK = "existsOnDisk";
	
	private List<String> mResources;
	private int mAbTestingPercentage;
	private String mCompressedZipLink;
	private boolean mExistsOnDisk;
	private PublishingSDKFileUtils mFileUtils;
	private PublishingSDKAppInfo mAppInfo;
	private JSONObject mJson;
	
	
	public CreativeSet(PublishingSDKAppInfo appInfo) {
		mAppInfo = appInfo;
		mResources = new ArrayList<String>();
		mFileUtils = new PublishingSDKFileUtils();
	}
	
	/**
	 * Returns false if the zip link or the resources are missing or the JSON can't be read.
	 * Clearing mResources first keeps a repeated parse from appending duplicate links.
	 */
	public boolean fromJson(JSONObject jCreativeSet, String md5ProductionCode) {
		try {
			mResources.clear();
			mJson = jCreativeSet;
			ConfigurationFetcherHelper configHelper = new ConfigurationFetcherHelper(mJson, null, null);
			mCompressedZipLink = configHelper.getString(CREATIVE_SET_COMPRESSED_RESOURCES);
			if (mCompressedZipLink == null) {
				Log.e(TAG, "creative set does not contain a link to resources zip. will ignore it.");
				return false;
			}
			mAbTestingPercentage = configHelper.getInt(CREATIVE_SET_AB_TESTING,100);
			mExistsOnDisk = configHelper.getBool(CREATIVE_SET_EXISTS_ON_DISK, false);
			// The resource links are the values of the resources object, not its keys. An empty
			// object gives no names, so the array comes back null and the check below rejects it.
			JSONObject jRes = mJson.getJSONObject(CREATIVE_SET_RESOURCES);
			JSONArray jNames  = jRes.names ();
			JSONArray jResourcesArray = jRes.toJSONArray(jNames);
			if (jResourcesArray == null || jResourcesArray.length() == 0) {
				Log.e(TAG, "creative set does not contain any resources. will not download.");
				return false;
			}
			for (int i = 0; i < jResourcesArray.length(); i++) {
				String resource = jResourcesArray.getString(i);
				mResources.add(resource);
			}
		} catch (JSONException e) {
			Log.e(TAG, "failed to read CreativeSet from json object, exception: " + e.getMessage());
			return false;
		}	
		// A production code equal to the MD5 of the zip link matches the md5.txt that
		// startDownload writes, so the set counts as on disk even when the JSON flag says
		// otherwise.
		if (md5ProductionCode != null) {
			String shouldBeCompressedResouresdMd5 = Utils.md5(mCompressedZipLink);
			if (md5ProductionCode.equals(shouldBeCompressedResouresdMd5)) {
				mExistsOnDisk = true;
			}
		}
		return true;
	}
	
	public JSONObject toJson()
	{
		JSONObject jReturn = null;
		
		try {
			mJson.put(CREATIVE_SET_EXISTS_ON_DISK, mExistsOnDisk);
			jReturn = mJson;
		} catch (JSONException e) {
			Log.e(TAG, "failed to build json object, exception: " + e.getMessage());
		}
		return jReturn;
	}
	
	
	public PSDKEnums.DownloadStatus startDownload(String adUnitId) {
		PSDKEnums.DownloadStatus dlReturn = PSDKEnums.DownloadStatus.FAILED;
		// Once the set is marked present, no download happens.
		if(mExistsOnDisk) {
			dlReturn = PSDKEnums.DownloadStatus.ALREADY_EXISTS;
		} else {
			String creativeSetDir = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/"+adUnitId;
			mFileUtils.makeDir(creativeSetDir);
			HttpConnector httpConn = new HttpConnector(null);
			String finname=null;
			if (mCompressedZipLink != null) {
				finname = mCompressedZipLink;
				// The query is dropped so the local zip name is the last path segment, for example
				// "x/set.zip?v=2" becomes "x/set.zip" and then "set.zip".
				if(mCompressedZipLink.contains("?")) {
					finname = mCompressedZipLink.substring(0, mCompressedZipLink.indexOf('?'));
				}
				if (!httpConn.startDownload(mCompressedZipLink, creativeSetDir)) {
					Log.e(TAG, "failed to download zip file for adUnit - "+adUnitId);
					return dlReturn;
				}
			} else {
				Log.e(TAG, "internal error - got to download process although there is no link to resources zip. adUnitId - "+adUnitId);
				return dlReturn;
			}
			// The downloaded zip is expected under that bare name inside the ad unit directory.
			String zipFilePath = creativeSetDir + "/" + finname.substring(finname.lastIndexOf('/')+1);
			ZipDecompress zipDecompress = new ZipDecompress(zipFilePath, creativeSetDir);
			if (!zipDecompress.unzip()) {
				Log.e(TAG, "failed to create resources for adUnit - "+adUnitId+" - from zip file.");
				mFileUtils.removeFile(zipFilePath);
				return dlReturn;
			}
			// The zip is deleted after unpacking, and md5.txt records the hash of the link.
			mFileUtils.removeFile(zipFilePath);
			mFileUtils.saveStringToFile(creativeSetDir+"/md5.txt", Utils.md5(mCompressedZipLink));
			
			mExistsOnDisk = true;
			dlReturn = PSDKEnums.DownloadStatus.SUCCEEDED;
		}
		return dlReturn;
	}
	
	public int getAbTestingPercentage() {
		return mAbTestingPercentage;
	}
	
	
	public boolean existsOnDisk() {
		return mExistsOnDisk;
	}
	
	/**
	 * Each resource must exist in the ad unit directory under the last path segment of its link. A
	 * missing file or an empty list clears the flag and returns false. Success returns true but
	 * leaves the flag as it was.
	 */
	public boolean verifyOnDisk(String adUnitId)
	{	
		if (!mResources.isEmpty())
		{
			String creativeSetDir = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/"+adUnitId;
			
			for (String resourceLink : mResources) {
				String resourceLocalName = resourceLink.substring(resourceLink.lastIndexOf('/')+1);
				if (!mFileUtils.isFileExist(creativeSetDir+"/"+resourceLocalName)) {
					mExistsOnDisk = false;
					return mExistsOnDisk;
				}
			}
		}
		else
		{
			mExistsOnDisk = false;
			return mExistsOnDisk;
		}
		
		return true;
	}

}
