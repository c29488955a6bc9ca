/*
 * Helpers for reporting Google Play services connection failures to the user.
 * resolveConnectionError picks one of three outcomes: launch the resolution flow, show the Play
 * services error dialog, or show the fallback text. It shows that text through showMessageDialog,
 * which also works on its own as a one-button OK dialog.
 */
package com.torderen.tool.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInHelper {
	public static void showMessageDialog(Activity activity, String message) {
		new AlertDialog.Builder(activity).setMessage(message)
                .setNeutralButton(android.R.string.ok, null).create().show();
	}
	
	/**
	 * Returns true only when the resolution activity was launched; its outcome then arrives in the
	 * activity's onActivityResult under requestCode. If the intent cannot be sent, the client
	 * reconnects and false is returned.
	 */
	public static boolean resolveConnectionError(Activity activity, GoogleApiClient apiClient, ConnectionResult result, int requestCode, String fallbackErrorMessage) {
		boolean started = false;
		if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                started = true;
            } catch (IntentSender.SendIntentException e) {
                // The intent could not be sent: reconnect to get an updated ConnectionResult.
            	apiClient.connect();
            }
		} else {
            // not resolvable... so show an error message
            int errorCode = result.getErrorCode();
            // getErrorDialog may return null for some error codes, so the plain text fallback is
            // needed.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, requestCode);
            if (dialog != null) {
                dialog.show();
            } else {
                // no built-in dialog: show the fallback error message
                showMessageDialog(activity, fallbackErrorMessage);
            }
        }
		return started;
	}
	
}
