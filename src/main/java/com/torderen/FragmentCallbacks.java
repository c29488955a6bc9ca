/*
 * Marker interface that adds no members to the permission-result callback it extends.
 */
package com.torderen;

public interface FragmentCallbacks extends android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback {
}
