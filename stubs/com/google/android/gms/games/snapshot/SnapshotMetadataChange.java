// Stand-in for Play Games' SnapshotMetadataChange: the description to store with a commit.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
	public static final class Builder {
		private String description;

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		public SnapshotMetadataChange build() {
			return new SnapshotMetadataChange(description);
		}
	}

	final String description;

	private SnapshotMetadataChange(String description) {
		this.description = description;
	}
}
