// Stand-in for Facebook SDK's ShareDialog: created but never shown by the app.
package com.facebook.share.widget;

import android.app.Activity;

public final class ShareDialog {
	public ShareDialog(Activity activity) {
	}
}
