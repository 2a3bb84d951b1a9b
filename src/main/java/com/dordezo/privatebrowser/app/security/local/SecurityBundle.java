/*
 * Mutable holder that callers fill through the package-private setters and then reduce to one
 * hash. Because the hash covers the serialized object, both fields and the class's serialized
 * layout decide it, while the order in which the setters were called does not.
 */
package com.dordezo.privatebrowser.app.security.local;

import com.dordezo.privatebrowser.app.util.HashManager;

import java.io.Serializable;

/**
 * The lock type and its secret (the PIN's MD5, the password, or the pattern's cells; none for a
 * fingerprint). Its serialized-form hash is what is stored for the lock and is part of the key
 * that encrypts the saved account credentials, so the class's fields and serialVersionUID must
 * never change.
 */
class SecurityBundle implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String keyValue;

    void setType(String type) {
        this.type = type;
    }

    void setKeyValue(String keyValue) {
        this.keyValue = keyValue;
    }

    /**
     * The MD5 of the serialized bundle, 32 hex characters; equal bundles give equal hashes.
     */
    String getSerializedHash() {
        return HashManager.MD5(this);
    }
}
