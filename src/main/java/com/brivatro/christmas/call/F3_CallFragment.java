/*
 * Plays a fake incoming video call: the fragment loops a ringtone over the called layout until the
 * user declines or answers. Answering stops the ringtone, records the microphone to a file in app
 * storage, shows the calling layout, and scales the texture view where a bundled asset video
 * plays; a front camera, when found, previews in the surface view. Ending the call, or the video
 * finishing, runs StopRec, which may show a fullscreen ad, and then starts MainActivity. Players
 * and the camera are released on every pause, but a running recorder is stopped only in onDestroy.
 */
package com.brivatro.christmas.call;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;
import com.revmob.ads.interstitial.RevMobFullscreen;

import java.util.List;

public class F3_CallFragment extends Fragment implements TextureView.SurfaceTextureListener {

	// 입 모양 영상
	TextureView mTextureView;
	/**
	 * Pixel size of the asset video, filled by calculateVideoSize; both stay 0 until a read
	 * succeeds.
	 */
	float mVideoWidth, mVideoHeight;
	String mVideoFileName;
	/**
	 * Created in onSurfaceTextureAvailable, released and nulled in onPause.
	 */
	MediaPlayer mVideoMediaPlayer;

	// 호출 받는사람 + 버튼들(decline-answer)
	LinearLayout mCalledLayout;
	TextView mCalledNameText;
	ImageButton mDeclineButton, mAnswerButton;

	// 호출 상태 레이아웃(전화를 거는 상태)
	LinearLayout mCallingLayout;
	TextView mCallingNameText;
	ImageButton mEndButton;

	// 폰트
	Typeface font_din;

	// 카메라
	Camera mCamera;
	SurfaceView mSurfaceView;

	// 핸들러-음성 녹음 종료
	Handler mHandler;
	/**
	 * Created in onResume only while the calling layout is hidden, stopped on answer, released in
	 * onPause.
	 */
	MediaPlayer mSoundMediaPlayer;

	// 녹음
	MediaRecorder mRecorder;
	/**
	 * Built from the same fixed name under the app's files directory on every call.
	 */
	String mRecFileName;

	// 광고 - revmob
	RevMob revmob;

	View v;

	RevMobFullscreen fullscreen;

	static private String TAG = "F3_CallFragment";

	/**
	 * Smallest screen width in dp from the system configuration; updateTextureViewSize compares it
	 * with 380.
	 */
	int smallwidth;

	/************************************ 
	********                     ******** 
	********      Called onCreateView     ******** 
	********                     ******** 
	**********************************************/
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// 폰트 생성
		font_din = Typeface.createFromAsset(getActivity().getAssets(),
				"font/special_elite_regular.ttf");

		// 레이아웃 inflate
		v = getActivity().getLayoutInflater().inflate(R.layout.f3_callfragment,
				null);

		// 호출 (전화 받기)
		mCalledLayout = (LinearLayout) v.findViewById(R.id.layout_called_call);
		// The screen opens in the incoming state, and onResume reads the calling layout's
		// visibility to decide whether to ring.
		mCalledLayout.setVisibility(View.VISIBLE);

		mCalledNameText = (TextView) v.findViewById(R.id.text_called_name);
		mCalledNameText.setTypeface(font_din);

		mDeclineButton = (ImageButton) v.findViewById(R.id.btn_called_decline);
		mDeclineButton.setOnClickListener(listener);

		mAnswerButton = (ImageButton) v.findViewById(R.id.btn_called_answer);
		mAnswerButton.setOnClickListener(listener);

		// 호출중
		mCallingLayout = (LinearLayout) v.findViewById(R.id.layout_calling_call);
		mCallingLayout.setVisibility(View.GONE);

		// 호출 이름
		mCallingNameText = (TextView) v.findViewById(R.id.text_calling_name);
		mCallingNameText.setTypeface(font_din);

		// 호출 종료 버튼
		mEndButton = (ImageButton) v.findViewById(R.id.btn_calling_end);
		mEndButton.setOnClickListener(listener);

		mTextureView = (TextureView) v.findViewById(R.id.view_calling_textureView);

		// The fragment receives the texture callbacks, so the video player is built only once the
		// surface texture exists.
		mTextureView.setSurfaceTextureListener(this);

		// 카메라 셋팅
		mSurfaceView = (SurfaceView) v.findViewById(R.id.view_calling_surfaceView);
		// The camera is opened later, in onResume, so the preview is attached through these
		// callbacks rather than here.
		mSurfaceView.getHolder().addCallback(Surface_Callback);

		
		
		// Resources.getSystem() gives the system configuration, not one tied to this activity.
		Resources r = Resources.getSystem();
		Configuration config = r.getConfiguration();
		smallwidth = config.smallestScreenWidthDp;
		
		
		return v;
	}

	// 버튼 클릭 처리
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			
			switch (v.getId()) {

			case R.id.btn_called_decline:

				// 끊기 - 메인으로 이동
				Intent mainIntent1 = new Intent(getActivity(), MainActivity.class);
				startActivity(mainIntent1);

				break;
			case R.id.btn_called_answer:
				// Null when the fragment resumed after answering, since no ringtone was created
				// then.
				if (mSoundMediaPlayer != null) {
					mSoundMediaPlayer.stop();
				}

				// 녹음 시작
				StartRec();

				mCallingLayout.setVisibility(View.VISIBLE);

				// Reads the video size first so the posted resize below has real values to divide
				// by.
				calculateVideoSize();

				// Posted so it runs after the newly shown layout has been measured; before that
				// getWidth and getHeight can still be 0.
				mTextureView.post(new Runnable() {
					@Override
					public void run() {
						// 비디오 사이즈 업데이트
						updateTextureViewSize(mTextureView.getWidth(), mTextureView.getHeight());
					}
				});

				break;
			case R.id.btn_calling_end:
				// 녹음 종료
				StopRec();

				// Cancels the pending mRunnable, if a handler holds it, so the end-of-call path
				// does not run twice.
				if (mHandler != null) {
					mHandler.removeCallbacks(mRunnable);
					mHandler = null;
				}

				// 끊기 - 메인으로 이동
				Intent mainIntent = new Intent(getActivity(), MainActivity.class);
				startActivity(mainIntent);

				break;

			default:
				break;
			}

		}
	};

	/************************************ 
	********                     ******** 
	********      Called CallBack     ******** 
	********                     ******** 
	**********************************************/

	SurfaceHolder.Callback Surface_Callback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				if (mCamera != null) {
					// Only binds the camera to this surface; the preview starts in surfaceChanged.
					mCamera.setPreviewDisplay(holder);
				}
			} catch (Exception e) {
				Log.e(TAG, "SurfaceCreate Error : " + e.getMessage());
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mCamera != null) {
				// The camera itself stays open until onPause releases it.
				mCamera.stopPreview();
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (mCamera != null) {
				Camera.Parameters parameters = mCamera.getParameters();

				// The view's width and height are passed but the chosen size is simply the largest
				// one.
				Camera.Size s = getBestSupportedSize(parameters.getSupportedPreviewSizes(), width, height);

				parameters.setPreviewSize(s.width, s.height);

				mCamera.setParameters(parameters);

				// Orientation setting

				int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
				int degress = 0;
				switch (rotation) {
				case Surface.ROTATION_0:
					degress = 0;
					break;
				case Surface.ROTATION_90:
					degress = 90;
					break;
				case Surface.ROTATION_180:
					degress = 180;
					break;
				case Surface.ROTATION_270:
					degress = 270;
					break;

				}

				// Worked values: rotation 0 gives 90, 90 gives 0, 180 gives 270, 270 gives 180;
				// adding 360 keeps the operand non-negative before the modulo.
				int result = (90 - degress + 360) % 360;

				mCamera.setDisplayOrientation(result);

				try {
					mCamera.startPreview();
				} catch (Exception e) {
					Log.e(TAG, "Surface Changed Error : " + e.getMessage());
					// Nulling it makes later callbacks and onPause skip the camera.
					mCamera.release();
					mCamera = null;
				}
			}
		}

	};

	/************************************ 
	********                     ******** 
	********      Called LifeCycle    ******** 
	********                     ******** 
	**********************************************/

	@Override
	public void onResume() {
		super.onResume();

		Log.e(TAG, "onResume");

		// ringtone
		int mRingSoundID = getResources()
				.getIdentifier("ringtone", "raw", getActivity().getPackageName());
		// The ringtone loops until the call is answered or the fragment pauses. An answered call
		// shows the calling layout, and does not ring again when the fragment resumes.
		if (mCallingLayout.getVisibility() != View.VISIBLE) {
			mSoundMediaPlayer = MediaPlayer.create(getActivity(), mRingSoundID);
			mSoundMediaPlayer.setLooping(true);
			mSoundMediaPlayer.start();
		}

		// 비디오 파일 네임
		mVideoFileName = getString(R.string.video_name) + ".mp4";

		// camera setting
		int mCameraCount = Camera.getNumberOfCameras();
		if (mCameraCount == 0) {
			mSurfaceView.setVisibility(View.GONE);
		}
		// 전면 후면이 작동하는 전화기는 이 부분으로
		else if (mCameraCount != 1) {
			// With two or more cameras the first front-facing one is opened; if none faces front,
			// mCamera stays null and the surface view stays visible without a preview.
			for (int cameraId = 0; cameraId < mCameraCount; cameraId++) {
				Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraId, mCameraInfo);
				// 전면 카메라
				if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					mCamera = Camera.open(cameraId);
					break;
				}
			}
		}
		// 전면이든 후면이든 하나만 작동하면 이 부분으로
		else {
			Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(0, mCameraInfo);
			// A single camera is used only when it faces front; a lone back camera hides the
			// preview.
			if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				mCamera = Camera.open(0);
			} else {
				mSurfaceView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onPause() {

		super.onPause();
		// video
		if (mVideoMediaPlayer != null) {
			mVideoMediaPlayer.stop();
			mVideoMediaPlayer.release();
			mVideoMediaPlayer = null;
		}

		if (mSoundMediaPlayer != null) {
			mSoundMediaPlayer.stop();
			mSoundMediaPlayer.release();
			mSoundMediaPlayer = null;
		}

		// camera
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}

		// Marks page 3 on every pause; onDestroy then writes 2 unless the current page is 1 by
		// that time.
		PageManager.getInstanace().setCurrentPage(3);

		Log.e(TAG, "onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// A call still being recorded keeps recording across a pause; it is saved and the
		// microphone freed when the screen goes away.
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (Exception e) {
				Log.e(TAG, "Stop Rec Error : " + e.getMessage());
			}
			mRecorder.release();
			mRecorder = null;
		}

		System.gc();
		
		// Destroying this fragment also finishes its host activity.
		getActivity().finish();

		if (PageManager.getInstanace().getCurrentPage() != 1) {
			PageManager.getInstanace().setCurrentPage(2);
		}

		Log.e(TAG, "onDestroy");
	}

	/************************************ 
	********                     ******** 
	********      User Defined           ******** 
	********                     ******** 
	**********************************************/

	// 녹음
	void StartRec() {
		try {
			// MediaRecorder needs this order: source, output format, encoder, output file,
			// prepare, start; calling them out of order throws IllegalStateException.
			mRecorder = new MediaRecorder();

			mRecFileName = getActivity().getFilesDir().toString()
					+ "/CallFromVideoClownGoogleLite.mp4";

			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

			mRecorder.setOutputFile(mRecFileName);

			Log.e(TAG, "Rec Start   " + mRecFileName);

			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			// On failure mRecorder may be left non-null; StopRec and onDestroy release it even
			// when stop throws.
			Log.e(TAG, "Start Rec Error : " + e.getMessage());
		}
	}

	void StopRec() {

		// Every end-of-call path calls StopRec (end button, video completion, mRunnable), so the
		// ad check runs on each of them, before the recorder stops.
		playRevmob();

		try {
			if (mRecorder != null) {
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
			}
			Log.e(TAG, "Rec Stop");
		} catch (Exception e) {
			Log.e(TAG, "Stop Rec Error : " + e.getMessage());
			// stop() throws when the recorder never started; it is still released.
			if (mRecorder != null) {
				mRecorder.release();
				mRecorder = null;
			}
		}
	}

	
	// Revmob
	public void playRevmob() {
		// Any value other than "YES" shows the ad, null included: it is null when the alarm
		// starts the app in a new process.
		if ("YES".equals(InAppData.getInstanace().getmBuyInapp())) {
			Log.e(TAG, "Inapp Buy YES");
		} else {
			Log.e(TAG, "Inapp Buy No");

			// The session starts asynchronously; the ad is shown from the listener once it starts,
			// and nothing is shown if it fails.
			revmob = RevMob.startWithListener(getActivity(),
					new RevMobAdsListener() {

						@Override
						public void onRevMobSessionNotStarted(String error) {
						}

						@Override
						public void onRevMobSessionIsStarted() {
							Log.e(TAG, "Revmob Show");
							revmob.showFullscreen(getActivity());
						}
					});
		}
	}
	
	
	void calculateVideoSize() {

		try {
			// The asset is read through a descriptor with offset and length because it lives
			// inside the app package rather than as a standalone file.
			AssetFileDescriptor afd = getActivity().getAssets().openFd(mVideoFileName);

			MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
			metaRetriever
					.setDataSource(afd.getFileDescriptor(),
							afd.getStartOffset(), afd.getLength());

			String height = metaRetriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			String width = metaRetriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			metaRetriever.release();
			afd.close();

			// parseFloat throws on missing metadata; the catch then leaves the earlier values, 0
			// the first time.
			mVideoHeight = Float.parseFloat(height);
			mVideoWidth = Float.parseFloat(width);

			Log.e(TAG, "wi : " + mVideoWidth + "   he : " + mVideoHeight);

		} catch (Exception e) {
			Log.e(TAG, "Error : " + e.getMessage());
		}
	}

	// 비디오 사이즈 잡는 메소드
	void updateTextureViewSize(int viewWidth, int viewHeight) {

		// Both scales start at 1, so sizes that match no branch below, such as a video exactly the
		// view's size, are drawn unscaled.
		float scaleX = 1.0f;
		float scaleY = 1.0f;

		// Video larger than the view both ways. Example: 1280x720 video in a 640x360 view gives 2
		// and 2 on a phone, 1.3 and 1.5 on a tablet.
		if (mVideoWidth > viewWidth && mVideoHeight > viewHeight) {
			if(isTablet(getActivity()))
			{
				scaleX = mVideoWidth / viewWidth - 0.7f;
				scaleY = mVideoHeight / viewHeight - 0.5f;
			}
			else
			{
				scaleX = mVideoWidth / viewWidth;
				scaleY = mVideoHeight / viewHeight;
			}
			
			Log.e(TAG, "updateTextureViewSize1   " + scaleX + "   " + scaleY);
		} else if (mVideoWidth < viewWidth && mVideoHeight < viewHeight) {
			scaleY = (viewWidth / mVideoWidth);
			scaleX = (viewHeight / mVideoHeight);
			Log.e(TAG, " updateTextureViewSize2   " + scaleX + "   "
					+ scaleY);
		} else if (viewWidth > mVideoWidth) {
			scaleY = (viewWidth / mVideoWidth) / (viewHeight / mVideoHeight);
			Log.e(TAG, "updateTextureViewSize3   "
					+ scaleX + "   " + scaleY);
		} else if (viewHeight > mVideoHeight) {

			if (380 <= smallwidth) {
				scaleX = (viewHeight / mVideoHeight)
						/ (viewWidth / mVideoWidth);
				Log.e(TAG, "Default");
			} else {
				scaleX = (viewHeight / mVideoHeight)
						/ (viewWidth / mVideoWidth);
				scaleX = scaleX -0.7f;
				Log.e(TAG, "float -0.7");
			}
			Log.e(TAG, "updateTextureViewSize4   " + scaleX
					+ "   " + scaleY);
		}

		int pivotPointX = viewWidth / 2;
		int pivotPointY = viewHeight / 2;

		Matrix matrix = new Matrix();
		// Scaling about the view's centre keeps the video centred whether it grows or shrinks.
		matrix.setScale(scaleX, scaleY, pivotPointX, pivotPointY);

		mTextureView.setTransform(matrix);
		// Pins the view to the measured size, so the matrix, not a relayout, decides how the video
		// fits.
		mTextureView.setLayoutParams(new LinearLayout.LayoutParams(viewWidth,
				viewHeight));
	}

	// 가장 큰 프리뷰 사이즈 선택
	Camera.Size getBestSupportedSize(List<Camera.Size> sizes, int width,
			int height) {
		// Expects a non-empty list. Largest area wins and ties keep the earlier size: 640x480
		// (307200) beats 800x352 (281600).
		Camera.Size bestSize = sizes.get(0);
		int largestArea = bestSize.width * bestSize.height;

		for (Camera.Size s : sizes) {
			int area = s.width * s.height;
			if (area > largestArea) {
				bestSize = s;
				largestArea = area;
			}
		}
		return bestSize;
	}

	// 핸들러 루너블-녹음 종료
	Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			// 녹음 종료

			StopRec();

			Intent mainIntent = new Intent(getActivity(), MainActivity.class);
			startActivity(mainIntent);

		}
	};

	/************************************ 
	********                     ******** 
	********     Override Module    ******** 
	********                     ******** 
	**********************************************/

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// The player draws each video frame into this Surface, which wraps the texture view's
		// SurfaceTexture.
		Surface mSurface = new Surface(surface);
		try {
			AssetFileDescriptor afd = getActivity().getAssets().openFd(mVideoFileName);

			mVideoMediaPlayer = new MediaPlayer();
			mVideoMediaPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			// setDataSource has taken the descriptor, so it can be closed now.
			afd.close();
			mVideoMediaPlayer.setSurface(mSurface);
			// Without looping the video completes once, and completion ends the call.
			mVideoMediaPlayer.setLooping(false);

			// prepareAsync returns before the player is ready, so playback starts in onPrepared
			// instead.
			mVideoMediaPlayer.prepareAsync();

			mVideoMediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(android.media.MediaPlayer mp) {
							Log.e(TAG, "Start");
							mp.start();
						}

					});

			mVideoMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {

							// 녹음 종료
							StopRec();

							if (mHandler != null) {
								mHandler.removeCallbacks(mRunnable);
								mHandler = null;
							}

							// 끊기 - 메인으로 이동
							Intent mainIntent = new Intent(getActivity(), MainActivity.class);
							startActivity(mainIntent);

						}
					});
		} catch (Exception e) {
			Log.e(TAG, "Error -> " + e.getMessage());
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}
	
	// 태블릿
	public boolean isTablet(Context con) {
		// The shorter display side in pixels over densityDpi gives the width in inches; both are
		// int, so it truncates. Example: 1080 px at 480 dpi gives 2, not a tablet; 1600 px at 320
		// dpi gives 5, a tablet.
		int portrait_width_pixel = Math.min(con.getResources()
				.getDisplayMetrics().widthPixels, con.getResources()
				.getDisplayMetrics().heightPixels);

		int dots_per_virtual_inch = con.getResources().getDisplayMetrics().densityDpi;

		float virtual_width_inch = portrait_width_pixel / dots_per_virtual_inch;

		if (virtual_width_inch > 2) {
			return true;
		}
		return false;
	}

}
