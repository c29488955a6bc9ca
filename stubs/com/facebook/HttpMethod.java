// Stand-in for Facebook SDK's HttpMethod.
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
