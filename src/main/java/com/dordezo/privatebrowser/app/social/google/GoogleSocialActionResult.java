/*
 * Extends the success-or-fail callback with a third outcome, onBrokenApi.
 */
package com.dordezo.privatebrowser.app.social.google;

import com.dordezo.privatebrowser.app.social.SocialActionResult;

public interface GoogleSocialActionResult extends SocialActionResult {

    public void onBrokenApi();

}
