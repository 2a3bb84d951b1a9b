/*
 * Callback that reports whether a social action succeeded or failed.
 */
package com.dordezo.privatebrowser.app.social;

public interface SocialActionResult {
	public void onSuccess();
	public void onFail();
}
