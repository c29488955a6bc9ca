// Stand-in for Google Play services' GooglePlayServicesUtil: has no built-in error dialogs.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	/** Returns null: callers fall back to their own message. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return null;
	}
}
