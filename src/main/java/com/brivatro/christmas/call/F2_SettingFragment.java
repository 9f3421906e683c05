/*
 * Lets the user pick a date, time and repeat mode, then sets or cancels an alarm through
 * MainReceiver. onCreateView takes a snapshot of the current time into the Cal_* fields and
 * mCalendar. The date and time listeners then write each pick into mCalendar while holding it at
 * or after that snapshot. The repeat buttons store a mode string in mRepeatState, and buttonCall
 * passes mRepeatState and mCalendar to SetAlarm, so onCreateView must have run first. The back
 * button swaps in F1_MainFragment, and playRevmob shows ads unless the purchase flag reads "YES".
 */
package com.brivatro.christmas.call;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.revmob.RevMob;
import com.revmob.ads.interstitial.RevMobFullscreen;

import java.util.Calendar;

public class F2_SettingFragment extends Fragment {
	private static String TAG = "F2_SettingFragment";
	
	
	Button mBackButton;
	Button mCallmeButton;
	Button mClearAllButton;
	
	ImageButton mRepeatNoneButton;
	ImageButton mRepeatHoulyButton;
	ImageButton mRepeatDailyButton;
	ImageButton mRepeatWeeklyButton;
	
    RevMob revmob;
    RevMobFullscreen fullscreen;
    
	/**
	 * Target time for the alarm. It is created in onCreateView, changed only by the two picker
	 * listeners, and passed to SetAlarm as it stands.
	 */
	Calendar mCalendar;
	
	DatePicker mDatePicker;
	TimePicker mTimePicker;
	
	TextView mSettingTitleText;
	TextView mRepeatText;
	
	/**
	 * Holds only the latest dialog shown by either button, so onPause can dismiss it when the
	 * fragment leaves the screen.
	 */
	DialogInterface mReceiverDialog;
	
	MainReceiver mMainReceiver;
	
	/**
	 * One of "None", "Hourly", "Daily" or "Weekly", set by the repeat buttons and passed to
	 * SetAlarm.
	 */
	String mRepeatState;
	
	Typeface font_din;
	
	View v;
	
	/**
	 * Snapshot of the moment onCreateView ran. It is the lower bound the listeners hold mCalendar
	 * to, and it is not refreshed while the view stays up.
	 */
	int Cal_year;
	int Cal_month;
	int Cal_day;
	int Cal_hour;
	int Cal_minute;

	// Keeps the picked date from going before today
	DatePicker.OnDateChangedListener date_listener = new DatePicker.OnDateChangedListener() {	
		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			if(year>Cal_year){
				// The three-argument set changes only the date fields, so the hour and minute
				// already picked are kept.
				mCalendar.set(year, monthOfYear, dayOfMonth);
			}
			else{
				// For the same or an earlier year, the year is pulled up to the snapshot and then
				// month and day are checked in turn. Example, with the snapshot at month 5, day
				// 10: picking month 4, day 20 gives month 5, day 20, and picking month 5, day 3
				// gives month 5, day 10.
				mCalendar.set(Cal_year, monthOfYear, dayOfMonth);
				// init also moves the picker itself, so what is shown matches mCalendar.
				mDatePicker.init(Cal_year, monthOfYear, dayOfMonth, date_listener);
				if(monthOfYear>Cal_month){
					mCalendar.set(Cal_year, monthOfYear, dayOfMonth);
					mDatePicker.init(Cal_year, monthOfYear, dayOfMonth, date_listener);
				}
				else{
					mCalendar.set(Cal_year, Cal_month, dayOfMonth);
					mDatePicker.init(Cal_year, Cal_month, dayOfMonth, date_listener);
					if(dayOfMonth>Cal_day){
						
					}
					else{
						mCalendar.set(Cal_year, Cal_month, Cal_day);
						mDatePicker.init(Cal_year, Cal_month, Cal_day, date_listener);
					}
				}
			}
			
		}
	};
	
	// Keeps the picked time from going before the current time
	TimePicker. OnTimeChangedListener time_listener = new TimePicker.OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			// The date already picked is kept; only the time changes.
			int year = mCalendar.get(Calendar.YEAR), month = mCalendar.get(Calendar.MONTH), day = mCalendar.get(Calendar.DAY_OF_MONTH);
			// Earlier hours are held back on today only. The date listener keeps the date from going
			// before today, so a later year, month or day means a later date.
			if(hourOfDay>Cal_hour || year>Cal_year || month>Cal_month || day>Cal_day){
				mCalendar.set(year, month, day, hourOfDay, minute);
			}
			else{	
				// Example: on today's date, with the view created at 14:30, picking 13:45 gives 14:45,
				// and picking 14:10 gives 14:30.
				mTimePicker.setCurrentHour(Cal_hour);
				if(minute>Cal_minute){
					mCalendar.set(year, month, day, Cal_hour, minute);
				}
				else{
					// Moves the picker back too, so it shows the same minute that mCalendar holds.
					mTimePicker.setCurrentMinute(Cal_minute);
					mCalendar.set(year, month, day, Cal_hour, Cal_minute);
				}
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		font_din = Typeface.createFromAsset(getActivity().getAssets(), "font/din_black.otf");
		v = getActivity().getLayoutInflater().inflate(R.layout.f2_settingfragment, null);
		
		mMainReceiver = new MainReceiver();
		
		mSettingTitleText = (TextView)v.findViewById(R.id.text_setting_title);
		mSettingTitleText.setTypeface(font_din);
		
		// Holds the current time; the Cal_* fields below are read from it before any listener can
		// change it.
		mCalendar = Calendar.getInstance();
		
		mDatePicker = (DatePicker)v.findViewById(R.id.picker_setting_date);
		
		Cal_year = mCalendar.get(Calendar.YEAR);
		Cal_month = mCalendar.get(Calendar.MONTH);
		Cal_day = mCalendar.get(Calendar.DAY_OF_MONTH);
		
		// Shows today and attaches date_listener in one call.
		mDatePicker.init(Cal_year, Cal_month, Cal_day, date_listener);
		
		mTimePicker = (TimePicker)v.findViewById(R.id.picker_setting_time);
		
		Cal_hour = mCalendar.get(Calendar.HOUR_OF_DAY);
		Cal_minute = mCalendar.get(Calendar.MINUTE);
		
		mTimePicker.setOnTimeChangedListener(time_listener);
		// Zeroes the seconds so the alarm falls on a whole minute; milliseconds stay as
		// Calendar.getInstance left them.
		mCalendar.set(Cal_year, Cal_month, Cal_day, Cal_hour, Cal_minute, 0);
		
		
		mRepeatText = (TextView)v.findViewById(R.id.text_setting_repeat);
		mRepeatText.setTypeface(font_din);
		
		mRepeatNoneButton = (ImageButton)v.findViewById(R.id.btn_setting_none);
		mRepeatNoneButton.setOnClickListener(listener);
		
		mRepeatHoulyButton = (ImageButton)v.findViewById(R.id.btn_setting_hourly);
		mRepeatHoulyButton.setOnClickListener(listener);
		
		mRepeatDailyButton = (ImageButton)v.findViewById(R.id.btn_setting_daily);
		mRepeatDailyButton.setOnClickListener(listener);
		
		mRepeatWeeklyButton = (ImageButton)v.findViewById(R.id.btn_setting_weekly);
		mRepeatWeeklyButton.setOnClickListener(listener);
		
		mCallmeButton = (Button)v.findViewById(R.id.btn_setting_call);
		mCallmeButton.setTypeface(font_din);
		mCallmeButton.setOnClickListener(listener);
		
		mBackButton = (Button)v.findViewById(R.id.btn_setting_back);
		mBackButton.setTypeface(font_din);
		mBackButton.setOnClickListener(listener);
		
		mClearAllButton = (Button)v.findViewById(R.id.btn_setting_clear);
		mClearAllButton.setTypeface(font_din);
		mClearAllButton.setOnClickListener(listener);
		
		// Default repeat mode until a repeat button is pressed.
		mRepeatState = "None";
		playRevmob();
		return v;
	}
	
	/**
	 * No ad is shown when the purchase flag reads "YES". Otherwise RevMob starts, and the
	 * fullscreen ad shows only when PageManager's page is 3. onCreateView runs before onResume
	 * sets the page to 3, so this check reads the page value from before this fragment resumed.
	 */
	void playRevmob(){
		if(InAppData.getInstanace().getmBuyInapp().equals("YES")){
			Log.e(TAG, "Inapp Buy YES");
		}
		else{
			Log.e(TAG, "Inapp Buy No");
			revmob = RevMob.start(getActivity());
				if(PageManager.getInstanace().getCurrentPage()==3){
					revmob.showFullscreen(getActivity());
				}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Marks this screen as page 3, the value playRevmob checks.
		PageManager.getInstanace().setCurrentPage(3);
		Log.e(TAG, "onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if(mReceiverDialog != null){
			mReceiverDialog.dismiss();
			mReceiverDialog = null;
		}
		
		System.gc();
		Log.e(TAG, "onPause");
	}
		
	View.OnClickListener listener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// The four repeat buttons act as a single choice: each one highlights itself, clears
			// the other three and stores its mode.
			switch(v.getId()){
				case R.id.btn_setting_none:			
					mRepeatNoneButton.setBackgroundResource(R.drawable.f2_nonbutton);
					mRepeatHoulyButton.setBackgroundColor(Color.TRANSPARENT);
					mRepeatDailyButton.setBackgroundColor(Color.TRANSPARENT);
					mRepeatWeeklyButton.setBackgroundColor(Color.TRANSPARENT);
					mRepeatState = "None";
					break;
					
				case R.id.btn_setting_hourly:			
					mRepeatNoneButton.setBackgroundColor(Color.TRANSPARENT);
					mRepeatHoulyButton.setBackgroundResource(R.drawable.f2_hourlybutton);
					mRepeatDailyButton.setBackgroundColor(Color.TRANSPARENT);
					mRepeatWeeklyButton.setBackgroundColor(Color.TRANSPARENT);
					mRepeatState = "Hourly";
					break;
			
				case R.id.btn_setting_daily:			
					mRepeatNoneButton.setBackgroundColor(Color.TRANSPARENT);
					mRepeatHoulyButton.setBackgroundColor(Color.TRANSPARENT);
					mRepeatDailyButton.setBackgroundResource(R.drawable.f2_dailybutton);
					mRepeatWeeklyButton.setBackgroundColor(Color.TRANSPARENT);
					mRepeatState = "Daily";
					break;
			
				case R.id.btn_setting_weekly:			
					mRepeatNoneButton.setBackgroundColor(Color.TRANSPARENT);
					mRepeatHoulyButton.setBackgroundColor(Color.TRANSPARENT);
					mRepeatDailyButton.setBackgroundColor(Color.TRANSPARENT);
					mRepeatWeeklyButton.setBackgroundResource(R.drawable.f2_weeklybutton);
					mRepeatState = "Weekly";
					break;
			
				case R.id.btn_setting_call:
					buttonCall();
					break;
					
				case R.id.btn_setting_back:			
					Fragment fragment2 = new F1_MainFragment();		
					FragmentManager fm2 = getActivity().getSupportFragmentManager(); 
					FragmentTransaction ft2 = fm2.beginTransaction(); 
					// The replace is committed without addToBackStack, so this fragment is removed
					// rather than kept for back navigation.
					ft2.replace(R.id.fragmentContainer, fragment2); 
					ft2.commit();
					break;
			
				case R.id.btn_setting_clear:
					String mMessage3 = getString(R.string.dialog_clearall);
					
					AlertDialog.Builder mClearAllDialog = new AlertDialog.Builder(getActivity());
					
					mClearAllDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					
					mClearAllDialog.setMessage(mMessage3);
					// The notice is shown before the alarm is cancelled; its OK button only closes
					// the dialog.
					mReceiverDialog = mClearAllDialog.show();		
					mMainReceiver.CancelAlarm(getActivity());
					break;
			}
		}
	};
	
	/**
	 * Shows a confirmation and sets the alarm from mRepeatState and mCalendar as they stand. It
	 * keeps the dialog reference so onPause can close it.
	 */
	public void buttonCall(){
		String mMessage2 = getString(R.string.dialog_callme);
		
		AlertDialog.Builder mCallmeDialog = new AlertDialog.Builder(getActivity());
		
		mCallmeDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		mCallmeDialog.setMessage(mMessage2);
		mReceiverDialog = mCallmeDialog.show();	
		mMainReceiver.SetAlarm(getActivity(), mRepeatState, mCalendar);
		Log.e(TAG, "Year : "+mCalendar.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, so 1 is added for the log.
		Log.e(TAG, "Month : "+(mCalendar.get(Calendar.MONTH)+1));
		Log.e(TAG, "Day : "+mCalendar.get(Calendar.DAY_OF_MONTH));
		Log.e(TAG, "Hour : "+mCalendar.get(Calendar.HOUR_OF_DAY));
		Log.e(TAG, "Min : "+mCalendar.get(Calendar.MINUTE));
		Log.e(TAG, "Sec : "+mCalendar.get(Calendar.SECOND));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Only asks the runtime for a collection; this class frees nothing here.
		System.gc();
		Log.e(TAG, "onDestroy");
	}
}
