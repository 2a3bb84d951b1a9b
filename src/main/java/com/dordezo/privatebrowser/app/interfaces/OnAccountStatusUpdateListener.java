package com.dordezo.privatebrowser.app.interfaces;

import com.dordezo.privatebrowser.app.managers.PBAccountStatus;

/**
 * Callback that receives the new PBAccountStatus each time the account status is updated.
 */
public interface OnAccountStatusUpdateListener {
    void onAccountStatusUpdated(PBAccountStatus accountStatus);
}
