package com.lanrania.sdk.android.listeners;

import com.lanrania.sdk.android.BrandConnectParameters;

/**
 * Init either succeeds or fails; noMoreOffers is a separate outcome that can follow a successful
 * init.
 */
public interface OnBrandConnectStateChangedListener {

	// The Init procedure succeed and the SDL is ready for proceeding
	public void onInitSuccess(BrandConnectParameters initParams);

	// The Init procedure failed. The submitted errorMessage contains the error
	// details.
	public void onInitFail(String errorMessage);

	// callback triggered when the end user has finished playing an ad and the
	// currency value has been credited
	public void onAdFinished(String brandName, int numberOfCurrencies);

	// triggered when the SDL initialization succeeded but there is no Brand to
	// present to end user
	public void noMoreOffers();
}
