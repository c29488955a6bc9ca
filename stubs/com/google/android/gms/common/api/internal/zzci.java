// Stand-in for Google Play services' internal listener holder, used only as a type by gms/internal/ll.java.
package com.google.android.gms.common.api.internal;

public final class zzci {
}
