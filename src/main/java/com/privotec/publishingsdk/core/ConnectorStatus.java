package com.privotec.publishingsdk.core;

public enum ConnectorStatus {
    NotInitialized,     // not initialized
    NoInternet,         // there is no internet
    NotConneted,         // not connected - but network avaialble. Try to connect
    Downloaing,
    Failed,             // there is something wrong in the server connection.
    Ready
}
