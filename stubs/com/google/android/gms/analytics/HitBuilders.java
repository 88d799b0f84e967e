/*
 * Stand-in for Google Play services Analytics' HitBuilders
 * (com.google.android.gms.analytics.HitBuilders), which no registry serves. Each builder collects
 * the hit's fields and build() gives them as a Map for Tracker.send.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> mParams = new HashMap<>();

		HitBuilder(final String type) {
			// The keys are plain words such as "type", "category" and "cd1", unlike the real
			// builders, which use Measurement Protocol keys such as "&t", "&ec" and "&cd1".
			mParams.put("type", type);
		}

		@SuppressWarnings("unchecked")
		protected T set(final String name, final String value) {
			mParams.put(name, value);
			return (T) this;
		}

		public T setCustomDimension(final int index, final String value) {
			return set("cd" + index, value);
		}

		public Map<String, String> build() {
			return new HashMap<>(mParams);
		}
	}

	public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
		public AppViewBuilder() {
			super("appview");
		}
	}

	public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
		public ExceptionBuilder() {
			super("exception");
		}

		public ExceptionBuilder setDescription(final String description) {
			return set("description", description);
		}

		public ExceptionBuilder setFatal(final boolean fatal) {
			return set("fatal", String.valueOf(fatal));
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(final String category) {
			return set("category", category);
		}

		public EventBuilder setAction(final String action) {
			return set("action", action);
		}

		public EventBuilder setLabel(final String label) {
			return set("label", label);
		}

		public EventBuilder setValue(final long value) {
			return set("value", String.valueOf(value));
		}
	}
}
