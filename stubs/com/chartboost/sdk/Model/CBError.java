// Stand-in for the Chartboost SDK: the real one loads its ads from Chartboost's servers, which are out of
// reach here; only the members Dear Diary calls.
package com.chartboost.sdk.Model;

public class CBError {
	public enum CBImpressionError {
		NO_AD_FOUND
	}
}
