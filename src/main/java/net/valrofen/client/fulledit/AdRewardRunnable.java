/*
 * Copies the current user and password into Client's ad fields, then shows the rewarded ad if it
 * is loaded and the clock check passes; otherwise sets selfAd.
 */
package net.valrofen.client.fulledit;

import net.valrofen.Client;

class AdRewardRunnable implements Runnable {
	private final MainActivity activity;

	AdRewardRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Client.adUSR=Client.instance.user;
		Client.adPASS=Client.instance.pass;
		if ( activity.mRewardedVideoAd.isLoaded() && ( System.currentTimeMillis() % 100) >15 ) {
			activity.mRewardedVideoAd.show();
		} else {
			Client.selfAd=true;
		}
	}
}
