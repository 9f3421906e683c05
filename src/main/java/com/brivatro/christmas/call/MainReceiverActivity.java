/*
 * Shows the alarm-launched call screen as F3_CallFragment. Window flags let it appear over the
 * lock screen, wake the screen and keep it on, and dismiss a non-secure keyguard. Touches outside
 * its window pass to windows behind it.
 */
package com.brivatro.christmas.call;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

public class MainReceiverActivity extends FragmentActivity {


    private static String TAG = "MainReceiverActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive);

        Window hideWindow = getWindow();
        hideWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL , WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        hideWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideWindow.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        hideWindow.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        hideWindow.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


        // A recreated activity keeps the call fragment that it restored.
        if (savedInstanceState == null) {
            Fragment fragment = new F3_CallFragment();
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            fm.replace(R.id.fragmentContainer, fragment);
            fm.commit();
        }
    }


    /**
     * The empty body consumes the back key, so the call screen cannot be closed with back.
     */
    @Override
    public void onBackPressed() {

    }

}
