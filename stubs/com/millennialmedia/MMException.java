// Stand-in for the Millennial Media 6 SDK: the real one loads its ads from Millennial's servers, which
// are out of reach here; only the members Dear Diary calls.
package com.millennialmedia;

public class MMException extends Exception {
	public MMException(String message) {
		super(message);
	}
}
