// Stand-in for the support library's ActivityCompat and its permission-result callback.
package android.support.v4.app;

public final class ActivityCompat {
	private ActivityCompat() {
	}

	/** The app declares onRequestPermissionsResult itself; nothing is called through this interface. */
	public interface OnRequestPermissionsResultCallback {
	}
}
