// Stand-in for Google Play services' internal listener-registering operation that gms/internal/ll.java extends.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class zzcq {
	private final zzci listener;

	protected zzcq(zzci listener) {
		this.listener = listener;
	}

	/** Runs the operation against the connected client, completing the task source. */
	protected abstract void a(Api.zzb client, TaskCompletionSource<?> source);
}
