/*
 * Password lock; the typed password is stored as given as the bundle's key value.
 */
package com.dordezo.privatebrowser.app.security.local;

public class PasswordLocalSecurity extends LocalSecurity {

    @Override
    public SecurityType getType() {
        return SecurityType.PASSWORD;
    }

    public void setPassword(String pass) {
        bundle.setKeyValue(pass);
    }
}
