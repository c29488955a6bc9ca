// Stand-in for Google Play services' GoogleApiClient: connect signs in locally and reports onConnected on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Signs in without any network or account: connect only posts onConnected(null) to each registered
 * callback on the main looper, and connection-failed listeners, APIs and scopes are ignored, so
 * failure is never reported.
 */
public final class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(android.os.Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		/** Kept for the signature only: a local sign-in never fails. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public Builder addApi(Api<?> api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(callbacks);
		}
	}

	private final List<ConnectionCallbacks> callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean connecting, connected;

	private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
		this.callbacks = new ArrayList<>(callbacks);
	}

	public void connect() {
		if (connected || connecting)
			return;
		connecting = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!connecting)
					return; // disconnected before the sign-in finished
				connecting = false;
				connected = true;
				for (ConnectionCallbacks c : callbacks)
					c.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}
}
