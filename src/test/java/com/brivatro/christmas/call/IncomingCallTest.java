/*
 * Drives the incoming-call screen end to end. MainReceiver handles an alarm Intent, the Activity
 * it starts is built from that same Intent, and each test then clicks buttons or fires player,
 * camera and surface callbacks on the F3_CallFragment in the container. Ringing, answering,
 * ending, pausing and camera choice are checked through Robolectric shadows of MediaPlayer,
 * MediaRecorder and Camera, after the main looper is idled so that posted work has run. Further
 * tests pin the video scaling, the preview-size choice and the tablet check.
 */
package com.brivatro.christmas.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

	Application app = RuntimeEnvironment.getApplication();
	ActivityController<MainReceiverActivity> controller;
	F3_CallFragment call;

	@Before
	public void ring() {
		// Each test starts with purchase state "NO", so the end-of-call paths take the ad branch
		// unless a test changes it.
		InAppData.getInstanace().setmBuyInapp("NO");
		// Every data source reports a 5000 ms duration, so the fragment's players can be prepared
		// and started under ShadowMediaPlayer.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// ShadowCamera keeps camera infos statically, so they are cleared here; the camera tests
		// register their own.
		ShadowCamera.clearCameraInfo();
	}

	/** The alarm fires: MainReceiver starts the call screen, built from the Intent it sends. */
	private void alarmRings() {
		// The application shadow captures the Intent the receiver starts, and that exact Intent
		// then builds MainReceiverActivity, so the screen sees the extras the receiver put in.
		new MainReceiver().onReceive(app, new Intent().putExtra("RepeatStatus", "None"));
		controller = Robolectric.buildActivity(MainReceiverActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		call = (F3_CallFragment) controller.get().getSupportFragmentManager()
				.findFragmentById(R.id.fragmentContainer);
	}

	private void click(int id) {
		controller.get().findViewById(id).performClick();
		// A click may post work to the main looper; idling runs it before the caller asserts
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertMainActivityStarted() {
		assertEquals(MainActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	private void answer() {
		click(R.id.btn_called_answer);
		// Robolectric does not create a TextureView surface by itself, so the availability
		// callback is invoked by hand with a 320 by 240 size, and the looper is idled again
		// afterwards.
		call.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ringtoneLoopsOnTheCalledScreen() {
		alarmRings();
		// Right after the alarm, the ringtone plays in a loop and only the incoming layout is
		// visible.
		assertTrue(call.mSoundMediaPlayer.isPlaying());
		assertTrue(call.mSoundMediaPlayer.isLooping());
		assertEquals(View.VISIBLE, call.mCalledLayout.getVisibility());
		assertEquals(View.GONE, call.mCallingLayout.getVisibility());
	}

	@Test
	public void declineGoesToMainActivity() {
		alarmRings();
		click(R.id.btn_called_decline);
		assertMainActivityStarted();
	}

	@Test
	public void answerRecordsAndPlaysTheVideo() {
		alarmRings();
		// The ringtone player is read before answering, because the fragment's field does not stay
		// set after an answered call (see the pause test below).
		MediaPlayer ringtone = call.mSoundMediaPlayer;
		answer();
		assertFalse(ringtone.isPlaying());
		ShadowMediaRecorder recorder = shadowOf(call.mRecorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		// The recording goes to a fixed file in the app's files directory, the same path that the
		// playback dialog in MainActivityTest reads.
		assertEquals(new File(app.getFilesDir(), "CallFromVideoClownGoogleLite.mp4").getPath(), recorder.getOutputPath());
		assertEquals(View.VISIBLE, call.mCallingLayout.getVisibility());
		assertEquals(app.getString(R.string.video_name) + ".mp4", call.mVideoFileName);
		assertTrue(call.mVideoMediaPlayer.isPlaying());
	}

	@Test
	public void endStopsRecordingShowsAdAndGoesToMainActivity() {
		alarmRings();
		answer();
		// As in a new process that the alarm started: no purchase state yet.
		InAppData.getInstanace().setmBuyInapp(null);
		MediaRecorder recorder = call.mRecorder;
		// The log is cleared so that only the interstitial logged by the end click is counted.
		ShadowLog.clear();
		click(R.id.btn_calling_end);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertEquals(1, ShadowLog.getLogsForTag("RevMob").size());
		assertMainActivityStarted();
	}

	@Test
	public void answeredCallDoesNotRingAfterAPauseAndIsSavedWhenTheScreenCloses() {
		alarmRings();
		answer();
		MediaRecorder recorder = call.mRecorder;
		// A pause and resume after answering must not restart the ringtone or stop the recording;
		// only tearing the screen down releases the recorder.
		controller.pause().resume();
		assertNull(call.mSoundMediaPlayer);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
	}

	@Test
	public void videoEndEndsTheCall() {
		alarmRings();
		answer();
		MediaRecorder recorder = call.mRecorder;
		ShadowLog.clear();
		// Fires the video's completion callback as if the clip had run out; this must end the call
		// exactly as the end button does.
		shadowOf(call.mVideoMediaPlayer).invokeCompletionListener();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertEquals(1, ShadowLog.getLogsForTag("RevMob").size());
		assertMainActivityStarted();
	}

	/**
	 * Builds a CameraInfo with only its facing set, for registering cameras with ShadowCamera.
	 */
	private static Camera.CameraInfo facing(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		return info;
	}

	@Test
	public void frontCameraIsOpenedAndReleasedOnPause() {
		ShadowCamera.addCameraInfo(0, facing(Camera.CameraInfo.CAMERA_FACING_BACK));
		ShadowCamera.addCameraInfo(1, facing(Camera.CameraInfo.CAMERA_FACING_FRONT));
		alarmRings();
		// With a back camera at id 0 and a front camera at id 1, id 1 is opened, so the choice
		// goes by facing and not by taking the first id.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera camera = call.mCamera;
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(call.mCamera);
	}

	@Test
	public void singleBackCameraHidesThePreview() {
		ShadowCamera.addCameraInfo(0, facing(Camera.CameraInfo.CAMERA_FACING_BACK));
		alarmRings();
		// With no front camera, no camera is opened and the preview SurfaceView is hidden.
		assertNull(call.mCamera);
		assertEquals(View.GONE, call.mSurfaceView.getVisibility());
	}

	/**
	 * Sets the video size on the fragment, asks it to fit a view of the given size, and reads back
	 * only the X and Y scale from the TextureView's transform matrix.
	 */
	private float[] scaleFor(float videoWidth, float videoHeight, int viewWidth, int viewHeight) {
		call.mVideoWidth = videoWidth;
		call.mVideoHeight = videoHeight;
		call.updateTextureViewSize(viewWidth, viewHeight);
		float[] values = new float[9];
		call.mTextureView.getTransform(new Matrix()).getValues(values);
		return new float[] {values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]};
	}

	@Test
	public void textureViewScaleFollowsWhichSideOfTheVideoIsLarger() {
		alarmRings();
		assertFalse(call.isTablet(controller.get()));
		// In the first case the scales equal 640/320 and 720/240. Changing smallwidth from 400 to
		// 320 turns the same 480x320 case from 2.25 into 1.55, so that field feeds the result, and
		// equal video and view sizes give 1 and 1.
		assertArrayEquals(new float[] {2f, 3f}, scaleFor(640, 720, 320, 240));
		assertArrayEquals(new float[] {2f, 4f}, scaleFor(80, 120, 320, 240));
		assertArrayEquals(new float[] {1f, 1.35f}, scaleFor(640, 480, 720, 400));
		call.smallwidth = 400;
		assertArrayEquals(new float[] {2.25f, 1f}, scaleFor(480, 320, 320, 480));
		call.smallwidth = 320;
		assertArrayEquals(new float[] {1.55f, 1f}, scaleFor(480, 320, 320, 480));
		assertArrayEquals(new float[] {1f, 1f}, scaleFor(320, 240, 320, 240));
	}

	private static void assertArrayEquals(float[] expected, float[] actual) {
		// The 0.01 tolerance absorbs float rounding, and the actual array is used as the failure
		// message so a mismatch shows the computed scales.
		org.junit.Assert.assertArrayEquals(Arrays.toString(actual), expected, actual, 0.01f);
	}

	@Test
	public void bestPreviewSizeIsTheLargestAreaFirstOnTies() {
		alarmRings();
		// The camera is opened only to construct Camera.Size values, which are inner-class
		// instances and need a Camera.
		Camera camera = Camera.open();
		Camera.Size small = camera.new Size(320, 240);
		Camera.Size wide = camera.new Size(800, 480);
		Camera.Size tall = camera.new Size(480, 800);
		// 800x480 and 480x800 both cover 384000 pixels against 76800 for 320x240; whichever of the
		// tied pair comes first in the list is returned.
		assertEquals(wide, call.getBestSupportedSize(Arrays.asList(small, wide, tall), 0, 0));
		assertEquals(tall, call.getBestSupportedSize(Arrays.asList(tall, small, wide), 0, 0));
	}

	@Test
	public void tabletIsOverTwoWholeInchesWide() {
		alarmRings();
		// Width in inches is dp/160: 360dp is 2.25 inches and is not counted as a tablet, while
		// 600dp is 3.75 inches and is.
		RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
		assertFalse(call.isTablet(app));
		RuntimeEnvironment.setQualifiers("w600dp-h960dp-xhdpi");
		assertTrue(call.isTablet(app));
	}
}
