// Stand-in for Google Drive API's internal request wrapping a tag and a DriveId (built by ll.java).
package com.google.android.gms.internal;

import com.google.android.gms.drive.DriveId;

public class zzbly {
	final int tag;
	final DriveId driveId;

	public zzbly(int tag, DriveId driveId) {
		this.tag = tag;
		this.driveId = driveId;
	}
}
