/*
 * Binds an Activity to one service class and drives that service's ServiceActor through the
 * binding. performStartAction unbinds any earlier binding, builds a new ServiceConnection holding
 * the extras, and binds. When the service connects, its LocalBinder is cached and the start action
 * runs with those extras. performStopAction reaches the stop action through the cached binder,
 * while stopService unbinds.
 */
package com.dordezo.privatebrowser.app.managers.service_controller;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.dordezo.privatebrowser.Unit.LogUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleTaskServiceWrapper {

    private final Class serviceClass;

    /**
     * Flipped by compareAndSet so each bindService is followed by at most one unbindService, even
     * if stopService runs twice.
     */
    private AtomicBoolean isBinded = new AtomicBoolean(false);
    private ServiceConnection serviceConnection;
    /**
     * Set on connect and cleared on disconnect or after performStopAction; a stop before the
     * service connects does nothing.
     */
    private LocalBinder binder;

    public SingleTaskServiceWrapper(Class serviceClass) {
        this.serviceClass = serviceClass;
    }

    private void startService(Activity context, ServiceConnection connection){
        LogUtil.e("TEST", "startService " + isBinded.get() + " " + this);
        if(isBinded.compareAndSet(false,true)){
            context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void stopService(Activity context){
        LogUtil.e("TEST", "stopService " + isBinded.get() + " " + this);
        if(isBinded.compareAndSet(true,false)){
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void performStartAction(Activity context, Bundle extras) {
        if(isBinded.get()){
            stopService(context);
        }
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LogUtil.e("TEST", "onServiceConnected " + isBinded.get() + " " + SingleTaskServiceWrapper.this);
                binder = (LocalBinder) service;
                binder.getService().performStartAction(extras);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                binder = null;
            }
        };
        startService(context, serviceConnection);
    }

    public void performStopAction(){
        if(binder!=null){
            binder.getService().performStopAction();
            binder = null;
        }
    }
}
