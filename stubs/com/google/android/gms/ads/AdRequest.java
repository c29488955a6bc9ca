// Stand-in for Google Mobile Ads' AdRequest: a request with its test device ids.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {
	public static final class Builder {
		private final List<String> testDevices = new ArrayList<>();

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(testDevices);
		}
	}

	final List<String> testDevices;

	private AdRequest(List<String> testDevices) {
		this.testDevices = new ArrayList<>(testDevices);
	}
}
