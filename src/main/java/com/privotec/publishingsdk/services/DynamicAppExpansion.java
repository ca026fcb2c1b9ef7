/*
 * Loads a batch of named content items, cancels single items, and reports each item's status,
 * integer progress and full file path.
 */
package com.privotec.publishingsdk.services;

import java.util.List;

public interface DynamicAppExpansion {
	void loadContent( List<String> contentToLoad );
	void cancelLoading( String contentToCancel );
	LoadingStatus getContentStatus( String content );
	int getLoadingProgress( String content );
	String getFileFullPath( String filePath );
}
