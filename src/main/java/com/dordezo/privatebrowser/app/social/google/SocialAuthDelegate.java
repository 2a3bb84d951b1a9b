/*
 * Extends the shared auth delegate with two abstract duties: clearing stored data and logging out.
 */
package com.dordezo.privatebrowser.app.social.google;

import com.dordezo.androidkeepsolidcommon.commonsdk.protocol.KSAuthDelegate;

public abstract class SocialAuthDelegate  extends KSAuthDelegate {

    public abstract void clearData();

    public abstract void logout();

}
