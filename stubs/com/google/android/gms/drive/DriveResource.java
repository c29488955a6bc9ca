// Stand-in for Google Drive API's DriveResource: a Drive item with its id.
package com.google.android.gms.drive;

public interface DriveResource {
	DriveId getDriveId();
}
