/*
 * Each getID call adds one to a shared atomic counter that starts at 1000. The first id is
 * therefore 1001, and callers on different threads never get the same id.
 */
package com.dordezo.privatebrowser.app.services.google.cloud;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out unique, increasing notification ids for this process. They start above the fixed ids
 * used elsewhere (the tunnel notification is 101).
 */
public class NotificationID {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int getID() {
        return lastId.incrementAndGet();
    }
}
