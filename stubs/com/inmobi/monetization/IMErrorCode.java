// Stand-in for the InMobi 4 SDK: the real one loads its ads from InMobi's servers, which are out of
// reach here; only the members Dear Diary calls.
// The stand-in's requests never fail, so no error code is ever handed out.
package com.inmobi.monetization;

public enum IMErrorCode {
}
