package com.gn.intelligentheadset.gninternal.impl.headset;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Helper class to manage the engine's lifecycle, independent of the underlying service type.
 * All the callbacks in the service are forwarded here.
 */
public class ServiceLifecycle {

    /** The wake lock obtained so we don't get whacked. */
    private PowerManager.WakeLock wakeLock;

    static final class Constants {
        /** TAG for this class. */
        static final String TAG = ServiceLifecycle.class.getSimpleName();

        /** Log level. */
        private static final int LOG_LEVEL = Log.DEBUG;

        /** Logging switches, all disabled. */
        static final boolean LOG_EMULATOR = false;

        static final boolean LOG_ERROR = false;

        static final boolean LOG_WARN = false;

        static final boolean LOG_INFO = false;

        static final boolean LOG_DEBUG = false;
    }

    /** Shutdown timer, if enabled. */
    private Timer shutdownTimer = null;

    /** Our reference to the backend device manager. */
    private DeviceManager binder = null;

    /** Broadcast sent when the service shuts down after a time-out. */
    public static final String ACTION_TIMED_SHUTDOWN = "com.gn.intelligentheadset.ihsmanager.ACTION_TIMED_SHUTDOWN";

    /** Broadcast sent when the service is shut down on request. */
    public static final String ACTION_SHUTDOWN = "com.gn.intelligentheadset.ihsmanager.ACTION_SHUTDOWN";

    /** True if this service is being stopped. */
    private boolean stopping = false;

    /** The hosting service. */
    private final Service service;

    /**
     * Constructor.
     * @param service the service context
     */
    public ServiceLifecycle(Service service) {

        // Create our device manager.
        this.service = service;
        binder = new DeviceManager(this);

        // Obtain a wake lock so we don't lose ourselves if the screen goes black.
        wakeLock = ((PowerManager) this.service.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Constants.TAG);
        // Not reference counted, so a single release() frees the lock however many times acquire()
        // ran.
        wakeLock.setReferenceCounted(false);
        // Acquired in the constructor with no timeout; it stays held until releaseWakeLock() is
        // called.
        wakeLock.acquire();
    }

    public void releaseWakeLock() {
        wakeLock.release();
    }

    /**
     * Called by the platform when a client binds to the service.
     * @param intent the intent
     */
    public IBinder onBind(Intent intent) {

        // A new binding cancels any pending timed shutdown.
        cancelTimer();

        // Start the service so that it can outlive the binding.
        service.startService(new Intent(service.getApplicationContext(), service.getClass()));

        return binder;
    }

    public void onRebind(Intent intent) {
    }

    /**
     * Called to handle the start command.
     * @param intent the intent, if any
     */
    public void handleStart(Intent intent) {

        // Cancel any timeouts.
        cancelTimer();

        // Once setStopping() has run, start commands neither schedule a timer nor disconnect.
        if (!stopping) {
            // Ensure that the timed shutdown timer is reset.
            if (binder.getTimeout() > 0) {
                scheduleTimedShutdown();
            } else {
                binder.disconnect();
            }
        }
    }

    /** Used to inform us that the service is about to be stopped. */
    public void setStopping() {
        // Cancel any timer.
        cancelTimer();
        // Set after cancelling so a later handleStart() cannot re-arm the timer.
        stopping = true;
    }

    public Context getServiceContext() {

        return service;
    }

    public Context getAppContext() {
        return service.getApplicationContext();
    }

    /** Stop the service and alert everyone. */
    public void shutdown() {

        // Cancel any pending timers.
        cancelTimer();

        // Broadcast a shutdown signal.
        service.sendBroadcast(new Intent(ACTION_SHUTDOWN));

        // Shutdown.
        service.stopSelf();
    }

    /** Cancel the timeout timer. */
    private void cancelTimer() {

        if (shutdownTimer != null) {
            shutdownTimer.cancel();
            // Nulled so cancelTimer() is idempotent and scheduleTimedShutdown() always starts from
            // no timer.
            shutdownTimer = null;
        }
    }

    /** Schedule a timed shutdown. */
    private void scheduleTimedShutdown() {

        // Each call creates a new Timer thread; callers cancel the previous one first so only one
        // is pending.
        shutdownTimer = new Timer();
        shutdownTimer.schedule(new TimerTask() {
            public void run() {
                Log.w("IHSManager", "timed shutdown");

                // Broadcast a timeout signal.
                service.sendBroadcast(new Intent(ACTION_TIMED_SHUTDOWN));

                // Disconnect.
                binder.disconnect();
            }
        }, binder.getTimeout() * 1000L);
    }
}
