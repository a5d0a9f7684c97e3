/*
 * Checks the SDK's start-up statuses: the local cloud refuses the key, a missing Bluetooth LE
 * feature is reported, and a null key is rejected at once.
 */
package com.gn.intelligentheadset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/** Job 1: start the SDK and learn its status. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    private final IhsHost host = new IhsHost();
    private final List<IHSListener.APIStatus> statuses = new ArrayList<>();
    private final IHSListener listener = new IHSListener()
    {
        @Override
        public void onAPIstatus(APIStatus status)
        {
            statuses.add(status);
        }
    };

    @Test
    public void keyIsRefusedByTheLicenceCheckAndCloseStopsTheSdk()
    {
        // Started without the licence bypass, so the key goes to the local cloud server, whose
        // registration check always refuses.
        host.startService();
        IHS ihs = new IHS(host.app, IhsHost.KEY, listener);
        IhsHost.idle();
        assertEquals(List.of(IHSListener.APIStatus.BAD_API_KEY), statuses);

        ihs.close();
        IhsHost.idle();
        // close appends STOPPING, then CLOSED, after the earlier status.
        assertEquals(List.of(IHSListener.APIStatus.BAD_API_KEY, IHSListener.APIStatus.STOPPING,
                IHSListener.APIStatus.CLOSED), statuses);
    }

    @Test
    public void withoutBluetoothLeTheSdkReportsNoSupport()
    {
        // Overrides the feature that IhsHost turned on, before the service starts.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        host.startService();
        new IHS(host.app, IhsHost.KEY, listener);
        IhsHost.idle();
        assertEquals(List.of(IHSListener.APIStatus.ERROR_NO_BLE_SUPPORT), statuses);
    }

    @Test
    public void aNullKeyIsRejected()
    {
        // The constructor itself throws, so no idle is needed.
        assertThrows(InvalidParameterException.class, () -> new IHS(host.app, null, listener));
    }
}
