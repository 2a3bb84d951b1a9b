/*
 * Fingerprint lock type; puts no key value of its own into the bundle.
 */
package com.dordezo.privatebrowser.app.security.local;

public class FingerprintLocalSecurity extends LocalSecurity {
    @Override
    public SecurityType getType() {
        return SecurityType.FINGERPRINT;
    }
}
