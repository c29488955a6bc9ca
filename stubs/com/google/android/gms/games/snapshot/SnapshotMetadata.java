// Stand-in for Play Games' SnapshotMetadata, as handed back by the snapshot picker.
package com.google.android.gms.games.snapshot;

import android.os.Parcelable;

public interface SnapshotMetadata extends Parcelable {
	String getUniqueName();
}
