/*
 * Callback with two outcomes: onBody gets a response body and status code, fail gets nothing.
 */
package com.dorroria.ui.IPAEvent;

public interface NetworkCallback {
	public void onBody(String jsonresult, int statusCode);
	public void fail();
}
