/*
 * Receives load results for lists of content: success, failure with a LoadingStatus, and integer
 * percentage progress.
 */
package com.privotec.publishingsdk.services;

import java.util.List;

public interface DynamicAppExpansionDelegate {
	void contentDidLoad( List<String> contents );
	void contentFailedToLoad( List<String> contents, LoadingStatus status );
	void contentLoadProgressUpdate( List<String> contents, int percentage );
}
