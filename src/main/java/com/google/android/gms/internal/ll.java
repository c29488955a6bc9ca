/*
 * Operation run against a client: it casts the client to reach its service and submits a request
 * built from the held resource's drive id and field c of b. The given task source is completed
 * through a wrapper object.
 */
package com.google.android.gms.internal;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.zzci;
import com.google.android.gms.common.api.internal.zzcq;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * A general operation working on a {@link DriveResource} instance.
 */
final class ll extends zzcq {
	private DriveResource a;
	private mh b;

	ll(zzboz driveClient, zzci loadListener, DriveResource driveResource,
			mh request) {
		super(loadListener);
		this.a = driveResource;
		this.b = request;
	}

	/**
	 * The task source is wrapped and handed to the service call, so completion depends on that
	 * call answering through the wrapper.
	 */
	@Override
	protected final void a(Api.zzb client, TaskCompletionSource sTaskCompletionSource) {
		((zzbrk) ((zzbnq) client).zzalw()).zza(
				new zzbly(1, a.getDriveId()),
				b.c,
				null,
				new zzbuf(sTaskCompletionSource));
	}
}
