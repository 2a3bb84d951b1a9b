/*
 * Runs entirely in onCreate: it sets up DialogManager, builds the launch intent, copies the
 * incoming data string into it when the app was opened to view one, starts the browser and
 * finishes.
 */
package com.dordezo.privatebrowser.app.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dordezo.privatebrowser.app.managers.DialogManager;

/**
 * Launcher. Starts PrivateBrowserActivity, handing on a web URL that the app was opened with, and
 * finishes.
 */
public class SplashScreenActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // DialogManager leaves an open alert in place for this activity.
        DialogManager.getInstance().init(this);

        Intent intent = new Intent(this, PrivateBrowserActivity.class);

        // PrivateBrowserActivity opens the URL of this extra in a new tab. The key is used as it
        // stands.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null) {
            intent.putExtra("sfbqerbfevsdfw", getIntent().getDataString());
        }

        startActivity(intent);
        // Finishing takes this screen out of the back stack, so pressing back in the browser does
        // not return here.
        finish();
    }
}
