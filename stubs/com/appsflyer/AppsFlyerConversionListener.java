// Stand-in for AppsFlyer's conversion listener: install conversion data and app-open attribution, or their failures.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
	void onInstallConversionDataLoaded(Map<String, String> conversionData);

	void onInstallConversionFailure(String errorMessage);

	void onAppOpenAttribution(Map<String, String> attributionData);

	void onAttributionFailure(String errorMessage);
}
