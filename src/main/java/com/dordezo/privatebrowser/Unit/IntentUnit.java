/*
 * Builds intents that hand mailto and tel links to the system's mail and dialer apps.
 */
package com.dordezo.privatebrowser.Unit;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

public class IntentUnit {

    public static Intent getEmailIntent(MailTo mailTo) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // EXTRA_EMAIL takes an array, so the single recipient is wrapped in one.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
        intent.putExtra(Intent.EXTRA_CC, mailTo.getCc());
        intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
        return intent;
    }

    public static Intent getTelIntent(String url) {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed.
        return new Intent(Intent.ACTION_DIAL, Uri.parse(url));
    }
}
