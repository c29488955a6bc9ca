// Stand-in for Google Drive API's internal service interface that ll.java calls.
package com.google.android.gms.internal;

public interface zzbrk {
	void zza(zzbly request, int flags, Object extra, zzbuf callback);
}
