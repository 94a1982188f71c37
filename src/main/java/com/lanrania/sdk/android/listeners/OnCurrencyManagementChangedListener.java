package com.lanrania.sdk.android.listeners;

/**
 * Carries the publisher's balance reply and the SDL's debit or credit requests.
 */
public interface OnCurrencyManagementChangedListener {

	/**
	 * Send the response from the publisher client for the BalanceForUserRequest
	 */
	public void onGotBalanceForUser(int balance);

	/**
	 * Send the request from the BrandConnect SDL to the publisher client for
	 * debit/credit operation
	 */
	public void onCurrencyChangeRequest(String requestName);
}
