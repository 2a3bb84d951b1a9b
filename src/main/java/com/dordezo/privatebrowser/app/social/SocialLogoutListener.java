/*
 * Callback with a single notification, handed down to GooglePlusSocialManager.logout.
 */
package com.dordezo.privatebrowser.app.social;

public interface SocialLogoutListener {
    public void onLogout();
}
