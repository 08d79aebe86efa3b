/*
 * Stand-in for the consent SDK's form (not served here). It has no page to show: load() reports it
 * loaded, show() opens it and closes it at once with the status left as it was, so the caller's
 * close handling runs.
 */
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public class ConsentForm {
	final Context context;
	final ConsentFormListener listener;

	ConsentForm(Builder builder) {
		context = builder.context;
		listener = builder.listener;
	}

	public void load() {
		listener.onConsentFormLoaded();
	}

	public void show() {
		listener.onConsentFormOpened();
		listener.onConsentFormClosed(ConsentInformation.getInstance(context).status, Boolean.FALSE);
	}

	public static class Builder {
		final Context context;
		ConsentFormListener listener = new ConsentFormListener() {
		};

		public Builder(Context context, URL privacyUrl) {
			this.context = context;
		}

		public Builder withListener(ConsentFormListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder withPersonalizedAdsOption() {
			return this;
		}

		public Builder withNonPersonalizedAdsOption() {
			return this;
		}

		public ConsentForm build() {
			return new ConsentForm(this);
		}
	}
}
