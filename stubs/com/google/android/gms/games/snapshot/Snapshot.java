// Stand-in for Play Games' Snapshot: an open saved game.
package com.google.android.gms.games.snapshot;

public interface Snapshot {
	SnapshotContents getSnapshotContents();
}
