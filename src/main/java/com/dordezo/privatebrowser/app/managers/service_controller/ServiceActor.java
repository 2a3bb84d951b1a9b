/*
 * Start and stop hooks that SingleTaskServiceWrapper calls on a bound service.
 */
package com.dordezo.privatebrowser.app.managers.service_controller;

import android.os.Bundle;

public interface ServiceActor {

    void performStartAction(Bundle extras);
    void performStopAction();
}
