/*
 * Builds the main screen: a call button, four passcode images, two lower areas that each open
 * F11_DialogFragment, an underlined privacy-policy link and an upgrade button. onResume records
 * page 1 in PageManager, and the call tap moves on to F2_SettingFragment, first showing a loading
 * dialog and an interstitial ad when InAppData's flag is NO and page 1 is current. The upgrade
 * button is stored in InAppData so updateUi here or in the dialog can hide it, and its tap
 * launches the purchase through the shared IabHelper. A purchase of the launched SKU sets the flag
 * to YES and hides the banner and upgrade button.
 */
package com.brivatro.christmas.call;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.brivatro.christmas.call.util.IabHelper;
import com.brivatro.christmas.call.util.IabHelper.IabAsyncInProgressException;
import com.brivatro.christmas.call.util.IabResult;
import com.brivatro.christmas.call.util.Purchase;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class F1_MainFragment extends Fragment 
{
	private static String TAG = "F1_MainFragment";
	ImageButton mCallButton, mUpgradeButton;

	LinearLayout mParentsPasscodesLayout;
	TextView mPasscodesText;
	ImageView[] mPasscodesImage = new ImageView[4];
	FrameLayout mDownLayout1, mDownLayout2;

	TextView mTextViewPrivacyPolicy;
	String mPrivacy_policy_url;
		
	Typeface font_din;
	View v;
	
	boolean mPasscodeSetState;

	String mDBPasscode, mFinalPasscode;
	int mPasscodesCount;
	Cursor mCursor;
	SQLiteDatabase mSQLiteDatabase;
	
	InterstitialAd interstitial;
	ProgressDialog loadingView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		font_din = Typeface.createFromAsset(getActivity().getAssets(), "font/din_black.otf");
		// Inflated with no parent; the returned view becomes this fragment's content.
		v = getActivity().getLayoutInflater().inflate(
				R.layout.f1_mainfragment, null);

		mCallButton = (ImageButton) v.findViewById(R.id.btn_main_call);
		mCallButton.setOnClickListener(listener);

		mParentsPasscodesLayout = (LinearLayout) v.findViewById(R.id.layout_main_parent);
		mPasscodesText = (TextView) v.findViewById(R.id.text_main_setpasscode);
		mPasscodesText.setTypeface(font_din);

		mPasscodesImage[0] = (ImageView) v.findViewById(R.id.image_main_passcode1);
		mPasscodesImage[1] = (ImageView) v.findViewById(R.id.image_main_passcode2);
		mPasscodesImage[2] = (ImageView) v.findViewById(R.id.image_main_passcode3);
		mPasscodesImage[3] = (ImageView) v.findViewById(R.id.image_main_passcode4);
		
		mDownLayout1 = (FrameLayout) v.findViewById(R.id.layout_main_down1);
		mDownLayout1.setOnClickListener(listener);
		mDownLayout2 = (FrameLayout) v.findViewById(R.id.layout_main_down2);
		mDownLayout2.setOnClickListener(listener);
		
		mTextViewPrivacyPolicy = (TextView) v.findViewById(R.id.btn_privacy_policy);
		mTextViewPrivacyPolicy.setOnClickListener(listener);

		// The span runs from 0 to the string's length, so the whole link text is underlined.
		mTextViewPrivacyPolicy = (TextView) v.findViewById(R.id.btn_privacy_policy);
		SpannableString content = new SpannableString(getString(R.string.privacy_policy));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		mTextViewPrivacyPolicy.setText(content);
		
		// Read once here and opened by the privacy-policy tap.
		mPrivacy_policy_url = getString(R.string.privacy_policy_url);
		
		////////////// In APP  /////////////////////
		mHelper = InAppData.getInstanace().getmHelper();
		mUpgradeButton = (ImageButton)v.findViewById(R.id.btn_main_upgrade);
		// Stored before the dialog can open, because updateUi in both this fragment and
		// F11_DialogFragment hides the button taken from InAppData.
		InAppData.getInstanace().setUpgradeButton(mUpgradeButton);
		mUpgradeButton.setOnClickListener(listener);
		
		// The flag must be non-null, and when it is YES the banner layout must already be
		// registered in InAppData, since it is hidden here.
		if(InAppData.getInstanace().getmBuyInapp().equals("YES"))
		{	
			Log.e(TAG, "Inapp Buy YES");
			InAppData.getInstanace().getBannerLayout().setVisibility(View.GONE);
			mUpgradeButton.setVisibility(View.GONE);
		}
		else Log.e(TAG, "Inapp Buy NO");

		return v;
	}


	@Override
	public void onResume() 
	{
		super.onResume();
		// showAdmob shows the ad only while page 1 is current, so this marks the main screen as
		// current each time it resumes.
		PageManager.getInstanace().setCurrentPage(1);
		Log.e(TAG, "onResume");
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		Log.e(TAG, "onPause");
	}

	View.OnClickListener listener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			switch (v.getId()) 
			{
			case R.id.btn_main_upgrade:
				// Kept in a field for the purchase callback's SKU check; if another operation is
				// already in progress the exception below is swallowed and the tap does nothing.
				ITEM_SKU = InAppData.getInstanace().getITEM_SKU();
				try
				{
					mHelper.launchPurchaseFlow(getActivity(), ITEM_SKU, 10001, mPurchaseFinishedListener, "");			
				}
				catch (IabAsyncInProgressException e) { }

				Log.e(TAG, "Upgrade Button Click");			
				break;		

			case R.id.btn_main_call:
				showAdmob();
				break;

				
			case R.id.layout_main_down1:
			case R.id.layout_main_down2:
				// A tap on either lower area shows a new dialog instance under the same tag.
				new F11_DialogFragment().show(getFragmentManager(), "F11_DialogFragment");
				break;

			case R.id.btn_privacy_policy:
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mPrivacy_policy_url));
				startActivity(intent);
				break;

			}
		}
	};

		
	/**
	 * Replaces whatever fragment sits in fragmentContainer; commit schedules the change rather
	 * than applying it at once.
	 */
	public void gotoSettingFragment() 
	{
		Fragment fragment = new F2_SettingFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragmentContainer, fragment);
		ft.commit();
	}
	
	private void showLoadingView() 
	{
		// The dialog is indeterminate and kept in a field so the ad callbacks can cancel it before
		// leaving this screen.
		loadingView = ProgressDialog.show(getContext(), "", "Loading..", true);
		loadingView.show();
	}
	/**
	 * Bound to the thread that constructs the fragment; used for the delayed move after the ad
	 * shows.
	 */
	Handler handler=new Handler();
	
	////////////////   ADMOB  Code   ////////////////////
	private void showAdmob()
	{
		// Exactly NO with page 1 current shows the ad, NO on any other page does nothing, and any
		// other value, such as YES, goes straight to settings.
		if(InAppData.getInstanace().getmBuyInapp().equals("NO"))
		{
			if(PageManager.getInstanace().getCurrentPage() == 1 )
			{
				showLoadingView();
				
				String  adId = getString(R.string.Admob_ID);
				interstitial = new InterstitialAd(getActivity());
				interstitial.setAdUnitId(adId);
				
				String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
				md5(android_id).toUpperCase();
				
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitial.loadAd(adRequest);

				interstitial.setAdListener(new AdListener() 
				{	
					@Override
					public void onAdFailedToLoad(int errorCode) 
					{
						// A failed load still cancels the spinner and moves on, so the user
						// reaches settings without an ad.
						super.onAdFailedToLoad(errorCode);
						Log.e(TAG, "Ad Load Fail");
						loadingView.cancel();
						gotoSettingFragment();
					}

					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						Log.e(TAG, "Ad Load");
						// When the ad is loaded it is shown, and 200 ms later the spinner is
						// cancelled and the fragment swapped beneath the ad.
						if (interstitial.isLoaded())
						{				
							interstitial.show();
							handler.postDelayed(new Runnable()
							{
								public void run()
								{
									loadingView.cancel();
									gotoSettingFragment();
								}
							}, 200);
						}
					}
				});
			}
		}
		else gotoSettingFragment();
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset and writes each of the 16 digest
	 * bytes as two lowercase hex digits, giving 32 characters; if MD5 is unavailable the stack
	 * trace is printed and the initial value returned.
	 */
	public static final String md5(final String s) 
	{
		String MD5 = "";
		try 
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) 
			{
				// Masking stops negative bytes from sign-extending: byte -1 gives ff instead of
				// ffffffff, and byte 10 gives a, which the loop pads to 0a.
				String h = Integer.toHexString(0xFF & messageDigest[i]);

				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			MD5 = hexString.toString();
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		}
		return MD5;
	}
	
	// ***  In - App ***************
		IabHelper mHelper;
		String ITEM_SKU;
		
		IabHelper.OnIabPurchaseFinishedListener  mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
		{
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
			{
				// ITEM_SKU is set by the upgrade tap; a failure is only logged, and a success for
				// any other SKU changes nothing.
				if (result.isFailure()) Log.e(TAG, "OnIabPurchaseFinishedListener Fail"); 
				else if(purchase.getSku().equals(ITEM_SKU))
				{
					Log.e(TAG, "OnIabPurchaseFinishedListener");
					InAppData.getInstanace().setmBuyInapp("YES");
					updateUi("F1 mPurchaseFinishedListener");
				}
			}
		};
		
		/**
		 * Needs both the banner layout and the upgrade button registered in InAppData; the button
		 * is this fragment's own, stored in onCreateView.
		 */
		void updateUi(String tag)
		{
			InAppData.getInstanace().setmBuyInapp("YES");
			InAppData.getInstanace().getBannerLayout().setVisibility(View.GONE);
			InAppData.getInstanace().getUpgradeButton().setVisibility(View.GONE);
			
			Log.e(TAG, "UpdateUi   : " + tag);
		}

		//*** In - App  End ************
		
		@Override
		public void onDestroy() 
		{
			super.onDestroy();
			// System.gc only asks the runtime to collect; it does not force a collection.
			System.gc();
			Log.e(TAG, "onDestroy");	
		}
}
