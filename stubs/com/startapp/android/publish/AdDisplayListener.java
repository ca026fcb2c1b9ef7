// Stand-in for the StartApp SDK: the real one loads its ads from StartApp's servers, which are out of
// reach here; only the members Dear Diary calls.
package com.startapp.android.publish;

public interface AdDisplayListener {
	void adDisplayed(Ad ad);

	void adNotDisplayed(Ad ad);

	void adClicked(Ad ad);

	void adHidden(Ad ad);
}
