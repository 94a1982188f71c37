package com.lanrania.sdk.android;

/**
 * What a successful init hands to OnBrandConnectStateChangedListener.onInitSuccess.
 */
public class BrandConnectParameters {
}
