/*
 * Supplies the AWS credentials object given at construction; refresh does nothing, so every call
 * returns that same object.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;

public class TTAWSCredentialsProvider implements AWSCredentialsProvider
{
	private AWSCredentials	mCredentials;
	
	public TTAWSCredentialsProvider(AWSCredentials credentials) 
	{
		mCredentials = credentials;
	}
	
	@Override
	public void refresh() 
	{
	}
	
	@Override
	public AWSCredentials getCredentials() 
	{
		return mCredentials;
	}
}
