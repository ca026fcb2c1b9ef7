/*
 * Manages a set of analytics agents built from the "analytics" section of a configuration map, and
 * passes calls on to them. configure() reads one sub-map per agent type and adds store, version,
 * language and install data to some of them. It then hands each sub-map to manageAgent, which
 * creates the agent by reflection, reconfigures an existing one, or removes it. logEvent picks
 * agents by a bit mask (1, 2, 4), while lifecycle callbacks, endLogEvent and startNewSession reach
 * every agent in the shared mAnalyticsAgents set. A configuration refetch runs configure again and
 * then starts a new session on each agent.
 */
package com.privotec.publishingsdk.analytics;

import android.text.TextUtils;
import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.AnalyticsAgents;
import com.privotec.publishingsdk.services.AnalyticsDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Agents are identified by their fully qualified class name: lookups compare
 * agent.getClass().getName() with the PSDK_CLS_NAME_* constants. manageAgent creates an agent only
 * when none of that class is already in the set.
 */
public class AnalyticsImpl extends AppLifeCycleDelegate implements Analytics, AnalyticsExt, ConfigurationFetcherDelegate, Language {
    // keys for the services dic
   protected final String PSDK_SERVICE_PARAM_FLURRY = "flurry";
   protected final String PSDK_SERVICE_PARAM_TTANALYTICS = "ttAnalytics";
   protected final String PSDK_SERVICE_PARAM_DELTADNA = "deltaDna";
   protected final String PSDK_SERVICE_PARAM_GEO_CODE = "geoCode";
   /**
    * In manageAgent, an agent whose sub-map holds an empty String under this key is treated as
    * disabled and is removed.
    */
   protected final String PSDK_SERVICE_PARAM_AGENT_KEY = "key";
   /**
    * These two URLs are checked only for PSDK_CLS_NAME_DELTA_DNA; an empty String in either one
    * disables that agent.
    */
   protected final String PSDK_SERVICE_PARAM_DDNA_ENGAGEURL = "engageUrl";
   protected final String PSDK_SERVICE_PARAM_DDNA_COLLECTURL = "collectUrl";

    // keys for the configuration dic
    public static final String CONFIG_ANALYTICS = "analytics";


    /**
     * Loaded with Class.forName in manageAgent; if a class cannot be found or built, only an error
     * is logged and no agent of that type exists.
     */
    protected final String PSDK_CLS_NAME_FLURRY = "com.privotec.publishingsdk.analyticsagents.flurryanalytics.FlurryTTAgent";
    protected final String PSDK_CLS_NAME_TT_ANALYTICS = "com.privotec.publishingsdk.analyticsagents.ttanalytics.TTAnalyticsAgent";
    protected final String PSDK_CLS_NAME_DELTA_DNA = "com.privotec.publishingsdk.analyticsagents.deltadnaanalytics.DeltaDNAAgent";

    public static final String TAG = AnalyticsImpl.class.getSimpleName();

    protected PublishingSDKAppInfo mAppInfo;
    protected ConfigurationFetcherHelper mConfigurationFetcher;
    protected String mStore;
    protected String mGamePlatformVersion;
    protected String mPsdkLanguage;
    protected boolean mFirstSessionAfterInstall;
    /**
     * A CopyOnWriteArraySet, so the loops over agents iterate a snapshot while other threads add
     * or remove agents. destroyTTAnalytics removes agents from a background thread.
     */
    protected Set<AnalyticsAgents> mAnalyticsAgents;
    protected AnalyticsDelegate mDelegate;


    /**
     * The fields read from config must be set before configure() runs, because configure copies
     * mStore, mGamePlatformVersion, mPsdkLanguage and mFirstSessionAfterInstall into the agents'
     * sub-maps.
     */
    protected AnalyticsImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, AnalyticsDelegate delegate) {
 		mAppInfo = appInfo;
        mConfigurationFetcher = new ConfigurationFetcherHelper(config, CONFIG_ANALYTICS, this);
        mStore = mConfigurationFetcher.getString("store");
        mGamePlatformVersion = mConfigurationFetcher.getString("gamePlatformVersion");
        mPsdkLanguage = mConfigurationFetcher.getString("psdkLang");
        mFirstSessionAfterInstall = mConfigurationFetcher.getBool("isFirstSessionAfterInstall", false);

        // Must be created before configure(), which looks up and adds agents in this set.
        mAnalyticsAgents = new CopyOnWriteArraySet<AnalyticsAgents>();
        mDelegate = delegate;
        configure();
    }

    /**
     * A null dic does nothing, so that agent type is left as it is. An empty dic or an empty "key"
     * removes the agent. For the DeltaDNA class, an empty URL also removes it. Otherwise an
     * existing agent is reconfigured, or a new one is built.
     */
    protected void manageAgent(Map<String, Object> dic, String className) {
        if (null != dic) {
            boolean agentExists = agentExists(className);

            // should not have an agent
            if (dic.isEmpty() || (dic.containsKey(PSDK_SERVICE_PARAM_AGENT_KEY) && (dic.get(PSDK_SERVICE_PARAM_AGENT_KEY) instanceof String) && ((String) dic.get(PSDK_SERVICE_PARAM_AGENT_KEY)).isEmpty())) {
                // Reached when the sub-map is empty or its "key" is an empty String. A missing or
                // non-String key does not count as empty, so {"key": 5} goes on to create the
                // agent.
                if (agentExists) {
                    removeAgent(className);
                }
            } else {
                boolean agentKeyEmpty = false;
                Object agentKeyObj = dic.get(PSDK_SERVICE_PARAM_AGENT_KEY);
                if (null != agentKeyObj && agentKeyObj instanceof String) {
                    agentKeyEmpty = ((String)agentKeyObj).isEmpty();
                }
                if (agentKeyEmpty) {
                    if (agentExists) {
                        removeAgent(className);
                    }
                } else {
                    // Only a URL that is present as an empty String disables the agent. A missing
                    // engageUrl or collectUrl counts as non-empty here.
                    if (className.equals(PSDK_CLS_NAME_DELTA_DNA)) {
                        boolean ddnaEngageUrlKeyEmpty = false;
                        Object ddnaEngageUrl = dic.get(PSDK_SERVICE_PARAM_DDNA_ENGAGEURL);
                        if (null != ddnaEngageUrl && ddnaEngageUrl instanceof String){
                            ddnaEngageUrlKeyEmpty = ((String) ddnaEngageUrl).isEmpty();
                        }
                        boolean ddnaCollectUrlKeyEmpty = false;
                        Object ddnaCollectUrl = dic.get(PSDK_SERVICE_PARAM_DDNA_COLLECTURL);
                        if (null != ddnaCollectUrl && ddnaCollectUrl instanceof String){
                            ddnaCollectUrlKeyEmpty = ((String) ddnaCollectUrl).isEmpty();
                        }
            
                        if (ddnaEngageUrlKeyEmpty || ddnaCollectUrlKeyEmpty) {
                            if (agentExists) {
                                removeAgent(className);
                            }
                            return;
                        }
                    }
            
                    // check if agent already exists
                    if (agentExists) {
                        // The existing agent gets the new map instead of being rebuilt.
                        getAgent(className).onConfigurationFetched(dic);
                    } else {
                        //needs to create new agent
                        AnalyticsAgents agent = null;
                        try {
                            Class theClass;
                            theClass = Class.forName(className);
                            // The DeltaDNA agent's constructor also takes the delegate. Every
                            // other agent class needs a public (PublishingSDKAppInfo, Map)
                            // constructor, or NoSuchMethodException is caught and logged.
                            if (className.compareTo(PSDK_CLS_NAME_DELTA_DNA) == 0) {
                                Constructor constructor = theClass.getConstructor(PublishingSDKAppInfo.class, Map.class, AnalyticsDelegate.class);
                                agent = (AnalyticsAgents) constructor.newInstance(mAppInfo, dic, mDelegate);
                            } else {
                                Constructor constructor = theClass.getConstructor(PublishingSDKAppInfo.class, Map.class);
                                agent = (AnalyticsAgents) constructor.newInstance(mAppInfo, dic);
                            }
                        } catch (ClassNotFoundException e) {
                        	// On any reflection failure agent stays null and nothing is added. The
                        	// next configure() call tries again, because agentExists is still
                        	// false.
                        	Log.e(TAG,  "failed to create class " + className + ". Exception - " + e.toString());
                        } catch (NoSuchMethodException e) {
                        	Log.e(TAG,  "failed to create class " + className + ". Exception - " + e.toString());
                        } catch (InstantiationException e) {
                        	Log.e(TAG,  "failed to create class " + className + ". Exception - " + e.toString());
                        } catch (IllegalAccessException e) {
                        	Log.e(TAG,  "failed to create class " + className + ". Exception - " + e.toString());
                        } catch (IllegalArgumentException e) {
                        	Log.e(TAG,  "failed to create class " + className + ". Exception - " + e.toString());
                        } catch (InvocationTargetException e) {
                        	Log.e(TAG,  "failed to create class " + className + ". Exception - " + e.toString());
                        }
                        
                        if (null != agent) {
                        	// Adds under the monitor of this instance, the same lock that
                        	// removeAgent and onResume take.
                        	synchronized (AnalyticsImpl.this) {
                        	   mAnalyticsAgents.add(agent);
							}
                        }
                    }
                }
            }
        }
    }



    /**
     * Agents whose class is PSDK_CLS_NAME_TT_ANALYTICS are handed to destroyTTAnalytics. That
     * method sends their pending records and removes them later on its own thread, so they can
     * still be found here for a while after this returns. Other matching agents are collected and
     * removed once the scan ends.
     */
    protected void removeAgent(String className) {
        ArrayList<AnalyticsAgents> removeAgents = new ArrayList<AnalyticsAgents>();
        Iterator<AnalyticsAgents> it = mAnalyticsAgents.iterator();
        while (it.hasNext()) {
            AnalyticsAgents agent = it.next();
            String agentClassName = agent.getClass().getName();
            if (agentClassName.compareTo(className) == 0) {
                if (agentClassName.compareTo(PSDK_CLS_NAME_TT_ANALYTICS) == 0) { // TTAnalytics require "syncSendRecords"
                    destroyTTAnalytics(agent);
                } else {
                    removeAgents.add(agent);
                }
            }
        }

        it = removeAgents.iterator();
        while (it.hasNext()) {
            AnalyticsAgents agent = it.next();
            synchronized (AnalyticsImpl.this) {
                mAnalyticsAgents.remove(agent);
            }
        }
    }

    /**
     * Handles the agents in a fixed order: Flurry, TT analytics, then DeltaDNA. Extra values are
     * added only to non-empty sub-maps, so an empty map still reaches manageAgent as empty and
     * removes that agent.
     */
    protected void configure() {
        Map<String, Object> flurryConfiguration = mConfigurationFetcher.getMap(PSDK_SERVICE_PARAM_FLURRY);
        manageAgent(flurryConfiguration, PSDK_CLS_NAME_FLURRY);

        Map<String, Object> ttAnalyticsConfiguration = mConfigurationFetcher.getMap(PSDK_SERVICE_PARAM_TTANALYTICS);
        if ((null != ttAnalyticsConfiguration) && !ttAnalyticsConfiguration.isEmpty()) {
            // Writes into the map returned by getMap before it reaches the agent, so the TT agent
            // receives store, platform version and the current language alongside its own
            // settings.
            ttAnalyticsConfiguration.put("store", mStore);
            ttAnalyticsConfiguration.put("gamePlatformVersion", mGamePlatformVersion);
            ttAnalyticsConfiguration.put("psdkLang", mPsdkLanguage);
            String geoCode = mConfigurationFetcher.getString(PSDK_SERVICE_PARAM_GEO_CODE);
            // With no geoCode in the configuration, the TT agent receives the literal "UNKNOWN".
            if (null == geoCode) {
                geoCode = "UNKNOWN";
            }
            ttAnalyticsConfiguration.put(PSDK_SERVICE_PARAM_GEO_CODE, geoCode);
        }
        manageAgent(ttAnalyticsConfiguration, PSDK_CLS_NAME_TT_ANALYTICS);

        Map<String, Object> deltaDNAConfiguration = mConfigurationFetcher.getMap(PSDK_SERVICE_PARAM_DELTADNA);
        if ((null != deltaDNAConfiguration) && !deltaDNAConfiguration.isEmpty()) {
            deltaDNAConfiguration.put("isFirstSessionAfterInstall", mFirstSessionAfterInstall);
            deltaDNAConfiguration.put("gamePlatformVersion", mGamePlatformVersion);
        }
        manageAgent(deltaDNAConfiguration, PSDK_CLS_NAME_DELTA_DNA);

    }

    /**
     * True as soon as any agent's class name equals agentClassName exactly; false for an empty
     * set.
     */
    protected boolean agentExists(String agentClassName) {
        boolean res = true;
        Iterator<AnalyticsAgents> it = mAnalyticsAgents.iterator();
        while (it.hasNext()) {
            AnalyticsAgents agent = it.next();
            if (agent.getClass().getName().compareTo(agentClassName) == 0) {
                return res;
            }
        }
        res = false;
        return res;
    }

    /**
     * Called only after a configuration refetch, so agents created or reconfigured by that refetch
     * all start a new session.
     */
    protected void startNewSession() {
        Iterator<AnalyticsAgents> it = mAnalyticsAgents.iterator();
        while (it.hasNext()) {
            AnalyticsAgents agent = it.next();
            agent.startNewSession();
        }
    }

    /**
     * targets is a bit mask: 1 is PSDK_CLS_NAME_FLURRY, 2 is TT analytics, 4 is DeltaDNA. For
     * example, targets 3 gives 3&1=1 and 3&2=2 but 3&4=0, so the event goes to the Flurry and TT
     * agents only. Bits whose agent does not exist are skipped silently.
     */
    @Override
    public void logEvent(long targets, String log, JSONObject params, boolean timed) {
        ArrayList<String> sentTo = new ArrayList<String>();

        if ((1 & targets) == 1) {
            AnalyticsAgents flurryAgent = getAgent(PSDK_CLS_NAME_FLURRY);
            if (null != flurryAgent) {
                if (flurryAgent.logEvent(log, params, timed)) { //check if the log succeeded
                    sentTo.add(flurryAgent.getClass().getSimpleName());
                }
            }
        }

        if ((4 & targets) == 4) {
            AnalyticsAgents deltaDNAAgent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
            if (null != deltaDNAAgent) {
                // A null params is replaced before the DeltaDNA and TT calls, but the Flurry
                // agent, called first, still receives the original value, which may be null.
                if (null == params) {
                    params = new JSONObject();
                }

                if (deltaDNAAgent.logEvent(log, params, timed)) { //check if the log succeeded
                    sentTo.add(deltaDNAAgent.getClass().getSimpleName());
                }
            }
        }

        if ((2 & targets) == 2) {
            AnalyticsAgents ttAnalyticsAgent = getAgent(PSDK_CLS_NAME_TT_ANALYTICS);
            if (null != ttAnalyticsAgent) {
                if (null == params) {
                    params = new JSONObject();
                }

                if (ttAnalyticsAgent.logEvent(log, params, timed)) { //check if the log succeeded
                    sentTo.add(ttAnalyticsAgent.getClass().getSimpleName());
                }
            }
        }

        // Logs only when at least one agent's logEvent returned true. sentTo lists the simple
        // class names, e.g. "Log: start sent to: FlurryTTAgent, TTAnalyticsAgent".
        if (!sentTo.isEmpty()) {
        	Log.v(TAG,"logEvent: " + log);
            logParams(params);

            Log.v(TAG,"Log: " + log + " sent to: " + TextUtils.join(", ", sentTo.toArray()));
        }
    }

    /**
     * Unlike logEvent, this goes to every agent, with no target mask. params of any type other
     * than JSONObject or Map is logged as an error and replaced by an empty JSONObject.
     */
    @Override
    public void endLogEvent(String log, Object params) {
        if (!(params instanceof JSONObject) && !(params instanceof Map)) {
            Log.e(TAG, "params recieved in endLogEvent are niether a json object or a map - will not include params for this event.");
            params = new JSONObject();
        }

        if (params instanceof JSONObject) {
            ArrayList<String> sentTo = new ArrayList<String>();
            Iterator<AnalyticsAgents> it = mAnalyticsAgents.iterator();
            while (it.hasNext()) {
                AnalyticsAgents agent = it.next();
                if (agent.endTimedEvent(log, (JSONObject) params)) { //check if the log succeeded
                    sentTo.add(agent.getClass().getSimpleName());
                }
            }

            if (!sentTo.isEmpty()) {
            	Log.v(TAG,"endTimedEvent: " + log);
                logParams((JSONObject) params);

                Log.v(TAG, "Log: " + log + " sent to: " + TextUtils.join(", ", sentTo.toArray()));
            }
        } else if (params instanceof Map) {
            // The Map is wrapped in a JSONObject and passed back in, so the second call takes the
            // JSONObject branch above.
            endLogEvent(log, new JSONObject((Map) params));
        }
    }

    /**
     * Writes the entries on one verbose log line, e.g. {"a":1,"b":"x"} gives "a: 1, b: x". A key
     * whose getString throws is skipped with a stack trace, and the rest are still written.
     */
    protected void logParams(JSONObject params) {
        //log parameter log
        if (null != params) {
            String paramsString = "";
            Iterator<String> iter = params.keys();
            int i = 0;
            while (iter.hasNext()) {
                try {
                    String key = iter.next();
                    String val = params.getString(key);
                    paramsString += key + ": " + val;
                    // A separator follows every entry except the last by index, so two keys give
                    // one ", ".
                    if (i < (params.length() - 1)) {
                        paramsString += ", ";
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ++i;
            }
            Log.v(TAG, paramsString);
        }
    }

    /**
     * The succeed flag is not read: configure() runs again with whatever the fetcher now holds,
     * and then every agent starts a new session.
     */
    @Override
    public void onConfigurationFetched(boolean succeed) {
        configure();
        startNewSession();
    }

    private String getServiceName(String className) {

        if (className.compareTo(PSDK_CLS_NAME_TT_ANALYTICS) == 0) {
            return PSDK_SERVICE_PARAM_TTANALYTICS;
        } else if (className.compareTo(PSDK_CLS_NAME_DELTA_DNA) == 0) {
            return PSDK_SERVICE_PARAM_DELTADNA;
        } else if (className.compareTo(PSDK_CLS_NAME_FLURRY) == 0) {
            return PSDK_SERVICE_PARAM_FLURRY;
        }

        return null;
    }

    /**
     * Returns false when no DeltaDNA agent exists; otherwise returns the agent's own result.
     */
    @Override
    public boolean requestEngagement(String decisionPoint, JSONObject parameters) {
        boolean res = false;
        AnalyticsAgents agent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
        if (null != agent) {
            res = agent.requestEngagement(decisionPoint, parameters);
        }

        return res;
    }

    @Override
    public void onPaused() {
        Iterator<AnalyticsAgents> it = mAnalyticsAgents.iterator();
        while (it.hasNext()) {
            AnalyticsAgents agent = it.next();
            agent.onPaused();
        }
    }

    @Override
    public void onStop() {
        Iterator<AnalyticsAgents> it = mAnalyticsAgents.iterator();
        while (it.hasNext()) {
            AnalyticsAgents agent = it.next();
            agent.onStop();
        }
    }

    @Override
    public void onStart() {
        Iterator<AnalyticsAgents> it = mAnalyticsAgents.iterator();
        while (it.hasNext()) {
            AnalyticsAgents agent = it.next();
            agent.onStart();
        }
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {

        // Holds the same lock that manageAgent and removeAgent use while changing the set.
        synchronized (AnalyticsImpl.this) {
            Iterator<AnalyticsAgents> it = mAnalyticsAgents.iterator();
            while (it.hasNext()) {
                AnalyticsAgents agent = it.next();
                agent.onResume(resumeState);
            }
        }
    }

    /**
     * The new language reaches the TT agent's config only on the next configure(). The event is
     * logged through the analytics instance held by ServiceManager with targets 3, so it goes to
     * the Flurry and TT agents.
     */
    @Override
    public void setLanguage(String language) {
        mPsdkLanguage = language;

        if (null != ServiceManager.instance().getAnalytics()) {
            try {
                JSONObject params = new JSONObject();
                params.put("Language Code", mPsdkLanguage);

                ServiceManager.instance().getAnalytics().logEvent(3, "Selected App Language", params, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * syncSendRecords runs on a new thread, so the caller does not wait for it. The agent stays in
     * the set, and is still used by logEvent and the lifecycle calls, until that send finishes.
     */
    protected void destroyTTAnalytics(final AnalyticsAgents agent) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                agent.syncSendRecords();
                mAnalyticsAgents.remove(agent);
            }
        });

        t.start();
    }

    @Override
    public boolean isFlurrySessionActive() {
        boolean res = false;
        AnalyticsAgents flurryAgent = getAgent(PSDK_CLS_NAME_FLURRY);
        if (null != flurryAgent) {
            res = flurryAgent.isFlurrySessionActive();
        }

        return res;
    }

    /**
     * Matches the exact runtime class name, so a subclass of an agent class would not be found.
     * Returns the first match, or null.
     */
    private AnalyticsAgents getAgent(String className) {
        Iterator<AnalyticsAgents> it = mAnalyticsAgents.iterator();
        while (it.hasNext()) {
            AnalyticsAgents agent = it.next();
            if (agent.getClass().getName().compareTo(className) == 0) {
                return agent;
            }
        }
        return null;
    }

    /**
     * Null when no DeltaDNA agent exists.
     */
    @Override
    public String getCustomerUserId() {
        String res = null;
        AnalyticsAgents deltaDnaAget = getAgent(PSDK_CLS_NAME_DELTA_DNA);
        if (null != deltaDnaAget) {
            res = deltaDnaAget.getCustomerUserId();
        }

        return res;
    }

    @Override
    public String getFlurryAPIKey() {
        String res = null;
        AnalyticsAgents flurryAgent = getAgent(PSDK_CLS_NAME_FLURRY);
        if (null != flurryAgent) {
            res = flurryAgent.getFlurryAPIKey();
        }

        return res;
    }

    /**
     * Target mask 4 sends the event to the DeltaDNA agent only, not timed.
     */
    @Override
    public void logComplexEvent(String log, JSONObject params) {
        logEvent(4, log, params, false);
    }

    @Override
    public void logEvent(String log, Map<String, String> params, boolean timed) {
        // Target mask 3 covers bits 1 and 2, the Flurry and TT agents. The Map is wrapped in a
        // JSONObject first.
        logEvent(3, log, new JSONObject(params), timed);
    }

    /**
     * The purchase event goes to agents with mask 3. Price and currency are then passed to the
     * extra purchase reporter from ServiceManager, if it has one. A JSONException skips both
     * steps.
     */
    @Override
    public void reportPurchase(String price, String currency, String productID) {
        try {
            JSONObject params = new JSONObject();
            params.put("Purchase sum", price);
            params.put("Currency code", currency);
            params.put("Product ID", productID);

            logEvent(3, "reportPurchase", params, false);

            if (null != ServiceManager.instance().getAppsFlyer()) {
                ServiceManager.instance().getAppsFlyer().reportPurchase(price, currency);
            }
        } catch (JSONException e) {
            Log.e(TAG, "report purchase failed. Exception - " + e.getMessage());
        }
    }

    /**
     * Does nothing when no DeltaDNA agent exists.
     */
    @Override
    public void reportAttributionEvent(Map<String, String> data) {
        AnalyticsAgents ddnaAgent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
        if (null != ddnaAgent) {
            ddnaAgent.reportAttributionEvent(data);
        }
    }
}
