// Stand-in for the Fyber SDK: the real one fetches its offers and videos from Fyber's servers, which are
// out of reach here; only the members Dear Diary calls.
// The stand-in's requests never fail, so no error is ever handed out.
package com.fyber.requesters;

public enum RequestError {
}
