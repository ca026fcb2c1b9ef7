/*
 * Downloads remote resources from the configured CloudFront domain on one background worker thread
 * and saves them to local files. Callers enqueue resource and path pairs with loadRemoteResource;
 * the worker sleeps on m_Sync while the queue is empty, takes one entry at a time and fetches it
 * with request. Each outcome is sent to the native layer through S3ServiceWrapperJni as
 * fileLoaded, fileDoesntExist or fileNotReachable, and configurationService is told about loaded
 * and missing files. internalInit decides whether downloads are possible and starts the worker;
 * log output goes through mainActivity, set with setMainActivity.
 */
package com.privotec.mobile.acs.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.core.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.io.FileUtils;

@Singleton
public class S3Service {

	/**
	 * Provides the Context that hasNetwork uses to reach the ConnectivityManager.
	 */
	@Inject
	private ApplicationService applicationService;
	
	/**
	 * Set in internalInit only when s3CloudFrontDomain is non-empty; the worker checks it before
	 * every download.
	 */
	boolean m_validConfiguration = false;

    private BaseActivity mainActivity;

    public void setMainActivity(BaseActivity a)
    {
        mainActivity = a;
    }

	/**
	 * Supplies s3CloudFrontDomain and receives the fileLoaded and fileDoesNotExists results.
	 */
	@Inject
	ConfigurationService configurationService;
	
	// pre-create bytearray for comparison with fileDoesntExists
	static byte[] fileDoesNotExists = new byte[]{'4', '0', '4'};
	
	@Inject
	public void internalInit () {
		
		try {
			if (this.getCloudFrontDomain() != null)
				m_validConfiguration = true;
		}
		catch (Exception e) {
            mainActivity.log("S3Service::internalInit (Exception) - "+e.getMessage());
		}
		// The worker starts even when the configuration is invalid; every queued request then ends
		// as fileNotReachable.
		this.executeThread();
	}


    // Notifies the Js configuration has been updated
    // due to remote configuration update (files have been loaded) 
    public void remoteConfigurationUpdateDone() {
    	// This event carries an empty resource string.
    	S3ServiceWrapperJni s3wrapperJni = new S3ServiceWrapperJni();
    	s3wrapperJni.notifyWrapper("remoteConfigUpdateDone",""); 
    } 
    
    /**
     * One queued download: m_Resource is the key appended to the domain URL, m_Path the local file
     * it is written to.
     */
    private class requestData {
    	String m_Resource;
    	String m_Path;
    	
    	public requestData(String resource, String path) {
    		m_Resource = resource;
    		m_Path = path;
    	}
    }

    /**
     * FIFO queue; every add and poll is done inside synchronized(m_Queue).
     */
    Queue<requestData> m_Queue = new LinkedList<requestData>();
    
    private class SyncronizeObj {
    	public void doNotify()
    	{
    		synchronized(this)
    		{
    			this.notify();
    		}
    	}
    	public void doWait()
    	{
    		synchronized(this)
    		{
    			try
    			{
    				// Emptiness is checked again under the monitor, so an entry added before this
    				// check skips the wait; an interrupt just returns and the worker loop checks
    				// again.
    				if (m_Queue.isEmpty())
    					this.wait();
    			}
    			catch(InterruptedException e)
    			{}
    		}
    	}

    	
    }
	
	SyncronizeObj m_Sync = new SyncronizeObj();

	void executeThread(){
	    new Thread(new Runnable(){
	    	public void run()
	    	{
		    	// The loop has no exit condition.
		    	while (true) {
		    		// Wait until a request is queued
		    		if (m_Queue.isEmpty()) {
		    			m_Sync.doWait();
		    		}
		    		else {
		    			requestData data;
			    		synchronized(m_Queue)
			    		{
			    			data = m_Queue.poll();
		    			}
			    		
			    		if (data != null)
			    		{	
			    			// Network availability is checked again for each request rather than
			    			// once at startup.
			    			if (m_validConfiguration && hasNetwork()) {
			    				runRequest(data.m_Resource, data.m_Path);
			    			}
			    			else {
			    				S3ServiceWrapperJni s3wrapperJni = new S3ServiceWrapperJni();
			    		    	s3wrapperJni.notifyWrapper("fileNotReachable",data.m_Resource); 
			    			}
			    		}
		    		}
		    	}
	    	}
	    	
	    }).start();
    }
	
	/**
	 * An empty value becomes null, so callers only need a null check.
	 */
	String getCloudFrontDomain() {
		String cloudFrontDomain = configurationService.get("s3CloudFrontDomain");
		if (cloudFrontDomain == null || cloudFrontDomain.isEmpty())
			cloudFrontDomain = null;
		return cloudFrontDomain;
	}
		
	/**
	 * Builds the URL as domain plus key, adding a slash only when needed: domain "D" and key "k"
	 * give "D/k", and domain "D/" gives the same. It returns the body bytes, fileDoesNotExists on
	 * FileNotFoundException, or null when no domain is set or any other exception occurs.
	 */
	byte[] request(String key) {
        
		byte[] bs = null;
		String cloudFrontDomain = this.getCloudFrontDomain();
		if (cloudFrontDomain != null) {
	        
			String url = cloudFrontDomain;
	        
	        try {
	        	if (!url.endsWith("/"))
	        		url += "/";
	        	url += key;
	
		    	URL MyFileURL = new URL(url);
	            // For HTTP URLs, openStream throws FileNotFoundException on a 404 response, which
	            // leads to the marker below.
	            InputStream response = MyFileURL.openStream();
	            ByteArrayOutputStream output = new ByteArrayOutputStream();
	            IOUtils.copy(response, output);
	            bs = output.toByteArray();
	
	        } catch (FileNotFoundException Ex) {
	        	String errorCode = Ex.getMessage();
	        	if (errorCode != null) {
                    mainActivity.log("S3Service::request (FileNotFoundException) - "+errorCode);
	        	}
	        	// Return the 404 marker so the caller can tell a missing file apart
	        	bs = fileDoesNotExists;
	            
	        } catch (Exception Ex) {
	        	String errorCode = Ex.getMessage();
	        	if (errorCode != null) {
                    mainActivity.log("S3Service::request (Exception) - " + errorCode);
	        	}
	        }
		}	
        return bs;
    }

    /**
     * Returns at once; the entry is added under the queue lock before the worker is woken.
     */
    public void loadRemoteResource(String resource, String path) {
    	synchronized(m_Queue) {
    		m_Queue.add(new requestData(resource, path));
		}
    	m_Sync.doNotify();
    }
    
    /**
     * Turns the result of request into exactly one native event.
     */
    private void runRequest(String resource, String path) {
    	byte[] response = this.request(resource);
    	
        mainActivity.log("loadRemoteResource: " + resource);
    	
        
        // Either the file content, the 404 marker, or nothing on other errors
    	if (response != null && response.length > 0)	
    	{
    		// Arrays.equals compares contents, so only a three-byte body equal to the marker
    		// counts as missing.
    		if (Arrays.equals(response, fileDoesNotExists)) {	
    			this.updateFileDoesNotExist(resource);
    		}
    		else {		
	    		// should be not thread safe to write to the same location twice
	    		// in parallel if that'll be the case, we need to add a lock here.
	    		File file = new File(path);
	    		if(!file.getParentFile().exists())
	    		{
	    			// need to create folders...
	    			file.getParentFile().mkdirs();
	    		}
	    		try {
					FileUtils.writeByteArrayToFile(file, response);
					// configurationService is updated before the native layer is notified; on
					// IOException neither is told.
					configurationService.fileLoaded(resource);
                            
                    // notify the cross platform layer
			    	S3ServiceWrapperJni s3wrapperJni = new S3ServiceWrapperJni();
			    	s3wrapperJni.notifyWrapper("fileLoaded",resource); 
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
    	}
    	else {
            // notify the cross platform layer that the file wasn't reachable 
	    	S3ServiceWrapperJni s3wrapperJni = new S3ServiceWrapperJni();
	    	s3wrapperJni.notifyWrapper("fileNotReachable",resource); 
    	}
    }
    
    /**
     * Records the missing resource in the configuration, then sends fileDoesntExist.
     */
    private void updateFileDoesNotExist (String resource) {
		this.configurationService.fileDoesNotExists(resource);
                    
        // notify the cross platform layer
    	S3ServiceWrapperJni s3wrapperJni = new S3ServiceWrapperJni();
    	s3wrapperJni.notifyWrapper("fileDoesntExist",resource); 
    }
    
    /**
     * Only checks that an active network exists; it does not test whether the domain can be
     * reached.
     */
    public boolean hasNetwork () {
    	boolean returnValue = true;
        ConnectivityManager connectivityManager = (ConnectivityManager) applicationService.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo == null) {
        	returnValue = false;
        }
        
        return returnValue;
    }
}
