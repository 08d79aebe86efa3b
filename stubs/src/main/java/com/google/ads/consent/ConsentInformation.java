/*
 * Stand-in for the consent SDK (not served here). No consent service can be asked and the stand-in
 * form records no choice: the status reported to the listener stays UNKNOWN, and the region is unknown.
 */
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
	private static ConsentInformation instance;
	ConsentStatus status = ConsentStatus.UNKNOWN;

	public static synchronized ConsentInformation getInstance(Context context) {
		if (instance == null)
			instance = new ConsentInformation();
		return instance;
	}

	public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
		listener.onConsentInfoUpdated(status);
	}

	public boolean isRequestLocationInEeaOrUnknown() {
		return true;
	}
}
