package com.gn.intelligentheadset;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.gn.intelligentheadset.gninternal.impl.cloud.CloudClient;
import com.gn.intelligentheadset.gninternal.impl.headset.DeviceManager;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudServer;

/**
 * Plays the host around the SDK: Bluetooth on, the app's permissions, IHSManager created and
 * handed out by bindService, and the cloud stand-in on loopback.
 */
final class IhsHost
{
    /**
     * NO_WRAP keeps a trailing newline out of the key.
     */
    static final String KEY = Base64.encodeToString("app key".getBytes(), Base64.NO_WRAP);
    /**
     * Static because one server and folder serve every host and test in the JVM.
     */
    static File cloudDir;
    private static HttpServer cloud;

    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    ServiceController<IHSManager> controller;
    DeviceManager manager;
    IHS ihs;
    final App listener = new App();

    /** The app's listener: keeps what it is told. */
    static class App extends IHSListener
    {
        final List<APIStatus> statuses = new ArrayList<>();
        final List<List<IHSDeviceDescriptor>> selections = new ArrayList<>();
        final List<IHSDevice> selected = new ArrayList<>();
        final List<String> routes = new ArrayList<>();

        @Override
        public void onAPIstatus(APIStatus status)
        {
            statuses.add(status);
        }

        @Override
        public void onIHSDeviceSelectionRequired(List<IHSDeviceDescriptor> devices)
        {
            selections.add(devices);
        }

        @Override
        public void onIHSDeviceSelected(IHSDevice device)
        {
            selected.add(device);
        }

        @Override
        public void onAudioRouteSet(boolean routed, String reason)
        {
            routes.add(routed + " " + reason);
        }
    }

    IhsHost()
    {
        startCloud();
        // Clears CloudClient's static instance, so a client built in an earlier test is not
        // reused.
        ReflectionHelpers.setStaticField(CloudClient.class, "instance", null);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Every host starts with Bluetooth usable; a test that needs otherwise changes it after
        // construction.
        shadowOf(adapter).setEnabled(true);
    }

    static synchronized void startCloud()
    {
        // Later calls keep the first server, its port and the property.
        if (cloud != null) return;
        try
        {
            cloudDir = Files.createTempDirectory("cloud").toFile();
            cloud = CloudServer.start(cloudDir, 0);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        // Set after start because port 0 lets the server choose; only then is the real port known.
        System.setProperty("ihs.cloud.url", "http://127.0.0.1:" + cloud.getAddress().getPort());
    }

    /** Creates the service as Android would and lets bindService hand out its binder. */
    DeviceManager startService()
    {
        // create() does not bind, so onBind is called directly and its binder registered, so that
        // bindService with this intent receives it.
        controller = Robolectric.buildService(IHSManager.class).create();
        Intent intent = new Intent(app, IHSManager.class);
        IBinder binder = controller.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, IHSManager.class), binder);
        // The cast fails if onBind returns anything but a DeviceManager.
        manager = (DeviceManager) binder;
        return manager;
    }

    /** Starts behind the licence check, which the stand-in always refuses: marks the manager initialized with a key. */
    DeviceManager startServiceBehindLicence()
    {
        startService();
        // The fields are set by name: renaming them in DeviceManager only fails when this runs.
        ReflectionHelpers.setField(manager, "initialized", true);
        ReflectionHelpers.setField(manager, "sdkKey", KEY);
        return manager;
    }

    /** The app creates IHS; the service binds and reports its status. */
    IHS open()
    {
        ihs = new IHS(app, KEY, listener);
        idle();
        return ihs;
    }

    /** Behind the licence: the app selects the headset and the headset accepts the connection. */
    IHSDevice connect(Headset headset, IHSDeviceDescriptor descriptor)
    {
        startServiceBehindLicence();
        open();
        ihs.selectDevice(descriptor);
        idle();
        headset.connect(-60);
        idle();
        // Throws if the SDK reported no selected device.
        return listener.selected.get(listener.selected.size() - 1);
    }

    static void idle()
    {
        // Runs only tasks already queued on the main looper; work on other threads needs waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as background threads and timers finish. */
    static void waitFor(BooleanSupplier condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (true)
        {
            idle();
            // Checked before the deadline, so a condition met during the last sleep still passes.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }
}
