// Stand-in for Facebook's Android SDK (DialogError): the error a Facebook dialog answers with,
// e.g. when sign-in is not available or nobody is signed in.
package com.facebook.android;

public class DialogError extends Exception {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
