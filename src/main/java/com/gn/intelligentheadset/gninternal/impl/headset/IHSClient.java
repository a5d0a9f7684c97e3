package com.gn.intelligentheadset.gninternal.impl.headset;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.gn.intelligentheadset.IHS;
import com.gn.intelligentheadset.IHSDevice;
import com.gn.intelligentheadset.IHSDeviceDescriptor;
import com.gn.intelligentheadset.IHSListener;
import com.gn.intelligentheadset.gninternal.IhsManager;
import com.gn.intelligentheadset.gninternal.impl.AppInfo;
import com.gn.intelligentheadset.gninternal.impl.HeadsetDevice;
import com.gn.intelligentheadset.subsys.IHSAudio3DSound;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Client side of the IHS API. Binds to the IHSManager service and forwards its events to the listener.
 */
public class IHSClient {

    /** The context. */
    private final Context context;

    /** The listener that will be called with events. */
    private ListenerHandler listenerHandler;

    /** The API key to be used when accessing the service. */
    private final String apiKey;

    /** Our internal handle to the underlying service. */
    private IhsManager ihsService;

    /** True if we are bound to the underlying service, false otherwise. */
    private boolean bound = false;

    /** The currently active device. */
    private IHSDevice activeDevice = null;

    /**
     * Creates the client and binds to the IHSManager service.
     * @param context the context
     * @param key the API key
     * @param listener the listener
     */
    public IHSClient(Context context, String key, IHSListener listener) {
        // The handler is created before the null checks, so a null listener is stored and only
        // then rejected by the check below.
        this.context = context;
        listenerHandler = new ListenerHandler(listener);
        apiKey = key;
        ihsService = null;

        // Check params and pre-requisites.
        if (listener == null) {
            throw new InvalidParameterException("Must provide a listener for IHS");
        }
        if (context == null) {
            throw new InvalidParameterException("Must provide a context for IHS");
        }
        if (key == null) {
            throw new InvalidParameterException("Must provide an API key for IHS");
        }
        if (!checkManifest()) {
            throw new InvalidParameterException(
                    "Permissions or service declaration is missing from app manifest");
        }

        // Bind to service.
        bound = context.bindService(new Intent(context, com.gn.intelligentheadset.IHSManager.class),
                connection, Context.BIND_AUTO_CREATE);

        // If binding fails, alert user.
        if (!bound) {
            throw new InvalidParameterException(
                    "Failed to bind to the underlying services - did you add the IHSManager service to your manifest?");
        }
    }

    /** Asks the service to shut down. */
    public void stop() {
        if (ihsService != null) {
            ihsService.shutdown();
        }
    }

    /** Unbind from the service. */
    public void unbind() {

        // Detach the active device's listeners before unbinding so it stops calling into this
        // client.
        if (activeDevice != null) {
            ((HeadsetDevice) activeDevice).resetListeners();
        }

        if (bound) {
            if (ihsService != null) {
                // The callback was only added when the key was valid; removal is attempted
                // whenever the service handle exists.
                ihsService.removeCallback(deviceCallback);
            }

            try {
                // unbindService throws IllegalArgumentException if the connection is not
                // registered with this context; that case is ignored so unbind() can be called
                // more than once.
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                // Not registered with the context; ignore.
            }

            // Cleared so a later unbind() or a late onServiceConnected treats the client as
            // closed.
            bound = false;
        }
        // CLOSED is posted before clearListener(), and postStatus captures the listener at post
        // time, so the application still receives this status.
        listenerHandler.postStatus(IHSListener.APIStatus.CLOSED);
        listenerHandler.clearListener();
    }

    /** Disconnects from the service and unbinds. */
    public void close() {

        // STOPPING is posted only if the service handle exists, and it is queued ahead of the
        // CLOSED that unbind() posts.
        if (ihsService != null) {
            ihsService.disconnect();
            listenerHandler.postStatus(
                    IHSListener.APIStatus.STOPPING);
        }

        unbind();
    }

    /**
     * Connect to a previously selected headset.
     */
    public IHS.ConnectResult connect() {
        return (ihsService == null) ? IHS.ConnectResult.ERROR_NO_INFRASTRUCTURE
                : ihsService.connect();
    }

    /**
     * Reconnect to a previously selected headset.
     */
    private IHS.ConnectResult reconnect() {
        return (ihsService == null) ? IHS.ConnectResult.ERROR_NO_INFRASTRUCTURE
                : ihsService.reconnect();
    }

    /**
     * Re-initializes the service.
     */
    public void resetAudio() {
        if (ihsService != null) {
            ihsService.initialize();
        }
    }

    /**
     * Creates an audio sound object.
     * @param format Sound format
     * @param source Sound source
     * @param audioUri additional sound arguments
     * @return audio object, or null if not bound to the service
     */
    public IHSAudio3DSound createSound(IHS.SoundSource source, IHS.SoundFormat format, String[] audioUri) {
        if (ihsService != null) {
            return ihsService.createSound(source, format, audioUri);
        } else {
            return null;
        }
    }

    /**
     * Selects a device and connects to it.
     * @param device the device to be selected and activated
     * @return true if selected, false if not possible
     */
    public boolean selectDevice(IHSDeviceDescriptor device) {
        if (ihsService != null) {
            // The returned device is used without a null check, so a descriptor the service cannot
            // resolve makes connect() throw.
            IHSDevice targetDev = ihsService.getDevice(device);
            // The service is re-initialized before the new device is made active and connected.
            ihsService.initialize();
            ihsService.setActiveDevice(targetDev);
            activeDevice = targetDev;
            targetDev.connect();
            listenerHandler.postDeviceSelected(targetDev);
            return true;
        }

        return false;
    }

    /**
     * Returns the library version.
     * @return the library version
     */
    public String getVersion() {
        return AppInfo.VERSION_NAME;
    }

    /** Callbacks from the service. */
    private final IhsManager.IhsCallback deviceCallback = new IhsManager.IhsCallback() {

        @Override
        public void onDeviceFound(IHSDevice device) {
            // The service is told about the new device before the previous device's listeners are
            // reset and it is replaced.
            ihsService.setActiveDevice(device);
            if (activeDevice != null) {
                ((HeadsetDevice) activeDevice).resetListeners();
            }
            activeDevice = device;
            device.connect();
            listenerHandler.postDeviceSelected(device);
        }

        @Override
        public void onDevicesListed(List<IHSDevice> list) {
            List<IHSDeviceDescriptor> descriptorsList = new ArrayList<>();
            for (IHSDevice currentDevice : list) {
                // Every listed device is assumed to be a HeadsetDevice; any other type throws
                // ClassCastException here.
                descriptorsList.add(((HeadsetDevice)currentDevice).getDescriptor());
            }
            listenerHandler.postDeviceList(descriptorsList);
        }

        @Override
        public void onOperationResult(boolean success, String info) {
            listenerHandler.postAudioRoute(success, info);
        }
    };

    /** Our interactions with the service. */
    private final ServiceConnection connection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            // Cleared so every public method falls back to its not-bound result until the service
            // reconnects.
            ihsService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            // A connection arriving after unbind() cleared bound is reported as CLOSED instead of
            // being used.
            if (bound) {

                // Get a reference to the service.
                ihsService = (IhsManager) service;
                // Without Bluetooth LE support the key is never set and no callbacks are
                // registered, so no device events follow.
                if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    listenerHandler.postStatus(IHSListener.APIStatus.ERROR_NO_BLE_SUPPORT);
                } else {

                    // Set the API key.
                    ihsService.setApiKey(apiKey);

                    // Validate key.
                    if (!ihsService.isApiKeyValid()) {
                        // Tell the user that the key is bad.
                        listenerHandler.postStatus(IHSListener.APIStatus.BAD_API_KEY);

                    } else {

                        // Subscribe to callbacks.
                        ihsService.addCallback(deviceCallback);

                        // Tell the user we're ready.
                        listenerHandler.postStatus(IHSListener.APIStatus.READY);
                    }
                }

            } else {
                listenerHandler.postStatus(IHSListener.APIStatus.CLOSED);
            }
        }
    };

    /** Used to process calls to the listener on the application's thread. */
    private static class ListenerHandler extends Handler {

        /** The listener. */
        private IHSListener listener;

        /**
         * Constructor.
         * @param l the listener
         */
        ListenerHandler(IHSListener l) {
            listener = l;
        }

        /** Clears the listener. */
        void clearListener() {
            listener = null;
        }

        /**
         * Send an API status update.
         * @param status the status
         */
        public void postStatus(final IHSListener.APIStatus status) {
            // Taken now so that a status posted right before clearListener() still arrives.
            final IHSListener target = listener;
            post(new Runnable() {
                public void run() {
                    if (target != null) {
                        target.onAPIstatus(status);
                    }
                }
            });
        }

        /**
         * Send a list of devices to the user.
         * @param devices the devices
         */
        public void postDeviceList(final List<IHSDeviceDescriptor> devices) {
            // The listener is read when the runnable runs, so events queued before clearListener()
            // are silently dropped.
            post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onIHSDeviceSelectionRequired(devices);
                    }
                }
            });
        }

        /**
         * Send notification that a specific device has been selected.
         * @param device the device
         */
        public void postDeviceSelected(final IHSDevice device) {
            post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onIHSDeviceSelected(device);
                    }
                }
            });
        }

        /**
         * Send an audio routing update.
         * @param routed was the route update successful
         * @param reason reason for failure
         */
        public void postAudioRoute(final boolean routed, final String reason) {
            post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onAudioRouteSet(routed, reason);
                    }
                }
            });
        }
    }

    /**
     * Ensures that all required manifest pre-requisites are satisfied.
     * @return false if some pre-requisite is not met, true otherwise
     */
    private boolean checkManifest() {
        // Non-short-circuit & evaluates every permission check even after one fails; the result is
        // the same as with &&.
        boolean result = ((context.getPackageManager().checkPermission(Manifest.permission.BLUETOOTH,
            context.getPackageName()) == PackageManager.PERMISSION_GRANTED)

            & (context.getPackageManager().checkPermission(Manifest.permission.BLUETOOTH_ADMIN,
            context.getPackageName()) == PackageManager.PERMISSION_GRANTED)

            & (context.getPackageManager().checkPermission(Manifest.permission.INTERNET, context.getPackageName())
            == PackageManager.PERMISSION_GRANTED)

            & (context.getPackageManager().checkPermission(Manifest.permission.WAKE_LOCK, context.getPackageName())
                == PackageManager.PERMISSION_GRANTED));

        boolean serviceDeclared = false;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SERVICES);

            if (packageInfo.services != null) {
                for (ServiceInfo si : packageInfo.services) {
                    if (si.name.equals(com.gn.intelligentheadset.IHSManager.class.getName())) {
                        serviceDeclared = true;
                        break;
                    }
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
        }

        result &= serviceDeclared;
        return result;
    }

    private static final class Constants {
        /** TAG for this class. */
        static final String TAG = IHSClient.class.getSimpleName();

        /** Log level. */
        private static final int LOG_LEVEL = Log.DEBUG;

        /** Logging switches, all disabled. */
        static final boolean LOG_EMULATOR = false;

        static final boolean LOG_ERROR = false;

        static final boolean LOG_WARN = false;

        static final boolean LOG_INFO = false;

        static final boolean LOG_DEBUG = false;
    }
}
