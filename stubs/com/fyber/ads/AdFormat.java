// Stand-in for the Fyber SDK: the real one fetches its offers and videos from Fyber's servers, which are
// out of reach here; only the members Dear Diary calls.
// The stand-in always has a video, so no format is ever reported unavailable.
package com.fyber.ads;

public enum AdFormat {
}
