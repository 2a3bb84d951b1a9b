/*
 * Serializable tunnel settings; isSame lets connect skip reconnecting with identical ones.
 */
package com.dordezo.privatebrowser.app.security.networking;

import java.io.Serializable;

public interface ConnectionParams extends Serializable {
    boolean isSame(ConnectionParams connectionParams);
}
