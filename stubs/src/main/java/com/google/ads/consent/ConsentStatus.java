/* Stand-in for the consent SDK's status (not served here): the consent choices MainActivity reads. */
package com.google.ads.consent;

public enum ConsentStatus {
	UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
