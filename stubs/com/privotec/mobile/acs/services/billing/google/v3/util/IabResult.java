/* Stand-in for the Play billing service behind the IabHelper package Google shipped as sample source (copied into
 * apps): Google Play is not on this device and cannot be reached; only the members Dear Diary calls. */
package com.privotec.mobile.acs.services.billing.google.v3.util;

public class IabResult {
	private final int mResponse;
	private final String mMessage;

	IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		// The sample shows a description, not this raw code.
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
