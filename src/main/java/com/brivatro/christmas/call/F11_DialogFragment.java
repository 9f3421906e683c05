/*
 * Shows a borderless dialog on a transparent window that plays a fixed file from the app's private
 * files directory and offers an in-app purchase. One click listener routes every tap: the top and
 * bottom areas dismiss the dialog, the play button switches between starting or resuming and
 * pausing the single player, stop frees that player, and upgrade launches the purchase through the
 * IabHelper shared via InAppData. mPlayButtonShow mirrors the play button's icon and decides what
 * the next tap does. A successful purchase of the launched SKU marks InAppData as bought and hides
 * the shared banner and upgrade button.
 */
package com.brivatro.christmas.call;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brivatro.christmas.call.util.IabHelper;
import com.brivatro.christmas.call.util.IabHelper.IabAsyncInProgressException;
import com.brivatro.christmas.call.util.IabResult;
import com.brivatro.christmas.call.util.Purchase;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class F11_DialogFragment extends DialogFragment
{
	private static String TAG = "F11_DialogFragment";
	
	FrameLayout mTopLayout, mBottomLayout;
	TextView mDialogText;
	ImageButton mPlayPauseButton, mStopButton, mLockButton;
	/**
	 * True while the play icon shows, so the next tap starts or resumes; false while the pause
	 * icon shows, so the next tap pauses.
	 */
	boolean mPlayButtonShow;
	
	MediaPlayer mSoundPlayer;
	Typeface font_din;
	Dialog dialog;
	String mSoundFileName;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		font_din = Typeface.createFromAsset(getActivity().getAssets(), "font/din_black.otf");
		
		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.f11_dialogfragment);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();
		
		mTopLayout = (FrameLayout) dialog.findViewById(R.id.layout_dialog_top);
		mBottomLayout = (FrameLayout) dialog.findViewById(R.id.layout_dialog_bottom);
		mTopLayout.setOnClickListener(listener);
		mBottomLayout.setOnClickListener(listener);
		
		mDialogText = (TextView) dialog.findViewById(R.id.text_dialog_text);
		mDialogText.setTypeface(font_din);
		
		mPlayPauseButton = (ImageButton)dialog.findViewById(R.id.btn_dialog_play);
		mPlayPauseButton.setOnClickListener(listener);
		mStopButton = (ImageButton)dialog.findViewById(R.id.btn_dialog_stop);
		mStopButton.setOnClickListener(listener);
		// The dialog starts with nothing playing and the play icon showing.
		mPlayButtonShow = true;
		
		// The helper is shared through InAppData, and the upgrade tap calls it directly, so it
		// must be set up before this dialog opens.
		mHelper = InAppData.getInstanace().getmHelper();
		mLockButton = (ImageButton)dialog.findViewById(R.id.btn_dialog_upgrade);
		mLockButton.setOnClickListener(listener);
		// getmBuyInapp must be non-null here; when it is YES the purchase was already made and the
		// upgrade button is hidden.
		if(InAppData.getInstanace().getmBuyInapp().equals("YES"))
		{
			Log.e(TAG, "InApp Buy YES");
			mLockButton.setVisibility(View.GONE);
		}		
		else Log.e(TAG, "InApp Buy NO");

		return dialog;
	}
	
	/**
	 * Hides views that other screens stored in InAppData, so both the banner layout and the
	 * upgrade button must already be registered there.
	 */
	void updateUi(String tag)
	{
		InAppData.getInstanace().setmBuyInapp("YES");
		InAppData.getInstanace().getBannerLayout().setVisibility(View.GONE);
		InAppData.getInstanace().getUpgradeButton().setVisibility(View.GONE);
		
		Log.e(TAG, "UpdateUi   : " + tag);
	}
	
	
	View.OnClickListener listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			switch (v.getId()) 
			{
			case R.id.layout_dialog_top:
				dialog.dismiss();
				break;

			case R.id.btn_dialog_play:
				if(mPlayButtonShow)
				{
					// The first press builds and starts a player; one that fails to load is
					// released, so the next press tries again. Later presses resume the
					// existing paused or completed one.
					if(mSoundPlayer == null ) SoundPlay();
					else
					{
						mSoundPlayer.start();
						mPlayPauseButton.setBackgroundResource(R.drawable.f11_pausebutton);
						mPlayButtonShow = false;
					}
				}
				else
				{
					// mPlayButtonShow only becomes false right after a successful start, and stop,
					// completion and a failed load all set it back to true, so the player is
					// non-null on this branch.
					mSoundPlayer.pause();
					mPlayPauseButton.setBackgroundResource(R.drawable.f11_playbutton);
					mPlayButtonShow = true;
				}
				
				break;
				
			case R.id.btn_dialog_stop:
				if(mSoundPlayer != null)
				{
					// Resetting, releasing and nulling means the next play tap goes through
					// SoundPlay and builds a fresh player; the icon is reset even when nothing was
					// playing.
					mSoundPlayer.reset();
					mSoundPlayer.release();
					mSoundPlayer = null;
				}
				mPlayPauseButton.setBackgroundResource(R.drawable.f11_playbutton);
				mPlayButtonShow = true;
				break;
				
				
				
			case R.id.btn_dialog_upgrade:
				dialog.dismiss();
				// The SKU is kept in a field so the purchase callback can check the returned
				// purchase against it.
				ITEM_SKU = InAppData.getInstanace().getITEM_SKU();
				// If another purchase operation is already running, the exception is swallowed and
				// the tap only dismisses the dialog.
				try
				{
					mHelper.launchPurchaseFlow(getActivity(), ITEM_SKU, 10001, mPurchaseFinishedListener, "");			
				}
				catch (IabAsyncInProgressException e) { }	

				Log.e(TAG, "Upgrade Button Click");	
				break;
				
			case R.id.layout_dialog_bottom:
				dialog.dismiss();
				break;
			}
		}
	};
	
	// ***  In - App ***************
	IabHelper mHelper;
	String ITEM_SKU;
	
	IabHelper.OnIabPurchaseFinishedListener  mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			// Failures are only logged; a success counts only when its SKU matches the one
			// launched, and any other SKU leaves the state unchanged.
			if (result.isFailure()) Log.e(TAG, "OnIabPurchaseFinishedListener Fail");
			else if(purchase.getSku().equals(ITEM_SKU))
			{
				Log.e(TAG, "OnIabPurchaseFinishedListener");
				InAppData.getInstanace().setmBuyInapp("YES");
				updateUi("F11 mPurchaseFinishedListener");
			}
		}
	};
	//*** In - App  End ************	
	
	void SoundPlay()
	{
		// Always builds a new player; its only caller reaches here when mSoundPlayer is null.
		mSoundPlayer = new MediaPlayer();
		mSoundPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		// The file name is fixed, so every play reads the same file from the app's private files
		// directory.
		mSoundFileName = getActivity().getFilesDir().toString() + "/CallFromVideoClownGoogleLite.mp4";
		File mSoundFile = new File(mSoundFileName);

		if (mSoundFile.exists()) {
			try 
			{
				FileInputStream inStream = new FileInputStream(mSoundFile);
				FileDescriptor fd = inStream.getFD();
				mSoundPlayer.setDataSource(fd);
				inStream.close();

				// prepare runs synchronously on the calling thread; an IOException from it or from
				// setDataSource lands in the catch below.
				mSoundPlayer.prepare();
				mSoundPlayer.start();

				mPlayPauseButton.setBackgroundResource(R.drawable.f11_pausebutton);
				mPlayButtonShow = false;
				
				// On completion the icon and flag return to play, so the next tap calls start on
				// the completed player, which plays again from the beginning.
				mSoundPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						Log.e(TAG, "Sound End");
						mPlayPauseButton.setBackgroundResource(R.drawable.f11_playbutton);
						mPlayButtonShow = true;
					}
				});
			} 
			catch (IOException e) 
			{
				Log.e(TAG, "SoundPlay Error :  " + e.getMessage());
				// This path and the missing-file path show the same centred toast, so to the user
				// an unreadable file looks the same as no file.
				Toast toast = Toast.makeText(getActivity(), "Nothing Recorded", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				mSoundPlayer.release();
				mSoundPlayer = null;
			}
		} 
		else 
		{
			Toast toast = Toast.makeText(getActivity(), "Nothing Recorded", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			mSoundPlayer.release();
			mSoundPlayer = null;
		}
	}
	
	
	
		
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// A leftover player has only ever been started, paused or completed, so stop then release
		// frees it when the fragment goes away.
		if(mSoundPlayer != null)
		{
			mSoundPlayer.stop();
			mSoundPlayer.release();
			mSoundPlayer = null;
		}
		System.gc();
		Log.e(TAG, "onDestroy");	
	}
}
