/*
 * Runs MainActivity from a reset state in each test and checks the main screen: the camera
 * permission request, the banner ad, the paid and unpaid paths of the call button, purchases that
 * arrive through the purchase listener and through the inventory query, the privacy link, leaving
 * on back, and the playback dialog over the recorded call. Purchase state lives in the InAppData
 * singleton and the current page in PageManager, so setup resets both before the activity is
 * built. After each click the main looper is idled, so posted fragment changes and dialogs happen
 * before the asserts.
 */
package com.brivatro.christmas.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.brivatro.christmas.call.util.IabResult;
import com.brivatro.christmas.call.util.Inventory;
import com.brivatro.christmas.call.util.Purchase;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	MainActivity activity;

	@Before
	public void freshProcess() {
		// Singletons outlive a test within one JVM, so purchase state and page are reset to look
		// like a new process; page 0 makes the activity open on F1_MainFragment.
		InAppData.getInstanace().setmBuyInapp(null);
		PageManager.getInstanace().setCurrentPage(0);
		// A fixed ANDROID_ID is stored before the activity starts, so anything derived from it is
		// the same on every run.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "0123456789abcdef");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the listener a finished purchase of the app's SKU, as the store would. */
	private static Purchase boughtUpgrade() {
		// The SKU is taken from InAppData, so the purchase matches the SKU the app checks for.
		return new Purchase(InAppData.getInstanace().getITEM_SKU(), "");
	}

	/**
	 * Response 0 is what IabResult treats as success.
	 */
	private static final IabResult OK = new IabResult(0, "OK");

	@Test
	public void startShowsMainScreen() {
		assertTrue(shown() instanceof F1_MainFragment);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_main_call).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_main_upgrade).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.banner).getVisibility());
	}

	@Test
	public void cameraPermissionDenialClosesTheApp() {
		// Setup requests CAMERA straight away. A granted result keeps the activity, and a denied
		// result finishes it.
		assertEquals(Manifest.permission.CAMERA,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		String[] camera = {Manifest.permission.CAMERA};
		activity.onRequestPermissionsResult(activity.MY_PERMISSION_REQUEST_CAMERA, camera, new int[] {PackageManager.PERMISSION_GRANTED});
		assertFalse(activity.isFinishing());
		activity.onRequestPermissionsResult(activity.MY_PERMISSION_REQUEST_CAMERA, camera, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unpaidBannerHoldsAnAd() {
		ViewGroup banner = (ViewGroup) activity.findViewById(R.id.banner);
		assertEquals(1, banner.getChildCount());
		assertTrue(banner.getChildAt(0) instanceof AdView);
	}

	@Test
	public void unpaidCallShowsLoadingThenInterstitialThenSettings() {
		// The looper is not idled yet, so the progress dialog can be checked while it is still
		// showing.
		activity.findViewById(R.id.btn_main_call).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());

		// One idle runs the posted interstitial load, yet F1 stays on screen; only after a further
		// 200 ms of looper time does F2 replace it and the dialog close.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown() instanceof F1_MainFragment);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(shown() instanceof F2_SettingFragment);
		assertFalse(loading.isShowing());
	}

	@Test
	public void upgrade() {
		F1_MainFragment main = (F1_MainFragment) shown();
		click(R.id.btn_main_upgrade);
		// The purchase flow reports a failure, and that sets the state to "NO" instead of leaving
		// it null; the upgrade button stays visible.
		assertEquals("NO", InAppData.getInstanace().getmBuyInapp());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_main_upgrade).getVisibility());

		// A successful result for a different SKU does not count as the upgrade.
		main.mPurchaseFinishedListener.onIabPurchaseFinished(OK, new Purchase("other", ""));
		assertEquals("NO", InAppData.getInstanace().getmBuyInapp());

		// Only the app's own SKU sets "YES", and the banner and upgrade button are hidden without
		// any idle.
		main.mPurchaseFinishedListener.onIabPurchaseFinished(OK, boughtUpgrade());
		assertEquals("YES", InAppData.getInstanace().getmBuyInapp());
		assertEquals(View.GONE, activity.findViewById(R.id.banner).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_main_upgrade).getVisibility());

		// Paid: the call button goes straight to settings, with no loading dialog.
		ShadowDialog.reset();
		click(R.id.btn_main_call);
		assertTrue(shown() instanceof F2_SettingFragment);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void inventoryWithTheUpgradeRebuildsThePage() {
		Inventory owned = new Inventory() {
			public Purchase getPurchase(String sku) {
				return boughtUpgrade();
			}
		};
		// A failed query is ignored even when the inventory holds the upgrade.
		activity.mGotInventoryListener.onQueryInventoryFinished(new IabResult(6, "Error"), owned);
		assertEquals("NO", InAppData.getInstanace().getmBuyInapp());
		// A successful but empty inventory leaves the state at "NO".
		activity.mGotInventoryListener.onQueryInventoryFinished(OK, new Inventory());
		assertEquals("NO", InAppData.getInstanace().getmBuyInapp());

		// The current fragment is kept so the test can show that an owned upgrade swaps in a new
		// one; that swap is posted, hence the idle.
		Fragment before = shown();
		activity.mGotInventoryListener.onQueryInventoryFinished(OK, owned);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("YES", InAppData.getInstanace().getmBuyInapp());
		assertNotSame(before, shown());
		assertEquals(View.GONE, activity.findViewById(R.id.banner).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_main_upgrade).getVisibility());
	}

	@Test
	public void privacyPolicyOpensTheBrowser() {
		click(R.id.btn_privacy_policy);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(activity.getString(R.string.privacy_policy_url)), intent.getData());
	}

	@Test
	public void backOnMainScreenLeavesTheApp() {
		// On the main screen, back calls System.exit. A SecurityManager that throws from checkExit
		// turns the exit into a catchable exception, and the empty checkPermission lets every
		// other check pass, including removing the manager again.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			activity.onBackPressed();
			fail("System.exit was not called");
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			// The manager is removed in finally, so later tests run without it even if an assert
			// here fails.
			System.setSecurityManager(null);
		}
		// The activity is finishing as well, so finish ran before the exit call threw.
		assertTrue(activity.isFinishing());
	}

	/**
	 * Clicks one of the main screen's lower areas, then finds the playback dialog by its tag.
	 */
	private F11_DialogFragment openPlayback(int area) {
		click(area);
		return (F11_DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("F11_DialogFragment");
	}

	@Test
	public void playbackWithNothingRecorded() {
		// The recording file is deleted first, so the dialog finds nothing to play.
		new File(activity.getFilesDir(), "CallFromVideoClownGoogleLite.mp4").delete();
		F11_DialogFragment playback = openPlayback(R.id.layout_main_down1);
		playback.dialog.findViewById(R.id.btn_dialog_play).performClick();
		assertEquals("Nothing Recorded", ShadowToast.getTextOfLatestToast());
		assertTrue(playback.mPlayButtonShow);
		// A second press tries again rather than starting the player that failed.
		playback.dialog.findViewById(R.id.btn_dialog_play).performClick();
		// Two toasts show that the second press tried again and failed again.
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(playback.mPlayButtonShow);
	}

	@Test
	public void playbackPlaysPausesAndStopsTheRecording() throws Exception {
		// The 5000 ms duration lets the player be prepared and started under ShadowMediaPlayer.
		ShadowMediaPlayer.setMediaInfoProvider(
				(DataSource ds) -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// An empty file at the recording path is enough for the dialog to treat the call as
		// recorded.
		new FileOutputStream(new File(activity.getFilesDir(), "CallFromVideoClownGoogleLite.mp4")).close();
		F11_DialogFragment playback = openPlayback(R.id.layout_main_down2);
		View play = playback.dialog.findViewById(R.id.btn_dialog_play);

		// Play swaps in the pause drawable, a second press pauses and restores the play drawable,
		// a third resumes; stop then drops the player and resets the play-button flag.
		play.performClick();
		assertTrue(playback.mSoundPlayer.isPlaying());
		assertFalse(playback.mPlayButtonShow);
		assertEquals(R.drawable.f11_pausebutton, shadowOf(play.getBackground()).getCreatedFromResId());
		play.performClick();
		assertFalse(playback.mSoundPlayer.isPlaying());
		assertEquals(R.drawable.f11_playbutton, shadowOf(play.getBackground()).getCreatedFromResId());
		play.performClick();
		assertTrue(playback.mSoundPlayer.isPlaying());
		playback.dialog.findViewById(R.id.btn_dialog_stop).performClick();
		assertNull(playback.mSoundPlayer);
		assertTrue(playback.mPlayButtonShow);
	}

	@Test
	public void playbackAreasAndUpgradeCloseTheDialog() {
		// Each of the three controls closes the dialog; dismiss and idle then remove the fragment,
		// so each loop opens a fresh one.
		for (int button : new int[] {R.id.layout_dialog_top, R.id.layout_dialog_bottom, R.id.btn_dialog_upgrade}) {
			F11_DialogFragment playback = openPlayback(R.id.layout_main_down1);
			assertTrue(playback.dialog.isShowing());
			ShadowLog.clear();
			playback.dialog.findViewById(button).performClick();
			assertFalse(playback.dialog.isShowing());
			playback.dismiss();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The upgrade button started the purchase flow, which the store stand-in answered.
		assertTrue(ShadowLog.getLogsForTag("F11_DialogFragment").stream()
				.anyMatch(log -> log.msg.equals("OnIabPurchaseFinishedListener Fail")));
	}

	@Test
	public void md5IsLowercaseHexWithLeadingZeros() {
		// Both digests are lowercase, and the second begins with 0, so the check fails if the hex
		// encoding drops a byte's leading zero.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", F1_MainFragment.md5(""));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", F1_MainFragment.md5("a"));
	}
}
