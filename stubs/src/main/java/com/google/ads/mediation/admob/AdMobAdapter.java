/* Stand-in for the ads SDK's network adapter class (not served here): only its class is named. */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
