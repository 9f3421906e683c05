/*
 * Builds MainActivity through its full Robolectric lifecycle and prints the class name of the
 * fragment in the container. It then walks the window's view tree depth-first, printing each
 * visible view that has an app resource id or shows text.
 */
package com.brivatro.christmas.call;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, with Robolectric as the host, and prints the screen it shows.
 * Run it with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("Screen: " + activity.getSupportFragmentManager()
				.findFragmentById(R.id.fragmentContainer).getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// An invisible or gone view is skipped together with its whole subtree, because the
		// recursion below is never reached for it.
		if (view.getVisibility() != View.VISIBLE) return;
		// Android resource ids whose top byte is 0x7f come from the app's own package, so only
		// these have an entry name worth printing; framework ids are left unnamed.
		boolean ownId = (view.getId() >>> 24) == 0x7f;
		if (ownId || view instanceof TextView) {
			CharSequence text = view instanceof TextView ? ((TextView) view).getText()
					: view.getContentDescription();
			System.out.println("  " + (ownId ? view.getResources().getResourceEntryName(view.getId()) + " " : "")
					+ "(" + view.getClass().getSimpleName() + ")" + (text != null ? ": " + text : ""));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
