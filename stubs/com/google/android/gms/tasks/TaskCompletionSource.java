// Stand-in for Google Play services' TaskCompletionSource: the way stand-ins hand out a finished Task.
package com.google.android.gms.tasks;

public final class TaskCompletionSource<TResult> {
	private final Task<TResult> task = new Task<>();

	public void setResult(TResult result) {
		// The result is dropped.
		task.successful = true;
	}

	public Task<TResult> getTask() {
		return task;
	}
}
