/*
 * Declares a single setter for components that accept a language string.
 */
package com.privotec.publishingsdk.core;

public interface Language {
	public void setLanguage(String language);
}
