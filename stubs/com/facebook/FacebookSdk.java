// Stand-in for Facebook SDK's FacebookSdk: initializing does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private FacebookSdk() {
	}

	public static void sdkInitialize(Context context) {
	}
}
