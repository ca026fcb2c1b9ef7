// Stand-in for the InMobi 4 SDK: the real one loads its ads from InMobi's servers, which are out of
// reach here; only the members Dear Diary calls.
package com.inmobi.commons;

public enum AnimationType {
	ANIMATION_OFF
}
