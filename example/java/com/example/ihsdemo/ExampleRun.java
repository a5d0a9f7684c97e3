package com.example.ihsdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.gn.intelligentheadset.IHSManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;

import standin.cloud.CloudServer;

/**
 * Runs DemoActivity on Robolectric, doing the host's part that Robolectric leaves to the caller:
 * a phone with Bluetooth LE, the cloud stand-in on loopback, IHSManager created and its binder
 * handed to the activity's bindService.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun
{
    @Test
    public void run() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's package manager reports no features unless told, so Bluetooth LE is
        // declared here.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Port 0 lets the server take any free port. The bound port is read back for the URL.
        int port = CloudServer.start(Files.createTempDirectory("cloud").toFile(), 0).getAddress().getPort();
        // Set before the service and the activity are created.
        System.setProperty("ihs.cloud.url", "http://127.0.0.1:" + port);

        IHSManager service = Robolectric.buildService(IHSManager.class).create().get();
        Intent intent = new Intent(app, IHSManager.class);
        // Robolectric binds nothing itself. A bindService with an Intent equal to this one
        // receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, IHSManager.class),
                service.onBind(intent));

        ActivityController<DemoActivity> activity = Robolectric.buildActivity(DemoActivity.class).setup();
        // Runs what was posted to the main looper during setup.
        shadowOf(Looper.getMainLooper()).idle();
        activity.pause().stop().destroy();
        // Runs what close() posted while the activity was destroyed.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
