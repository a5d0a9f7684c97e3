/*
 * Drives the companion service's broadcasts against an opened IHS. An attach broadcast carries the
 * headset's name and a 12-hex-digit address in JSON info. A detach before connect leaves nothing
 * to select, while an attach during or before a connect hands the app a device named from the
 * Bluetooth name and the info name. The attach also stores a scan descriptor with the
 * colon-separated address. A result broadcast reaches the app's audio route callback.
 */
package com.gn.intelligentheadset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cylarex.jabraservice.JabraService;
import com.gn.intelligentheadset.gninternal.impl.discovery.DeviceDiscoveryCache;
import com.gn.intelligentheadset.gninternal.impl.discovery.LeScanDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Job 10: the companion service's attach, detach and results. */
@RunWith(RobolectricTestRunner.class)
public class CompanionServiceTest
{
    private final IhsHost host = new IhsHost();

    private void attach(boolean attaching)
    {
        host.app.sendBroadcast(new Intent(JabraService.ACTION_ATTACHMENT).putExtra("address", "AA:BB:CC:DD:EE:02")
                .putExtra("info", "{\"N\":\"GN IH Six\",\"A\":\"001122334499\"}").putExtra("attaching", attaching));
        IhsHost.idle();
    }

    @Test
    public void anAttachedHeadsetIsHandedOnAndADetachedOneForgotten()
    {
        // This Bluetooth name becomes the first half of the selected device's name.
        shadowOf(host.adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")).setName("Desk");
        host.startServiceBehindLicence();
        host.open();

        attach(true);
        // Detaching right after attaching forgets the headset, so the connect below has nothing to
        // select.
        attach(false);
        assertEquals(IHS.ConnectResult.STARTED, host.ihs.connect());
        IhsHost.idle();
        assertTrue(host.listener.selected.isEmpty());

        attach(true);
        // The Bluetooth name, a slash, then the N field of the info.
        assertEquals("Desk / GN IH Six", host.listener.selected.get(0).getName());
        DeviceDiscoveryCache cache = ReflectionHelpers.getField(host.manager, "store");
        // The A field 001122334499 is stored as 00:11:22:33:44:99.
        assertTrue(cache.contains(new LeScanDescriptor("00:11:22:33:44:99", "GN IH Six")));

        host.app.sendBroadcast(new Intent(JabraService.ACTION_RESULT).putExtra("result", true).putExtra("status", "routed"));
        IhsHost.idle();
        // The result and status extras arrive as the routed flag and reason.
        assertEquals(List.of("true routed"), host.listener.routes);
    }

    @Test
    public void anAttachmentOutsideASearchIsKeptActiveForTheNextConnect()
    {
        host.startServiceBehindLicence();
        host.open();
        // Attaching before connect is called still yields one selection once connect runs.
        attach(true);
        host.ihs.connect();
        IhsHost.idle();
        assertEquals(1, host.listener.selected.size());
    }
}
