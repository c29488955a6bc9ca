// Stand-in for Google Play services' Api: a named API token handed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api<O> {
	/** The connected client of an API, as the internal operations receive it. */
	public interface zzb {
	}

	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
