package com.privotec.publishingsdk.services;

public enum LoadingStatus {
	Idle,			// not initialized yet
	InProgress,		// initialized and downloading
	FailedNoConnectivity,
	FailedOutOfSpace,
	FailedNotApplicable,
	Ready			// download complete
}
