/*
 * Fetches offers from the remote API, caches the latest response and passes it to registered
 * listeners. A single shared instance keeps a string map of extra request fields, loaded from a
 * file in the shared directory and sent with every request. Each success stores the response,
 * trims that map and then runs onOffersAvailable. If the response asks only for requirements the
 * device can work out itself (feature, OpenGL version, installed package), the answers go into the
 * map and the offers are requested again; otherwise listeners are told whether offers exist. At
 * most one request runs at a time: _requestHandler marks it and every completion callback clears
 * it.
 */
package com.draratix.android.sdk.utility;

import android.os.Build;
import android.util.Log;

import com.draratix.android.sdk.DraraTixHelper;
import com.draratix.android.sdk.DraraTixReward;
import com.draratix.android.sdk.api.data.Offer;
import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.draratix.android.sdk.api.data.Requirement;
import com.roobit.android.restclient.RestResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;

/**
 *  This class encapsulates offer fetch and storage internally.
 *
 */
public class OfferHolder implements ApiHelper.OnComplete<OffersAvailableResponse> {
    /**
     * Callbacks come from onOffersAvailable and onFailure, always to a copy of the listener list
     * taken inside a synchronized block.
     */
    public static interface OnOffersAvailableResponseReceivedListener {

        /**
         * Called when the response has offers, or still lists requirements that could not be
         * computed on the device.
         */
        void onOffersAvailable(OffersAvailableResponse offersAvailable);
        void onNoOffersAvailable(OffersAvailableResponse offersAvailable);
        /**
         * Receives the status code passed to onFailure.
         */
        void onError(int code);

    }

    /**
     * 10 * 1000 = 10,000 ms: requestOffers reuses a cached response for 10 seconds after it
     * arrived, unless includeVideos is set.
     */
    private static final long OFFER_AVAILABLE_VALID_TIMEOUT = (10 * 1000);

    // Singleton instance
    private static OfferHolder _instance = null;

    /**
     * Supplies ids, context, rewards and the device checks used for requirements.
     */
    private DraraTixHelper _helper = null;
    /**
     * Non-null while a request is in flight; requestOffers starts no second request while it is
     * set.
     */
    private ApiRequestHandler<OffersAvailableResponse> _requestHandler = null;
    /**
     * Null before the first success, after offersHaveBeenShown, and while a new request is
     * pending.
     */
    private OffersAvailableResponse _offersAvailable = null;
    /**
     * Guarded by synchronized(this); callbacks loop over a copy, so a listener may unregister
     * itself during a callback.
     */
    private final List<OnOffersAvailableResponseReceivedListener> _listeners = new ArrayList<OnOffersAvailableResponseReceivedListener>();

    /**
     * Read from disk once, when the instance is built.
     */
    private final Map<String, String> _requiredInformation = loadRequiredInformation();
    /**
     * Milliseconds of the last success; 0 means none yet.
     */
    private long _offersAvailableTimestamp = 0;
    /**
     * Names of requirements answered on the device; emptied when listeners are notified.
     */
    private ArrayList<String> _sentComputationalRequirements = new ArrayList<String>();

    /**
     * Rewards sent with the last request, as recorded by getPropertiesWithRewards.
     */
    private List<DraraTixReward> rewards = null;
    
    // -------------------------------------------------------------------------------------------
    // | Constructor / Singleton Accessor                                                        |
    // -------------------------------------------------------------------------------------------
    
    private OfferHolder(DraraTixHelper _helper) {
        super();
        this._helper = _helper;
    }

    private void clearRequiredInformation() {
        List<String> keep = new ArrayList<String>(4);
        keep.add("latitude");
        keep.add("longitude");
        keep.add("postalcode");
        keep.add("countrycode");
        // Loops over a copy because removing keys while iterating the live map's keySet would
        // throw ConcurrentModificationException. Example: {latitude=1, hasCamera=true} becomes
        // {latitude=1}.
        HashMap<String, String> newRequiredInformation = new HashMap<String, String>(_requiredInformation);
        for(String key : newRequiredInformation.keySet())
            if(keep.contains(key) == false)
                _requiredInformation.remove(key);
        // Persists the trimmed map, so only the four location keys outlast a restart.
        saveRequiredInformation(_requiredInformation);
    }
    
    /**
     * Builds the instance on first call, bound to the helper's shared instance; after reset() the
     * next call builds a new one that reloads the file.
     */
    public static OfferHolder getInstance() {
        if(_instance == null) {
            DraraTixHelper helper = DraraTixHelper.getInstance();
            _instance = new OfferHolder(helper);
        }
        
        return _instance;
    }

    /**
     * Returns an empty map on a missing file or any read error, so the holder always starts with a
     * non-null map.
     */
    private static Map<String, String> loadRequiredInformation() {
        Map<String, String> toReturn = new HashMap<String, String>();
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(requiredInformationFile());
            ois = new ObjectInputStream(fis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    // Only HashMap and String may be resolved; any other class in the stream
                    // raises InvalidClassException, which the catch below turns into an empty map.
                    if(!HashMap.class.getName().equals(name) && !String.class.getName().equals(name))
                        throw new InvalidClassException(name, "Unexpected class in required information file");
                    return super.resolveClass(desc);
                }
            };
            toReturn = (Map<String, String>) ois.readObject();
        } catch (IOException e) {
            Log.d("File", "Unable to open required information file.");
        } catch(Exception e) {
            Log.d("File", "Unable to read required information file.");
        } finally {
            // Each stream is closed only if it was opened; close errors are only logged.
            try {
                if(ois != null)
                    ois.close();
                if(fis != null)
                    fis.close();
            } catch (IOException e) {
                Log.d("File", "Unable to open required information file.");
            } catch (Exception e) {
                Log.d("File", "Unable to read required information file.");
            }
        }
        return toReturn;
    }

    // -------------------------------------------------------------------------------------------
    // | Hidden Utility Methods                                                                  |
    // -------------------------------------------------------------------------------------------

    private static File requiredInformationFile() {
        (new File(DraraTixHelper.kDraraTixSharedDirectory)).mkdirs();
        // The mkdirs call above creates the shared directory first, so FileOutputStream can create
        // this file.
        File toReturn = new File(DraraTixHelper.kDraraTixSharedDirectory + "/required_info.bin");
        return toReturn;
    }

    // -------------------------------------------------------------------------------------------
    // | Save Required Information                                                               |
    // -------------------------------------------------------------------------------------------

    private static void saveRequiredInformation(Map<String, String> info) {
        // Overwrites the whole file with the given map; failures are only logged and the in-memory
        // map is kept.
        File file = requiredInformationFile();
        FileOutputStream fos = null;
        ObjectOutputStream oos;
        try {
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(info);
            oos.close();
            fos.close();
        } catch (Exception e) {
            Log.d("File", "Unable to open file");
        } finally {
            try {
                if(fos != null)
                    fos.close();
            } catch (IOException e) {
                Log.d("File", "Unable to open file");
            }
        }
    }

    /**
     * Added or replaced in memory only; getProperties sends it with later requests, and it reaches
     * disk at the next success only if it is one of the four kept location keys.
     */
    public void addToRequiredInformation(String key, String value) {
        if(_requiredInformation.containsKey(key))
            _requiredInformation.remove(key);
        _requiredInformation.put(key, value);
    }

    /**
     * May be null; see _offersAvailable.
     */
    public OffersAvailableResponse getCurrentOffers() {
        return _offersAvailable;
    }

    public List<DraraTixReward> getCurrentRewards() {
        return this.rewards;
    }

    /**
     * Builds "type-id", for example type "video" and id 42 give "video-42". A null offer falls
     * back to the cached offer only when exactly one is cached; otherwise the result is null.
     */
    public String getOfferImpressionString(Offer offer) {

        if(offer == null && this.getCurrentOffers() != null && this.getCurrentOffers().getOffersAvailable() != null && this.getCurrentOffers().getOffersAvailable().size() == 1) {
            offer = this.getCurrentOffers().getOffersAvailable().get(0);
        }

        return offer != null ? new StringBuilder(offer.getType()).append("-").append(offer.getId()).toString() : null;
    }

    public String getOfferPlayerUrl(String distributorId, String propertyId, String impressionId) {
        return ApiHelper.getOfferPlayerUrl(getProperties(), distributorId, propertyId, impressionId);
    }

    /**
     * Fixed device fields come first, uid only when the helper has a user id, then every
     * required-information entry; a map key equal to a fixed name is added as a second pair.
     */
    public ArrayList<BasicNameValuePair> getProperties() {
        ArrayList<BasicNameValuePair> toReturn = new ArrayList<BasicNameValuePair>();
        toReturn.add(new BasicNameValuePair("distributorid", this._helper.getDistributorId()));
        toReturn.add(new BasicNameValuePair("propertyid", this._helper.getPropertyId()));
        toReturn.add(new BasicNameValuePair("persistent_id", this._helper.getDeviceId()));
        toReturn.add(new BasicNameValuePair("device_type", "android"));
        toReturn.add(new BasicNameValuePair("device_os_version", Build.VERSION.RELEASE));
        toReturn.add(new BasicNameValuePair("device_model", Build.MODEL));
        if(this._helper.getUserId() != null) {
            toReturn.add(new BasicNameValuePair("uid", this._helper.getUserId()));
        }

        Set<String> keys = _requiredInformation.keySet();
        for(String key : keys) {
            BasicNameValuePair item = new BasicNameValuePair(key, _requiredInformation.get(key));
            toReturn.add(item);
        }

        return toReturn;
    }

    /**
     * A null list means the helper's rewards. The list is stored so getCurrentRewards matches what
     * was sent. Each reward adds four repeated rewards[] pairs, so two rewards add eight.
     */
    ArrayList<BasicNameValuePair> getPropertiesWithRewards(List<DraraTixReward> rewards) {

        ArrayList<BasicNameValuePair> properties = this.getProperties();

        if(rewards == null) {
            rewards = Arrays.asList(DraraTixHelper.getInstance().getRewards());
        }

        this.rewards = rewards;

        for(DraraTixReward reward : rewards) {
            properties.add(new BasicNameValuePair("rewards[][title]", reward.getTitle()));
            properties.add(new BasicNameValuePair("rewards[][reward_id]", String.valueOf(reward.getRewardId())));
            properties.add(new BasicNameValuePair("rewards[][value_in_dollars]", String.valueOf(reward.getValueInDollars())));
            properties.add(new BasicNameValuePair("rewards[][max_quantity]", String.valueOf(reward.getMaxQuanity())));
        }

        return properties;
    }

    /**
     * With the cache cleared, the next requestOffers always fetches anew.
     */
    public void offersHaveBeenShown() {

        this._offersAvailable  = null;
    }

    // -------------------------------------------------------------------------------------------
    // | OnComplete                                                                              |
    // -------------------------------------------------------------------------------------------

    @Override
    public void onCancel(ApiRequestHandler<OffersAvailableResponse> handler) {
        // Cancelling frees the in-flight slot without notifying listeners.
        this._requestHandler = null;
    }

    @Override
    public void onFailure(int statusCode, String message, ApiRequestHandler<OffersAvailableResponse> handler) {
        
        // Cleared before notifying, so a listener may call requestOffers from onError and start a
        // new request.
        this._requestHandler = null;

        synchronized (this) {
            List<OnOffersAvailableResponseReceivedListener> clone = new ArrayList<OfferHolder.OnOffersAvailableResponseReceivedListener>(_listeners);
            for(OnOffersAvailableResponseReceivedListener listener : clone)
                listener.onError(statusCode);
        }
    }

    /**
     * Called after each success and when requestOffers serves the cache. It moves requirements of
     * the three computable types out of the response's list and into the map under the requirement
     * name, then either requests again or notifies listeners.
     */
    private void onOffersAvailable() {
        List<Requirement> required = this._offersAvailable.getRequiredInformation();
        boolean calculatedComputationalRequirements = false;
        if(required != null) {
            // Loops over a copy because the loop removes items from the response's own list.
            ArrayList<Requirement> copy = new ArrayList<Requirement>(required);
            for(Requirement requirement : copy) {
                if(requirement.getType().equals("AndroidFeature")) {
                    required.remove(requirement);
                    this._sentComputationalRequirements.add(requirement.getName());
                    String feature = requirement.getFeature();
                    // Answers are stored as the strings "true" or "false" because map values are
                    // strings.
                    String state = this._helper.isFeatureAvailable(feature) ? "true" : "false";
                    this._requiredInformation.put(requirement.getName(), state);
                    calculatedComputationalRequirements = true;
                } else if(requirement.getType().equals("OpenGLVersion")) {
                    required.remove(requirement);
                    this._sentComputationalRequirements.add(requirement.getName());
                    String version = this._helper.getGLESVersion();
                    this._requiredInformation.put(requirement.getName(), version);
                    calculatedComputationalRequirements = true;
                } else if(requirement.getType().equals("AppInstalled")) {
                    required.remove(requirement);
                    this._sentComputationalRequirements.add(requirement.getName());
                    String pkg = requirement.getPackage();
                    String state = this._helper.isPackageInstalled(pkg) ? "true" : "false";
                    this._requiredInformation.put(requirement.getName(), state);
                    calculatedComputationalRequirements = true;
                }
            }
        }

        // Example: a response whose only requirement is AppInstalled gets it answered, the list
        // becomes empty, and the offers are requested again. With a null listener requestOffers
        // skips the cache, and because onSuccess already cleared _requestHandler, a new request
        // goes out carrying the new answers and the helper's rewards.
        if(calculatedComputationalRequirements == true && (required == null || required.size() == 0)) {
            // Ok, we finished calculating our required requirements.  Time to try again.
            this.requestOffers(null, false);
        } else {
            this._sentComputationalRequirements = new ArrayList<String>();
            // No offers only when both the offer list and the remaining requirements are empty or
            // null; leftover requirements go to onOffersAvailable so the listener can supply them.
            boolean noOffers = ((this._offersAvailable.getOffersAvailable() == null || this._offersAvailable.getOffersAvailable().size() == 0) && (required == null || required.size() == 0));
            synchronized (this) {
                List<OnOffersAvailableResponseReceivedListener> clone = new ArrayList<OfferHolder.OnOffersAvailableResponseReceivedListener>(_listeners);
                for(OnOffersAvailableResponseReceivedListener listener : clone)
                    if(noOffers) {
                        listener.onNoOffersAvailable(this._offersAvailable);
                    } else {
                        listener.onOffersAvailable(this._offersAvailable);
                    }
            }
        }
    }

    /**
     * clearRequiredInformation runs before onOffersAvailable, so earlier computed answers are
     * dropped before new ones are written. Images are preloaded after listeners are notified or
     * the repeat request is started.
     */
    @Override
    public void onSuccess(OffersAvailableResponse offersAvailable, RestResult restResult, ApiRequestHandler<OffersAvailableResponse> handler) {
        this._requestHandler = null;
        this._offersAvailableTimestamp = System.currentTimeMillis();
        this._offersAvailable = offersAvailable;

        this.clearRequiredInformation();

        this.onOffersAvailable();

        DraraTixViewUtilities.preloadRequiredImages(offersAvailable);
    }
    
    // -------------------------------------------------------------------------------------------
    // | Listener / Observer                                                                     |
    // -------------------------------------------------------------------------------------------

    void registerForOffers(OnOffersAvailableResponseReceivedListener listener) {        
        // Null and duplicate listeners are ignored.
        synchronized (this) {
            if(listener != null)
                if(_listeners.contains(listener) == false)
                    _listeners.add(listener);
        }
    }

    /**
     * A null rewards list makes getPropertiesWithRewards use the helper's rewards.
     */
    public void requestOffers(OnOffersAvailableResponseReceivedListener listener, boolean includeVideos) {
        this.requestOffers(listener, includeVideos, null);
    }

    /**
     * The cache is used only with a non-null listener, and then only if includeVideos is set or
     * the response is under 10 s old. Example: success at t=1000 gives 11000 > 9000 at t=9000, so
     * the cache is used; at t=12000 a new request is made. The cached path notifies every
     * registered listener. If a request is already running, the listener is only registered and
     * waits for it.
     */
    public void requestOffers(OnOffersAvailableResponseReceivedListener listener, boolean includeVideos, List<DraraTixReward> rewards) {

        this.registerForOffers(listener);

        if(this._offersAvailable != null &&
           listener != null &&
          (includeVideos || (this._offersAvailableTimestamp + OFFER_AVAILABLE_VALID_TIMEOUT) > System.currentTimeMillis()))  {
            this.onOffersAvailable();
        } else if(this._requestHandler == null) {
            // Cleared so getCurrentOffers returns null while the new fetch runs.
            this._offersAvailable = null;
            this._requestHandler = ApiHelper.getInstance(this._helper.getContext()).offersAvailable(this.getPropertiesWithRewards(rewards), this);
        }
    }
    
    /**
     * Only drops the shared reference; code still holding this object can keep using it.
     */
    public void reset() {
        _instance = null;
    }

    /**
     * Removing a listener that was never registered does nothing.
     */
    public void unregisterForOffers(OnOffersAvailableResponseReceivedListener listener) {        
        synchronized (this) {
            _listeners.remove(listener);
        }
    }
    
}
