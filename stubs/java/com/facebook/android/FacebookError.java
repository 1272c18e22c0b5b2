// Stand-in for Facebook's Android SDK (FacebookError): the error a Facebook call answers with.
package com.facebook.android;

public class FacebookError extends Exception {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
