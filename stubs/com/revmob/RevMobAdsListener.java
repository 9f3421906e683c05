// Stand-in for the RevMob session listener (ad service, not served here).
package com.revmob;

public abstract class RevMobAdsListener {
	public abstract void onRevMobSessionIsStarted();

	public abstract void onRevMobSessionNotStarted(String error);
}
