/* Stand-in for the ads SDK's request (not served here): it keeps the extras it was given. */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
	final Map<Class<?>, Bundle> extras;

	AdRequest(Builder builder) {
		extras = builder.extras;
	}

	public static class Builder {
		final Map<Class<?>, Bundle> extras = new HashMap<Class<?>, Bundle>();

		public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle bundle) {
			extras.put(adapter, bundle);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
