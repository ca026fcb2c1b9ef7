package com.privotec.publishingsdk.core.utils;

public class PSDKEnums
{


    // All downloader related util methods responses should inherit or be part of this enum
    public enum DownloadStatus
    {
        FAILED,
        SUCCEEDED,
        ALREADY_EXISTS;
    }

}
