/*
 * Callback through which AbstractActivity passes on each activity result.
 */
package com.dordezo.privatebrowser.app.activity;

import android.content.Intent;

public interface ActivityListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
