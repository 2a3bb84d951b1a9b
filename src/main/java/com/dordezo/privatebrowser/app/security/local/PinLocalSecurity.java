/*
 * PIN lock; stores the MD5 hex of the entered code, not the code itself, as the bundle key value.
 */
package com.dordezo.privatebrowser.app.security.local;

import com.dordezo.privatebrowser.app.util.HashManager;

public class PinLocalSecurity extends LocalSecurity {

    @Override
    public SecurityType getType() {
        return SecurityType.PIN;
    }

    public void setPincode(String pincode) {
        bundle.setKeyValue(HashManager.MD5(pincode));
    }

}
