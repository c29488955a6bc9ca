// Stand-in for Google Play services' PendingResult: the local stand-ins answer at once, so await returns the result.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
	public abstract R await();
}
