package com.torderen;

/**
 * Operations on stored preferences and sign-in.
 */
public interface PrefsAccess {
	boolean isEnabled();
	boolean contains(String key);
	void putLong(String name, long value, boolean immediately);
	void clearAll();

	void signIn(boolean userInitiated, boolean forceResolve, GameHost.Callback callback);
}
