/*
 * Integer codes that identify the kinds of message posted to an activity's handler, from showing
 * dialogs and starting billing to exiting and checking permissions. The values are all distinct,
 * so a switch can list each one as its own case. They are neither contiguous nor in source order,
 * so a new code must pick a number not already used here.
 */
package com.privotec.mobile.acs.services;

public class ActivityHandlerMessages {
    public static final int HANDLER_SHOW_DIALOG = 1;
    public static final int HANDLER_SHOW_EDITBOX_DIALOG = 2;
    public static final int HANDLER_PURCHASE = 6;
    public static final int HANDLER_SHOW_INFO_DIALOG = 8;
    public static final int HANDLER_START_BILLING = 9;
    public static final int HANDLER_EXIT = 10;
    public static final int HANDLER_ADS_HANDLE = 13;
    public static final int HANDLER_SEND_ANALYTICS = 12;
    public static final int HANDLER_EXIT_AFTER_CALLBACK = 17;
    public static final int HANDLER_EXTERNAL_CONFIG_WAS_UPDATED = 16;
    public static final int HANDLER_BACK_BUTTON_OLD_BEHAVIOR = 20;
    public static final int HANDLER_PRODUCTS_MARKING = 19;
    public static final int HANDLER_CHECK_APP_PERMISSIONS = 21;
}
