package com.privotec.publishingsdk.services;

public enum RuntimeConfigStatus {
	NotInitialized,	//before init
	Initialized,	//after init before detect was called
	Detecting,		//detect is running
	Downloading, 	//download was started at onDetect and should be running
	Installing,		//download was complete and installation is running
	Aborted,		//no wifi
	Done,			//installation is complete
	Error			//download or installation have failed
}
