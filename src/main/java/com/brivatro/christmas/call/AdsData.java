/*
 * Holds one lazily created shared instance carrying two strings, mAdmob and mRevmob, which callers
 * store and read back through plain setters and getters; both start null.
 */
package com.brivatro.christmas.call;

public class AdsData 
{
	private static AdsData instance = null;
	String mAdmob, mRevmob;
	
	public static AdsData getInstance()
	{
		if(instance == null )
		{
			instance = new AdsData();
		}
		return instance;
	}
	
	public String getmAdmob() {
		return mAdmob;
	}
	public void setmAdmob(String mAdmob) {
		this.mAdmob = mAdmob;
	}
	public String getmRevmob() {
		return mRevmob;
	}
	public void setmRevmob(String mRevmob) {
		this.mRevmob = mRevmob;
	}
}
