// Stand-in for the in-app billing helper's result of an operation (success flag and message).
package com.zalledor.ths.billing.util;

public class IabResult {
	final boolean success;
	final String message;

	IabResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "IabResult: " + message;
	}
}
