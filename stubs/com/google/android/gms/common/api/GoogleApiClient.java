// Stand-in for Google Play services (Play Games sign-in): served only from Google's own Maven
// repository, which is not reachable here; only the members Dear Diary calls.
// connect() always connects, as the local player, reported on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

public final class GoogleApiClient {
	private static final String TAG = GoogleApiClient.class.getSimpleName();

	private final ConnectionCallbacks mConnectionCallbacks;
	private volatile boolean mConnecting;
	private volatile boolean mConnected;

	private GoogleApiClient(ConnectionCallbacks connectionCallbacks) {
		mConnectionCallbacks = connectionCallbacks;
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private ConnectionCallbacks mConnectionCallbacks;

		public Builder(Context context) {
		}

		public Builder addApi(String api) {
			return this;
		}

		public Builder addScope(String scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mConnectionCallbacks = callbacks;
			return this;
		}

		// Connecting never fails here, so the listener is never called.
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mConnectionCallbacks);
		}
	}

	public void connect() {
		if (mConnected || mConnecting) {
			return;
		}
		mConnecting = true;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!mConnecting) {
				return;
			}
			mConnecting = false;
			mConnected = true;
			Log.d(TAG, "connected as the local player");
			if (mConnectionCallbacks != null) {
				mConnectionCallbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		mConnecting = false;
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public boolean isConnecting() {
		return mConnecting;
	}
}
