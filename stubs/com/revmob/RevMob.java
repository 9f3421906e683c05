// Stand-in for the RevMob ad SDK (ad service, not served here): startWithListener reports the
// session started on the main looper, never at once, and showFullscreen has nothing to show.
package com.revmob;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class RevMob {
	public static RevMob start(Activity activity) {
		return new RevMob();
	}

	public static RevMob startWithListener(Activity activity, final RevMobAdsListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onRevMobSessionIsStarted();
			}
		});
		return new RevMob();
	}

	public void showFullscreen(Activity activity) {
		Log.i("RevMob", "fullscreen ad shown");
	}
}
