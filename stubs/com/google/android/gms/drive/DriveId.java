// Stand-in for Google Drive API's DriveId, used only as a type by gms/internal/ll.java.
package com.google.android.gms.drive;

public final class DriveId {
}
