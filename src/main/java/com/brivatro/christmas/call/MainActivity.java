/*
 * Runs the app's main screen. It adds a banner ad unless the shared InAppData purchase flag says
 * the in-app item was bought, starts the billing helper and checks which items are owned, picks a
 * fragment from PageManager's current page, and asks for camera permission. InAppData is the
 * shared state: onCreate stores the banner layout, SKU and helper there, showAdmobBanner reads the
 * "YES"/"NO" flag, and the billing listeners write it. Billing runs asynchronously, so its
 * callbacks can arrive after the first fragment is already shown.
 */
package com.brivatro.christmas.call;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.brivatro.christmas.call.util.IabHelper;
import com.brivatro.christmas.call.util.IabResult;
import com.brivatro.christmas.call.util.Inventory;
import com.brivatro.christmas.call.util.Purchase;

public class MainActivity extends FragmentActivity {

	private static String TAG = "MainActivity";
	Fragment fragment;

	// Admob
	FrameLayout mBannerLayout;
	AdView adView;
	String mAdmobID;

	// in-app product
	IabHelper mHelper;
	String base64EncodePublicKey;
	String ITEM_SKU;


	public final int MY_PERMISSION_REQUEST_CAMERA = 102;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// ad
		mBannerLayout = (FrameLayout) findViewById(R.id.banner);

		InAppData.getInstanace().setBannerLayout(mBannerLayout);

		// A flag already set to "YES" earlier in the process hides the banner. A null flag is
		// replaced with "NO", because showAdmobBanner calls equals on it and needs a value.
		if(InAppData.getInstanace().getmBuyInapp() != null){
			if(InAppData.getInstanace().getmBuyInapp().equals("YES")){
				Log.e(TAG, "Inapp Buy YES!!");
				mBannerLayout.setVisibility(View.GONE);
			}
		}else{
			InAppData.getInstanace().setmBuyInapp("NO");
		}
		showAdmobBanner();

		// in-app product
		base64EncodePublicKey = getString(R.string.base64EncodedPublicKey);

		ITEM_SKU = getString(R.string.InappItem);
		InAppData.getInstanace().setITEM_SKU(ITEM_SKU);

		// The helper goes into InAppData as well as this field, so the purchase flow can be
		// started through the shared object.
		mHelper = new IabHelper(this, base64EncodePublicKey);
		InAppData.getInstanace().setmHelper(mHelper);

		// Setup is asynchronous. The inventory query runs only after setup succeeds. If the helper
		// is busy, the exception is swallowed and the purchase flag keeps its current value.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.e(TAG, "setup fail: " + result);
				} else {
					// Hooray, IAB is fully set up!
					Log.e(TAG, "Setup successful.");

					try {
						mHelper.queryInventoryAsync(mGotInventoryListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
					}
				}
			}
		});

		// Fragment
		if(PageManager.getInstanace().getCurrentPage() > 2){
			fragment = new F2_SettingFragment();
		}else{
			fragment = new F1_MainFragment();
		}

		FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
		fm.replace(R.id.fragmentContainer, fragment);
		fm.commit();


		checkPermission();
	}

	/**
	 * The platform requestPermissions and shouldShowRequestPermissionRationale calls exist from
	 * API 23. ContextCompat handles the grant check itself.
	 */
	@TargetApi(23)
	public void checkPermission() {

		if (ContextCompat.checkSelfPermission( getApplicationContext(),
				Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {


			if (shouldShowRequestPermissionRationale(
					Manifest.permission.CAMERA)) {
			}


			requestPermissions(
					new String[]{Manifest.permission.CAMERA},
					MY_PERMISSION_REQUEST_CAMERA );
		}

	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// An empty result array, which happens when the request is interrupted, is treated
			// like a denial. Either case closes the activity. A grant needs no further action.
			case MY_PERMISSION_REQUEST_CAMERA: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				} else {

					finish();

					Log.d(TAG, "Permission always deny");
				}
			}
			break;

		}
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	// Admob
	private void showAdmobBanner() {
        // With "NO", an AdView is built with the unit ID from resources and smart banner size,
        // added to the banner layout and loaded. Any other value, including "YES", hides both the
        // banner and the upgrade button held in InAppData.
        if (InAppData.getInstanace().getmBuyInapp().equals("NO")) {
            Log.e(TAG, "playAdmob");
            Log.e(TAG, "Banner Ad Show");
            mAdmobID = getString(R.string.Admob_ID);
            adView = new AdView(this);
            adView.setAdUnitId(mAdmobID); // 광고 단위 ID입니다.
            adView.setAdSize(AdSize.SMART_BANNER); // 광고 사이즈를 설정합니다.

			// 배너뷰를 FrameLayout에 추가합니다.
            mBannerLayout.addView(adView);

			// 광고을 가져오도록 요청합니다.
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {        // in app 구매 이후 상태
            InAppData.getInstanace().getBannerLayout().setVisibility(View.GONE);
            InAppData.getInstanace().getUpgradeButton().setVisibility(View.GONE);
        }


	}

	// in-app product --------------------------------------------------------------------------------------//

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// This listener only records the purchase flag for ITEM_SKU. It does not rebuild the
		// fragment the way the inventory listener does through updateUi.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if (result.isSuccess()) {
				// 아이템 구매에 성공한 경우.
				if (verifyDeveloperPayload(purchase)) {
					if (purchase.getSku().equals(ITEM_SKU)) {
						Log.e(TAG, "Activity OnIabPurchaseFinishedListener");
						InAppData.getInstanace().setmBuyInapp("YES");
					}
				}
			}
		}
	};

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Runs once per successful setup. If the inventory holds ITEM_SKU, the item counts as
		// bought: the flag is set and the fragment is rebuilt. If it is missing, the flag stays as
		// onCreate left it.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// if we were disposed of in the meantime, quit.
			if (mHelper == null) {
				Log.e(TAG, "Error : mHelper == null");
				return;
			}else if (result.isFailure()) {
				Log.e(TAG, "Error : result.isFailure()");
				return;
			}else{
				Purchase UpgradeItem = inventory.getPurchase(ITEM_SKU);
				if (UpgradeItem != null && verifyDeveloperPayload(UpgradeItem)) {
					InAppData.getInstanace().setmBuyInapp("YES");
					updateUi("Activity mGotInventoryListener");
				}
				Log.e(TAG, "Activity Initial inventory query finished; enabling main UI.");
			}
		}
	};

	boolean verifyDeveloperPayload(Purchase purchase) {
		String payload = purchase.getDeveloperPayload();
		// TODO: 페이로드의 유효성은 검사하지 않고 항상 true를 반환합니다.

		return true;
	}

	/**
	 * The tag argument is not used. The fragment is recreated with the same page rule as onCreate,
	 * so the screen is rebuilt after the purchase flag turns "YES".
	 */
	void updateUi(String tag){
		Log.e(TAG, "Activity Update UI");
		InAppData.getInstanace().setmBuyInapp("YES");

		if(PageManager.getInstanace().getCurrentPage() > 2){
			fragment = new F2_SettingFragment();
		}else{
			fragment = new F1_MainFragment();
		}

		FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
		fm.replace(R.id.fragmentContainer, fragment);
		fm.commit();
	}

	/**
	 * Results that the billing helper recognises, such as the purchase flow's result, are consumed
	 * by it. All other results fall through to super. Results that arrive before the helper exists
	 * are dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper == null) {
			// not initialized yet.
			Log.e(TAG, "mHelper null");
			return;
		} else {
			// Pass on the activity result to the helper for handling
		    if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves (here's where you'd
				// perform any handling of activity results not related to in-app billing...
		        Log.e(TAG, "! handleActivityResult");
		        super.onActivityResult(requestCode, resultCode, data);
		    } else {
		    	Log.e(TAG, "onActivityResult handled by IABUtil.");
			}
		}
	}

	/**
	 * super is never called, so on any page other than 1 the back key does nothing. On page 1 it
	 * sends the task to the back, finishes the activity and ends the process.
	 */
	@Override
	public void onBackPressed() {
		Log.e(TAG, "onBackPressed");


		if(PageManager.getInstanace().getCurrentPage() == 1){

			Log.e(TAG, "onBackPressed Button GO!");
			moveTaskToBack(true);
			finish();
			System.exit(0);
		}

	}
}
