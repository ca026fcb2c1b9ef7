// Stand-in for Google Mobile Ads (Google Play services): served only from Google's own Maven
// repository, which is not reachable here; only the members Dear Diary calls.
package com.google.android.gms.ads;

public final class AdRequest {
	final boolean mChildDirected;

	private AdRequest(boolean childDirected) {
		mChildDirected = childDirected;
	}

	public static final class Builder {
		private boolean mChildDirected;

		public Builder tagForChildDirectedTreatment(boolean childDirected) {
			mChildDirected = childDirected;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(mChildDirected);
		}
	}
}
