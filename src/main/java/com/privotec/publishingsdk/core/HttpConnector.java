/*
 * Performs HTTP work over HttpURLConnection: it can POST a JSON body and return the status, stream
 * a response into a file, or read a response into a UTF-8 string. Relative paths are joined to the
 * domain given at construction. A file download first checks free disk space, then records the
 * status code, content length and bytes read in fields so that status and progress can be polled.
 * While bytes stream, it keeps the connection in a volatile field, which lets cancel() stop the
 * copy loop at the next chunk.
 */
package com.privotec.publishingsdk.core;

import android.os.StatFs;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.PublishingSDKAppLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class HttpConnector implements Connector {
	private static final String TAG = HttpConnector.class.getSimpleName();
	private ConnectorStatus mStatus = ConnectorStatus.NotInitialized;
	/**
	 * Set to true when free space is too small; after a caught exception, it is set to whether
	 * that exception was an IOException.
	 */
	private boolean mHadIOException = false;
	private String mDomain;
	private Map<String, List<String>> mResponseHeaders;
	private int mResponseCode;
	private int mContentLength;

	private int mTotal;
	
	public HttpConnector(String domain) {
		mDomain = domain;
		// Starts at 500 so that getResponseCode reports a failure before any request is made.
		mResponseCode = 500;
	}

	/**
	 * Sends the data as a UTF-8 JSON POST and returns the status code. A malformed URL or an I/O
	 * error also yields 500, the same as a server error. The length header counts bytes, not
	 * chars, so "é" counts as 2.
	 */
	public int postData(String url, String data) {
		try {
			URL targetUrl = new URL(url);
	     	HttpURLConnection connection = (HttpURLConnection)targetUrl.openConnection();
	     	connection.setRequestMethod("POST");
	     	connection.setRequestProperty("content-type", "application/json");
	     	byte[] body = data.getBytes("UTF-8");
	        connection.setRequestProperty("content-length", Integer.toString(body.length));
	    	connection.setUseCaches(false);
	    	connection.setDoOutput(true);

	    	connection.connect();
	    	DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
	    	wr.write(body);
	    	wr.flush();
	    	wr.close(); 
	    	return connection.getResponseCode();
		}
		catch (MalformedURLException e) {
			Log.e(TAG, "postData MalformedURLException: " + e.getMessage());
		}
		catch (IOException e) {
			Log.e(TAG, "postData IOException: " + e.getMessage());
		}
		return 500;
	}
	
	@Override
	public boolean startDownload(String resourcePath, String outputDir) {
		String target = resourcePath.substring(resourcePath.lastIndexOf('/') + 1);
		if (target.contains("?")) {
			target = target.substring(0, target.indexOf("?"));
		}
		String fullpath = outputDir + "/" + target;
		
		return downloadToFile(resourcePath, fullpath, null);
	}
	
	public boolean startDownload(String resourcePath, String outputDir, Map<String, String> headers) {
		// Unlike the two-argument form, the query is kept in the file name, e.g. b.zip?v=2.
		return downloadToFile(resourcePath, outputDir + "/" + resourcePath.substring(resourcePath.lastIndexOf('/') + 1), headers);
	}
	
	public boolean downloadToFile(String remoteUrl, String fullpath) {
		return downloadToFile(remoteUrl, fullpath, null);
	}
	
	/**
	 * Set only while the copy loop runs. Both isDownloadingToFile and cancel depend on it.
	 */
	private volatile HttpURLConnection mConnection = null; 
	private volatile boolean mIsCancelled = false;
	
	public boolean downloadToFile(String remoteUrl, String fullpath, Map<String, String> headers) {
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		// Cleared so that a cancel left from an earlier download doesn't abort this one.
		mIsCancelled = false;
		try {
			String fullUrl = remoteUrl;
			if (remoteUrl.indexOf("http") != 0) {
				ServiceManager.instance().getLogger().log(PublishingSDKAppLogger.HTTP_CONNECTOR, "Url does not start with http - url: " + remoteUrl, PublishingSDKAppLogger.Error);
				fullUrl = mDomain + remoteUrl;
			}
			connection = (HttpURLConnection)new URL(fullUrl).openConnection();
			if (headers != null) {
				for(Map.Entry<String, String> h : headers.entrySet()) {
					connection.setRequestProperty(h.getKey(), h.getValue());
				}
			}
			connection.connect();
			mResponseCode = connection.getResponseCode();
			// A 304 counts as success without writing the file. The finally block still runs, so
			// mConnection is cleared and the connection is closed.
			if (mResponseCode == 304) {
				Log.d(TAG, "resource wasn't modified, no need to download");
				mConnection = connection;
				mStatus = ConnectorStatus.Ready;
				return true;
			}
			// Any other code fails, including other 2xx codes such as 206.
			if (mResponseCode != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "startDownload: Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage()); 
				mStatus = ConnectorStatus.Failed;
	        	return false;							
			}
			
			// This is -1 when the server sends no length, which skips the space check.
			mContentLength = connection.getContentLength();
			// make sure there is enough space to download
			if (mContentLength > 0) {
				StatFs stat = new StatFs(new File(fullpath).getParent());
		        // Both factors are cast to long first, so a value like 4096-byte blocks ×
		        // 1,000,000 blocks doesn't overflow int.
		        @SuppressWarnings("deprecation")
				long availableSpace = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
		        // Running short of space sets the flag but leaves mStatus unchanged.
		        if (availableSpace < mContentLength) {
		        	mHadIOException = true;
		        	return false;
		        }
			}	        
	
			// Published only when streaming begins, so cancel() returns false during the connect
			// and header phase.
			mConnection = connection;
			// download the file
			input = connection.getInputStream();
			output = new FileOutputStream(fullpath);
	
			byte data[] = new byte[4096];
			int count;
			mTotal = 0;
			while ((count = input.read(data)) != -1) {
				// Checked after each 4096-byte read. The partial file is deleted and mStatus is
				// left as it was.
				if (mIsCancelled) {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
					new File(fullpath).delete();
					return false;
				}
				// This running total feeds getDownloadPercentage.
				mTotal += count;
				output.write(data, 0, count);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "startDownload: " + e.getMessage());
			mStatus = ConnectorStatus.Failed;
			mHadIOException = e instanceof IOException;
        	return false;			
		} 
		finally {
			try {
				if (output != null) 
					output.close();
				if (input != null)
					input.close();
			}
			catch (IOException ignored) { }
			// Cleared on every exit, so afterwards isDownloadingToFile is false and cancel has no
			// effect.
			mConnection = null; 
			if (connection != null)
				connection.disconnect();
		}

		// Reached only after the input stream hits end of stream.
		mStatus = ConnectorStatus.Ready;
		return true;
	}
	
	public int getResponseCode() {
		return mResponseCode;
	}
	
	public String getHeader(String key) {
    	if (mConnection == null)
    		return null;
    	
    	return mConnection.getHeaderField(key);
    }
	
	public String startDownload(String callUrl) {
		return startDownload(callUrl, (Map<String, String>)null);
	}
	
	/**
	 * Buffers the whole body in memory and decodes it as UTF-8. It returns null for a 304, for any
	 * other non-200 code, or on an exception. After a 200 or 304, mConnection stays set because
	 * this finally block doesn't clear it.
	 */
	public String startDownload(String callUrl, Map<String, String> headers) {
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		try {
			String fullUrl = callUrl;
			if (callUrl.indexOf("http") != 0)
				fullUrl = "http://" + mDomain + callUrl;
			URL urlCall = new URL(fullUrl);
			connection = (HttpURLConnection)urlCall.openConnection();
			if (headers != null) {
				for(Map.Entry<String, String> h : headers.entrySet()) {
					connection.setRequestProperty(h.getKey(), h.getValue());
				}
			}
			connection.connect();

			mResponseCode = connection.getResponseCode();
			if (mResponseCode == 304) {
				Log.d(TAG, "resource wasn't modified, no need to download");
				mConnection = connection;
				return null;
			}
			else if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "startDownload: Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage()); 
				return null;							
			}
	
			mConnection = connection;
			// download the file
			input = connection.getInputStream();
	
			byte data[] = new byte[4096];
			int count;
			mTotal = 0;
			ByteArrayOutputStream sb = new ByteArrayOutputStream();
			while ((count = input.read(data)) != -1) {
				sb.write(data, 0, count);
			}
			
			return sb == null ? null : sb.toString("UTF-8");
		} 
		catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "startDownload: " + e.getMessage());
			return null;			
		} 
		finally {
			try {
				if (output != null) 
					output.close();
				if (input != null)
					input.close();
			}
			catch (IOException ignored) { }			
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	public ConnectorStatus getStatus() {
		return mStatus;
	}

	@Override
	public int getDownloadPercentage() {
		// Truncating integer math, e.g. 1,500 of 6,000 bytes gives 25. It returns -1 when the
		// recorded length is 0.
		return mContentLength == 0 ? -1 : (int)(100.0 * mTotal / mContentLength);		
	}

	public boolean hadIOException() {
		return mHadIOException;
	}

	public boolean isDownloadingToFile() {
		return mConnection != null; 
	}

	/**
	 * Succeeds at most once per download, and only while the copy loop holds mConnection. The loop
	 * then does the actual stop.
	 */
	public boolean cancel() {
		if (!mIsCancelled && isDownloadingToFile()) {
			mIsCancelled = true;
			return true;
		}
		return false;
	}

	public boolean isCancelled() {
		return mIsCancelled;
	}
}
