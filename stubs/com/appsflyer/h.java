// Stand-in for AppsFlyer's shrunk conversion listener (h): a(map)/a(error) conversion data, b(map)/b(error) attribution.
package com.appsflyer;

import java.util.Map;

public interface h {
	void a(Map<String, String> conversionData);

	void a(String errorMessage);

	void b(Map<String, String> attributionData);

	void b(String errorMessage);
}
