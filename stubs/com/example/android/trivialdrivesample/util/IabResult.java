/*
 * Stand-in for the in-app billing helper's result (the phone's app store billing is not rebuilt):
 * a response code, success when it is BILLING_RESPONSE_RESULT_OK, and a message.
 */
package com.example.android.trivialdrivesample.util;

public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
