/*
 * Checks the two diagnostic logs. CsvLogger appends a semicolon-separated row to a .csv file in
 * external storage, and CloudClient appends a device status line to ihslog.txt in the app's files
 * directory. The upload step clears the CloudClient singleton by reflection so that getInstance
 * builds a new client. It then waits for the local log to disappear and compares its last content
 * with the uploaded copy.
 */
package com.gn.intelligentheadset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.gn.intelligentheadset.gninternal.impl.CsvLogger;
import com.gn.intelligentheadset.gninternal.impl.HeadsetDevice;
import com.gn.intelligentheadset.gninternal.impl.cloud.CloudClient;
import com.gn.intelligentheadset.gninternal.impl.discovery.LeScanDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Job 11: diagnostics logs. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest
{
    private final IhsHost host = new IhsHost();

    @Test
    public void csvRowsAndDeviceStatusLinesAreWrittenAndTheLogIsUploaded() throws Exception
    {
        CsvLogger.getInstance().writeLog("heading", 12.5f, Float.NaN, "x");
        File[] csv = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".csv"));
        List<String> rows = Files.readAllLines(csv[0].toPath());
        // The regex accepts any text without a semicolon as the second field, and expects NaN to
        // be written as 0.
        assertTrue(rows.get(rows.size() - 1).matches("TestXa;[^;]+;heading;12.5;0;x;"));

        Headset headset = new Headset("00:11:22:33:44:CC", "GN IH Eight");
        // Each nonzero byte is distinct, so the status line checked below shows which byte lands
        // in which field.
        headset.set(Headset.SENSOR_SETTINGS, new byte[] {5, 0, 0, 0, 1, 0, 2, 0, 3, 4, 6, 0, 7});
        HeadsetDevice device = (HeadsetDevice) host.connect(headset, new LeScanDescriptor(headset.address, "GN IH Eight"));
        // Logging waits until the sensor settings have been read, so the status line carries these
        // values.
        IhsHost.waitFor(() -> device.getAudioState().compassSyncTime == 5, 3000);
        File log = new File(host.app.getFilesDir(), "ihslog.txt");
        CloudClient.getInstance(host.app).appendLogEntry(device);
        String line = Files.readString(log.toPath());
        assertTrue(line, line.startsWith(host.app.getPackageName() + ";"));
        assertTrue(line, line.contains(";3;4;tgcal=1;magd=7;maxheap=2;failedheapallocs=6;tcompassync=5;sdkver=Alpha 1.2.1;hsver=3.0.1042;"));

        File uploaded = new File(IhsHost.cloudDir, "uploaded-logs.txt");
        // Any earlier upload is removed, so the read at the end sees only this log.
        uploaded.delete();
        // Clearing the static instance makes the next getInstance create a new client; the wait
        // below expects that client to upload the pending log and remove it.
        ReflectionHelpers.setStaticField(CloudClient.class, "instance", null);
        CloudClient.getInstance(host.app);
        IhsHost.waitFor(() -> !log.exists(), 5000);
        assertEquals(line, Files.readString(uploaded.toPath()));
    }
}
