// Stand-in for Google Analytics' HitBuilders: each builder fills a Map<String, String> hit, keyed as in the
// measurement protocol (&t hit type, &ec/&ea/&el/&ev event, &exd/&exf exception, &cdN custom dimension).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Offers only event, screen-view and exception hits with a handful of setters, far fewer than the
 * Google Analytics builders.
 */
public class HitBuilders {
	public static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> map = new HashMap<>();

		@SuppressWarnings("unchecked")
		final T put(String key, String value) {
			if (value != null)
				map.put(key, value);
			return (T) this;
		}

		public T setCustomDimension(int index, String dimension) {
			return put("&cd" + index, dimension);
		}

		public Map<String, String> build() {
			return new HashMap<>(map);
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			return put("&ec", category);
		}

		public EventBuilder setAction(String action) {
			return put("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return put("&el", label);
		}

		public EventBuilder setValue(long value) {
			return put("&ev", Long.toString(value));
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
		public ScreenViewBuilder() {
			put("&t", "screenview");
		}
	}

	public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
		public ExceptionBuilder() {
			put("&t", "exception");
		}

		public ExceptionBuilder setDescription(String description) {
			return put("&exd", description);
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			return put("&exf", fatal ? "1" : "0");
		}
	}
}
