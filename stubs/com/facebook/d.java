// Stand-in for Facebook SDK's shrunk FacebookCallback (d): a(result) success, a() cancel, a(exception) error.
package com.facebook;

public interface d<RESULT> {
	void a(RESULT result);

	void a();

	void a(FacebookException error);
}
