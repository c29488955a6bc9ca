// Stand-in for Google Drive API's internal request object whose field c ll.java passes to the service.
package com.google.android.gms.internal;

public class mh {
	public int c;
}
