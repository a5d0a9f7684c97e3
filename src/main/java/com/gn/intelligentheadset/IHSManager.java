package com.gn.intelligentheadset;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gn.intelligentheadset.gninternal.impl.headset.ServiceLifecycle;

/**
 * The SDK's service; an app declares it in its manifest. Every callback is forwarded to a
 * ServiceLifecycle.
 */
public class IHSManager extends Service
{
    private ServiceLifecycle lifecycle;
    /** True while a client is bound: the timed shutdown is armed only when the last one unbinds. */
    private boolean bound;

    @Override
    public void onCreate()
    {
        super.onCreate();
        lifecycle = new ServiceLifecycle(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        bound = true;
        return lifecycle.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        bound = false;
        lifecycle.handleStart(intent);
        // Returning false means a later bind goes to onBind again, not to onRebind.
        return false;
    }

    @Override
    public void onRebind(Intent intent)
    {
        lifecycle.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Start commands are passed on only while no client is bound. START_STICKY asks the system
        // to recreate the service if it is killed.
        if (!bound) lifecycle.handleStart(intent);
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        lifecycle.setStopping();
        // The wake lock is released on every destroy.
        lifecycle.releaseWakeLock();
        super.onDestroy();
    }
}
