// Stand-in for Google Drive API's internal callback that completes a task (built by ll.java).
package com.google.android.gms.internal;

import com.google.android.gms.tasks.TaskCompletionSource;

public class zzbuf {
	final TaskCompletionSource<?> source;

	public zzbuf(TaskCompletionSource<?> source) {
		this.source = source;
	}
}
