// Stand-in for Facebook SDK's shrunk CallbackManager (c) and its factory (c.a_2).
package com.facebook;

import android.content.Intent;

public interface c {
	/** Takes an activity result; none belongs to Facebook here. */
	boolean a(int requestCode, int resultCode, Intent data);

	final class a_2 {
		private a_2() {
		}

		public static c a() {
			return new c() {
				@Override
				public boolean a(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
