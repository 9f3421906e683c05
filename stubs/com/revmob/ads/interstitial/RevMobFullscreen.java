// Stand-in for the RevMob fullscreen ad (ad service, not served here); the app uses it as a field
// type only.
package com.revmob.ads.interstitial;

public class RevMobFullscreen {
}
