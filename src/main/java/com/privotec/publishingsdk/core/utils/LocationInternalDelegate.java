/*
 * Callback interface for events tied to a named location: load success or failure, then display,
 * click, close or display failure, each passing an optional extra object.
 */
package com.privotec.publishingsdk.core.utils;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

public interface LocationInternalDelegate
{
    public void onLocationLoaded(String location, Object optionalObject);
    /**
     * Only load failure carries a PublishingSDKErrors reason; onShowFailed receives none.
     */
    public void onLocationFailed(String location, PublishingSDKErrors reason, Object optionalObject);
    public void onShown(String location, Object optionalObject);
    public void onClosed(String location, Object optionalObject);
    public void onClicked(String location, Object optionalObject);
    public void onShowFailed(String location, Object optionalObject);
}
