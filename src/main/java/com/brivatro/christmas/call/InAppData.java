/*
 * Process-wide holder, created on the first getInstanace call, shares purchase state and views
 * across screens: the purchase flag, billing helper, item SKU, banner layout and upgrade button.
 * Every field is null until some caller sets it, and lasts only as long as the process.
 */
package com.brivatro.christmas.call;

import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.brivatro.christmas.call.util.IabHelper;

public class InAppData {
	
	private static InAppData instance = null;
	
	public static InAppData getInstanace()
	{
		if(instance == null)
		{
			instance = new InAppData();
		}
		return instance;
	}
	
	/**
	 * F3_CallFragment skips its fullscreen ad only when this equals "YES".
	 */
	String mBuyInapp;
	
	public String getmBuyInapp() {
		return mBuyInapp;
	}

	public void setmBuyInapp(String mBuyInapp) {
		this.mBuyInapp = mBuyInapp;
	}
	
	
	// 인앱 헬퍼 변수 
	IabHelper mHelper;

	public IabHelper getmHelper() {
		return mHelper;
	}

	public void setmHelper(IabHelper mHelper) {
		this.mHelper = mHelper;
	}
	
	// 인앱 아이템 sku
	String ITEM_SKU;

	public String getITEM_SKU() {
		return ITEM_SKU;
	}

	public void setITEM_SKU(String iTEM_SKU) {
		ITEM_SKU = iTEM_SKU;
	}
	
	
	// 배너 바 변수
	FrameLayout BannerLayout;

	public FrameLayout getBannerLayout() {
		return BannerLayout;
	}

	public void setBannerLayout(FrameLayout bannerLayout) {
		this.BannerLayout = bannerLayout;
	}
	
	// 업그레이드 버튼 변수
	ImageButton UpgradeButton;

	public ImageButton getUpgradeButton() {
		return UpgradeButton;
	}

	public void setUpgradeButton(ImageButton upgradeButton) {
		this.UpgradeButton = upgradeButton;
	}
	
	

}
