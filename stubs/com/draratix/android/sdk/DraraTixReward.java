/* Stand-in for the DraraTix offers SDK: not served by any registry reachable here, and its offers come from the
 * DraraTix server, which cannot be reached; only what OfferHolder calls. */
package com.draratix.android.sdk;

/** Rewards are configured by the app; this one configures none, so none is ever made. */
public class DraraTixReward {
    private String mTitle;
    private int mRewardId;
    private double mValueInDollars;
    private int mMaxQuantity;

    private DraraTixReward() {
    }

    public String getTitle() {
        return mTitle;
    }

    public int getRewardId() {
        return mRewardId;
    }

    public double getValueInDollars() {
        return mValueInDollars;
    }

    public int getMaxQuanity() {
        return mMaxQuantity;
    }
}
