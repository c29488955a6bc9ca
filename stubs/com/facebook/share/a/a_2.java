// Stand-in for Facebook SDK's shrunk ShareDialog (share.a.a_2): created but never shown by the app.
package com.facebook.share.a;

import android.app.Activity;

public final class a_2 {
	public a_2(Activity activity) {
	}
}
