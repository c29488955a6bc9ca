// Stand-in for Facebook SDK's CallbackManager and its factory.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	/** Takes an activity result; none belongs to Facebook here. */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	final class Factory {
		private Factory() {
		}

		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
