// Stand-in for Play Games' Snapshots API (Games.Snapshots).
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Snapshots {
	String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
	String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";

	interface OpenSnapshotResult extends Result {
		Snapshot getSnapshot();

		Snapshot getConflictingSnapshot();

		String getConflictId();
	}

	interface CommitSnapshotResult extends Result {
	}

	PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound);

	PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
			SnapshotMetadataChange metadataChange);

	void discardAndClose(GoogleApiClient client, Snapshot snapshot);

	PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot);
}
