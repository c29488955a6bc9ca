// Stand-in for the support library's shrunk NotificationCompat (v): its builder (v.c) hands each call on to
// android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public final class v {
	private v() {
	}

	public static class c {
		private final Notification.Builder builder;

		@SuppressWarnings("deprecation")
		public c(Context context) {
			builder = new Notification.Builder(context);
		}

		/** setAutoCancel */
		public c a(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		/** setSmallIcon */
		public c a(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		/** setLargeIcon */
		public c a(Bitmap icon) {
			builder.setLargeIcon(icon);
			return this;
		}

		/** setContentTitle */
		public c a(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		/** setContentIntent */
		public c a(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		/** setDefaults */
		@SuppressWarnings("deprecation")
		public c b(int defaults) {
			builder.setDefaults(defaults);
			return this;
		}

		/** setContentText */
		public c b(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		/** setPriority */
		@SuppressWarnings("deprecation")
		public c c(int priority) {
			builder.setPriority(priority);
			return this;
		}

		/** build */
		public Notification a() {
			return builder.build();
		}
	}
}
