/*
 * Every logEvent variant builds a String map and hands it to the map-based logEventWithParams.
 * That method converts the map to a JSONObject and passes it to the Analytics object held by the
 * ServiceManager singleton. The comma-separated variant also appends the current level id and caps
 * the parameters at ten. Public static strings name the events, parameter keys and values, and
 * most event names start with FLURRY_EVENT_ACS_PREFIX. endTimedEvent closes a timed event by name
 * through the same singleton.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Singleton
public class AnalyticsService{
	@Inject ApplicationService applicationService;
	Activity mainActivity;

	public AnalyticsService() {
	}

	public void setMainActivity(Activity mainActivity) {
		this.mainActivity = mainActivity;
	}

	//Events and parameters
	public static String FLURRY_EVENT_ACS_PREFIX = "TT_";

	public static String FLURRY_PARAM_PAGE_NUMBER = "Page Number";
	public static String FLURRY_PARAM_AD_IMAGE_NAME = "Ad Image Name";
	public static String FLURRY_PARAM_ZONE = "Zone";
	/**
	 * Built once from the prefix during class initialization, so assigning the non-final prefix
	 * later does not change this name or any other prefixed name.
	 */
	public static String FLURRY_EVENT_APPLICATION_SHELF_APP_STORE = FLURRY_EVENT_ACS_PREFIX + "Application Shelf - Open App Store";
	public static String FLURRY_EVENT_APPLICATION_SHELF_INSTALLED = FLURRY_EVENT_ACS_PREFIX + "Application Shelf - Open Installed App";

	public static String FLURRY_PARAM_APP_NUMBER = "App Number";
	public static String FLURRY_PARAM_APP_NAME = "App Name";

	public static String FLURRY_EVENT_TOTAL_INAPP_PURCHASE = FLURRY_EVENT_ACS_PREFIX + "Total In-App Purchase";
	public static String FLURRY_EVENT_MULTIPLE_PURCHASE = FLURRY_EVENT_ACS_PREFIX + "Multiple Purchase";
	public static String FLURRY_EVENT_INSTALLED_APPS_NUM = FLURRY_EVENT_ACS_PREFIX + "Number Of Installed Apps";

	public static String FLURRY_PARAM_INAPP_ACTION = "Action";
	public static String FLURRY_PARAM_NUM_SESSION_ACTIVATION = "Game Session Number";
	public static String FLURRY_PARAM_SESSION_DURATION = "Session duration";
	public static String FLURRY_PARAM_LOCAL_TIME = "Local Time";
	public static String FLURRY_PARAM_TIME_DIFF_PURCHASES = "Time Diff Between purchases";

	public static String FLURRY_EVENT_SCENE_DIALOG_PREFIX = FLURRY_EVENT_ACS_PREFIX + "Scene Name_Dialog Name";
	public static String FLURRY_EVENT_SCENE_DURATION = FLURRY_EVENT_ACS_PREFIX + "Scene Duration";
	public static String FLURRY_PARAM_GAME_DURATION = "Game duration";

	public static String FLURRY_PARAM_LEVEL_ID = "Level_ID";

	public static String LEVEL_SCORE_NAME = "LevelProgression";

	//parameters values
	public static String FLURRY_VALUE_CANCELED_NO_INTERNET = "Canceled - no Internet connection";
	public static String FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE = "Purchase completed successfully - after purchase request";
	public static String FLURRY_VALUE_PURCHASE_COMPLETED_SUCCESSFUL = "Purchase completed successfully";
	public static String FLURRY_VALUE_PURCHASE_COMPLETED_ALREADY_ENTITLED = "Purchase already entitled";
	public static String FLURRY_VALUE_PURCHASE_INVALID_SKU = "Purchase failed due to invalid SKU";
	public static String FLURRY_VALUE_PURCHASE_FAILED = "Purchase failed";
	public static String FLURRY_VALUE_BILLING_NOT_SUPPORTED = "Google Play billing not supported";

	public static String FLURRY_EVENT_BACK_PRESSED = FLURRY_EVENT_ACS_PREFIX + "Back Pressed";

	public static String FLURRY_PARAM_OPERATION_TYPE = "Operation Type";
	public static String FLURRY_VALUE_SHOW_EXIT_DIALOG = "show exit dialog";
	public static String FLURRY_VALUE_START_BOOKSHELF = "start bookshelf";
	public static String FLURRY_VALUE_HIDE_EXIT_DIALOG = "hide exit dialog";

	public static String FLURRY_EVENT_EXIT_DIALOG_YES = FLURRY_EVENT_ACS_PREFIX + "exit dialog - user pressed yes";
	public static String FLURRY_EVENT_EXIT_DIALOG_NO = FLURRY_EVENT_ACS_PREFIX + "exit dialog - user pressed no";
	public static String FLURRY_EVENT_EXIT_ON_SECOND_BACK = FLURRY_EVENT_ACS_PREFIX + "exit - user pressed back twice";

	public static String FLURRY_EVENT_SCREEN_RESOLUTION = FLURRY_EVENT_ACS_PREFIX + "Screen Resolution";
	public static String FLURRY_PARAM_SCREEN_WIDTH = "Screen width";
	public static String FLURRY_PARAM_SCREEN_HEIGHT = "Screen height";

	public static String FLURRY_EVENT_INAPP_CONSUMABLE_ITEM_PURCHASE_PREFIX = FLURRY_EVENT_ACS_PREFIX + "InAppConsumablePurchase";
	public static String FLURRY_PARAM_CONSUMABLE_COUNT = "Consume Count"; 
	public static String FLURRY_PARAM_CONSUMABLE_GAME_TIME_BETWEEN_PURCHASES = "Game Time Between Consume";

	public static String FLURRY_EVENT_DEVICE_INFO = FLURRY_EVENT_ACS_PREFIX + "Device Info";
	public static String FLURRY_PARAM_DEVICE_IDIOM = "Device Idiom";
	public static String FLURRY_PARAM_DEVICE_MODEL = "Device Model";
	public static String FLURRY_PARAM_DEVICE_SYSTEM_VERSION = "System Version";
	public static String FLURRY_VALUE_DEVICE_IDIOM_TABLET = "Tablet";
	public static String FLURRY_VALUE_DEVICE_IDIOM_MINI_TABLET = "Mini Tablet";
	public static String FLURRY_VALUE_DEVICE_IDIOM_PHONE = "Phone";

	public static String FLURRY_EVENT_MUTE_ALERT = FLURRY_EVENT_ACS_PREFIX + "Mute Pop-up Button Clicked";
	public static String FLURRY_PARAM_MUTE_ALERT_BUTTON = "Button Name";
	public static String FLURRY_VALUE_MUTE_ALERT_BUTTON_OK = "Ok";
	public static String FLURRY_VALUE_MUTE_ALERT_BUTTON_DONT_SHOW_AGAIN = "Don't Show Again";
	public static String FLURRY_EVENT_INAPP_PURCHASE_730 = "TT_InAppPurchase_Info";

	/**
	 * Filler value used by the list and comma-separated variants when a key has no matching value.
	 */
	public static String FLURRY_PARAM_NOT_AVAILABLE = "N/A";

	public static String FLURRY_PARAM_SESSION_DURATION_730 = "SessionDuration";
	public static String FLURRY_PARAM_LOCAL_TIME_730 = "LocalTime";
	public static String FLURRY_PARAM_GAME_SESSION_NUMBER_730 = "SessionNumber";
	public static String FLURRY_PARAM_GAME_DURATION_730 = "Game_Time";
	public static String FLURRY_PARAM_DEVICE_MODEL_730 = "DeviceModel";
	public static String FLURRY_PARAM_DEVICE_SYSTEM_VERSION_730 = "SystemVersion";
	public static String FLURRY_PARAM_SCENE_NAME_DIALOG_NAME_730 = "SceneName_DialogName";

	public static String GEMS_CURRENCY_NAME = "gems";
	public static String COINS_CURRENCY_NAME = "coins";

	public static String FLURRY_PARAM_BALANCE_COINS = "Balance_Coins";
	public static String FLURRY_PARAM_BALANCE_GEMS = "Balance_Gems";

    /**
     * The map stays empty, so the event is sent with an empty JSON object.
     */
    public void logEvent(String log, boolean timed){
        Map<String, String> params = new HashMap<String,String>();
        logEventWithParams(log, params, timed);
    };

    public void logEventWithParam(String log, String key, String value, boolean timed){
        Map<String, String> params = new HashMap<String,String>();
        params.put(key, value);
        logEventWithParams(log, params, timed);
    };

    /**
     * Keys and values are paired by index. A key past the end of the value list gets N/A, surplus
     * values are ignored, and a repeated key keeps its last value; for example, keys [a, b, c]
     * with values [1] give {a=1, b=N/A, c=N/A}.
     */
    public void logEventWithParamsDict(String log, java.util.List<String> paramKeyValues, java.util.List<String> paramValues, boolean timed) {
        Map<String, String> params = new HashMap<String,String>();
        for (int i = 0; i < paramKeyValues.size(); i++) {
            params.put(paramKeyValues.get(i), i < paramValues.size() ? paramValues.get(i) : FLURRY_PARAM_NOT_AVAILABLE);
        }

        logEventWithParams(log, params, timed);
    };


    public void logEventWithParams(String log, String key, String value, boolean timed){
        Map<String, String> params = new HashMap<String,String>();

        // split without a limit drops trailing empty strings, so "a,b," yields two keys. An empty
        // key string yields one empty key.
        java.util.List<String> keys = new ArrayList<String>(Arrays.asList(key.split(",")));
        // The limit keeps the value count at or below the key count, and the last value keeps any
        // extra commas; for example, keys "a,b" with values "1,2,3" give ["1", "2,3"].
        java.util.List<String> values = new ArrayList<String>(Arrays.asList(value.split(",", keys.size())));
        // After padding, the two lists have the same length, which the index-based trimming and
        // copying below rely on.
        while (values.size() < keys.size())
            values.add(FLURRY_PARAM_NOT_AVAILABLE);

        // Level_ID is added only when there is room for it. With 9 keys the level becomes the
        // tenth and nothing is trimmed. With exactly 10 keys no level is added, so trimming
        // happens only when the caller passes more than ten.
        if (keys.size() < 10)
        {
            // A new GameDataManagerWrapperJni is created for each call to read the current level.
            GameDataManagerWrapperJni gameDataWrapper = new GameDataManagerWrapperJni();

            int currentLevel = gameDataWrapper.getLevel();
            String levelID = String.valueOf(currentLevel);
            keys.add(FLURRY_PARAM_LEVEL_ID);
            values.add(levelID);
        }

        if (keys.size() > 10)
        {
            Log.e("logEventWithParams", "logEventWithParams : EXCEEDED 10 PARAMETERS!");

            // Removes entries from the end, so the caller's first ten keys survive. Removing the
            // same index from both lists keeps them aligned; for example, 12 keys lose the last
            // two.
            while (keys.size() > 10)
            {
                int size = keys.size();
                String keyName = keys.get(size - 1);
                String valueName = values.get(size - 1);
                Log.e("logEventWithParams", "logEventWithParams removed key " + keyName + " and value" + valueName);

                keys.remove(size - 1);
                values.remove(size - 1);
            }
        }

        // If a key repeats, its later value overwrites the earlier one in the map.
        for (int i = 0; i < keys.size(); i++) {
            params.put(keys.get(i), values.get(i));


        }

        logEventWithParams(log, params, timed);
    }

    /**
     * If there is no ServiceManager instance or it has no Analytics object, the event is dropped
     * without any log or error. The map is wrapped in a new JSONObject before the call.
     */
    public void logEventWithParams(String log, Map<String, String> params, boolean timed) {
        ServiceManager sm = ServiceManager.instance();


        com.privotec.publishingsdk.core.Analytics analytics = null;

        if(sm != null)
        {
            analytics = sm.getAnalytics();
            if ( analytics != null )
                analytics.logEvent(1L, log, new JSONObject(params), timed);
        }
    }

    /**
     * If key1 equals key2, only value2 is kept.
     */
    public void logEventWithParam2(String log, String key1, String value1, String key2, String value2, boolean timed) {
        Map<String, String> params = new HashMap<String,String>();
        params.put(key1, value1);
        params.put(key2, value2);

        logEventWithParams(log, params, timed);
    }

    /**
     * Repeated keys collapse in the same way, with the last value winning.
     */
    public void logEventWithParam3(String log, String key1, String value1, String key2, String value2, String key3, String value3, boolean timed) {
        Map<String, String> params = new HashMap<String,String>();
        params.put(key1, value1);
        params.put(key2, value2);
        params.put(key3, value3);

        logEventWithParams(log, params, timed);
    }

    /**
     * Ends the timed event with this name and an empty parameter map. Like logging, it does
     * nothing when the singleton or its Analytics object is missing.
     */
    public void endTimedEvent(String log) {
        Map<String, String> params = new HashMap<String,String>();

        ServiceManager sm = ServiceManager.instance();

        com.privotec.publishingsdk.core.Analytics analytics = null;

        if(sm != null)
        {
            analytics = sm.getAnalytics();

            if (analytics != null)
                analytics.endLogEvent(log, params);
        }
    };
}
