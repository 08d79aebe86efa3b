/*
 * Stand-in for the ads SDK's rewarded video (not served here). No ad network can be reached, so a
 * load always fails with the SDK's "no fill" code and isLoaded() stays false.
 */
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
	static final int ERROR_CODE_NO_FILL = 3;
	RewardedVideoAdListener listener;

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
		this.listener = listener;
	}

	public void loadAd(String adUnitId, AdRequest request) {
		if (listener != null)
			listener.onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL);
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
