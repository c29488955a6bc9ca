// Stand-in for Facebook SDK's shrunk FacebookSdk (e): initializing does nothing.
package com.facebook;

import android.content.Context;

public final class e {
	private e() {
	}

	public static void a(Context context) {
	}
}
