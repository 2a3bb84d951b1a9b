/*
 * Binder base class through which a bound client reaches the service's ServiceActor.
 */
package com.dordezo.privatebrowser.app.managers.service_controller;

import android.os.Binder;

public abstract class LocalBinder extends Binder{
    public abstract ServiceActor getService();
}
