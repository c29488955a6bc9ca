// Stand-in for the support library's shrunk ActivityCompat (a_2) and its permission-result callback (a_3).
package android.support.v4.app;

public final class a_2 {
	private a_2() {
	}

	/** The app declares onRequestPermissionsResult itself; nothing is called through this interface. */
	public interface a_3 {
	}
}
