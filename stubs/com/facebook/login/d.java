// Stand-in for Facebook SDK's shrunk LoginManager (d): every login is reported as cancelled (the registered
// callback's a()), posted on the main looper; logging out does nothing.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.c;

import java.util.Collection;

public final class d {
	private static d instance;
	private volatile com.facebook.d<e> callback;

	private d() {
	}

	/** The shared instance. */
	public static synchronized d a() {
		if (instance == null)
			instance = new d();
		return instance;
	}

	/** Registers the login callback. */
	public void a(c callbackManager, com.facebook.d<e> callback) {
		this.callback = callback;
	}

	/** Logs in with read permissions. */
	public void a(Activity activity, Collection<String> permissions) {
		final com.facebook.d<e> cb = callback;
		if (cb == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				cb.a();
			}
		});
	}

	/** Logs out. */
	public void b() {
	}
}
