/*
 * Turns connectivity broadcasts into a yes-or-no network state and pushes it to the shared
 * NetworkChangeProvider. The same check is also exposed statically, so other code, such as
 * AsyncThreadManager, can ask before it starts network work.
 */
package com.dordezo.privatebrowser.app.standalone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.app.managers.NetworkChangeProvider;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are ignored; the state is read fresh from the system on each
        // broadcast.
        NetworkChangeProvider.getInstance().notifyNetworkChanged(isNetworkAvailable());
    }

    public static boolean isNetworkAvailable() {
        Context context = PrivateBrowserApplication.getInstance();
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
