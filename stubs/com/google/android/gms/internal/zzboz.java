// Stand-in for Google Drive API's internal client class, used only as a parameter type by ll.java.
package com.google.android.gms.internal;

public class zzboz {
}
