// Stand-in for Google Drive API's internal connected client, which hands out its service (used by ll.java).
package com.google.android.gms.internal;

import com.google.android.gms.common.api.Api;

public abstract class zzbnq implements Api.zzb {
	public abstract Object zzalw();
}
