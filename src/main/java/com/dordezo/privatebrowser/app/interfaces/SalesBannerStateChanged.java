package com.dordezo.privatebrowser.app.interfaces;

/**
 * Reports, as a boolean, whether a new sales banner now exists.
 */
public interface SalesBannerStateChanged {
    void OnNewBannerExistChanged(boolean exist);
}
