/*
 * Declares native calls that read the player level, read, write and check named scores, and read
 * and check currency balances.
 */
package com.privotec.mobile.acs.services;

public class GameDataManagerWrapperJni {
	public native int getLevel();
	public native int getScore(String scoreId);
	public native void setScore(String scoreId, int score);
	public native boolean scoreExists(String scoreId);
	public native int getCurrencyBalance(String currencyId);
	public native boolean balanceExists(String currencyId);
}
