/* Stand-in for the ads SDK's request (not served here): no ad network is reached, so it carries nothing. */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
	public static class Builder {
		public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle bundle) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
