package com.brivatro.christmas.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void freshProcess() {
		InAppData.getInstanace().setmBuyInapp(null);
		PageManager.getInstanace().setCurrentPage(0);
	}

	@Test
	public void startShowsMainScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertTrue(activity.getSupportFragmentManager()
				.findFragmentById(R.id.fragmentContainer) instanceof F1_MainFragment);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_main_call).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_main_upgrade).getVisibility());
		assertNotNull(activity.findViewById(R.id.banner));
	}
}
