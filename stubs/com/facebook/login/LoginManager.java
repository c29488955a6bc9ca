// Stand-in for Facebook SDK's LoginManager: every login is reported as cancelled (the registered callback's
// onCancel()), posted on the main looper; logging out does nothing.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public final class LoginManager {
	private static LoginManager instance;
	private volatile FacebookCallback<LoginResult> callback;

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final FacebookCallback<LoginResult> cb = callback;
		if (cb == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				cb.onCancel();
			}
		});
	}

	public void logOut() {
	}
}
