/*
 * Drives DiscoveryFragment inside a Robolectric activity in headset mode and in simulator mode.
 * show starts the service, opens the dialog with a callback that records each selection, runs
 * pending work and returns the device list; row renders the first row as its name and RSSI text.
 * In headset mode the tests expect bonded headsets to be listed, with an LE scan when none is
 * bonded; in simulator mode they expect resolved NSD services of type _ihssimulator._tcp. to be
 * listed. Cancel is expected to hand the callback null.
 */
package com.gn.intelligentheadset;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gn.intelligentheadset.gninternal.DeviceDiscovery;
import com.gn.intelligentheadset.gninternal.discovery.DiscoveryFragment;
import com.gn.intelligentheadset.gninternal.impl.discovery.LeScanDescriptor;
import com.gn.intelligentheadset.resources.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Job 3: the discovery dialog in an activity. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryDialogTest
{
    private final IhsHost host = new IhsHost();
    private final Headset headset = new Headset("00:11:22:33:44:FF", "GN IH Eleven");
    private final List<DeviceDiscovery.DiscoveredDevice> chosen = new ArrayList<>();
    private final DiscoveryFragment dialog = new DiscoveryFragment();

    /**
     * Returns the list after idling, so the work the dialog queued on opening has already run.
     */
    private ListView show(DeviceDiscovery.DiscoveryMode mode)
    {
        host.startServiceBehindLicence();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog.showDiscovery(activity.getFragmentManager(), mode, new DiscoveryFragment.DiscoveryCallback()
        {
            public void onDeviceSelected(DeviceDiscovery.DiscoveredDevice device)
            {
                chosen.add(device);
            }

            public void onDismissed() {}
        });
        IhsHost.idle();
        return dialog.getView().findViewById(ResourceIds.ViewIds.lvDevices);
    }

    private static String row(ListView list)
    {
        // Builds the first row through the adapter without a recycled view; it fails when the list
        // is empty.
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(ResourceIds.ViewIds.tvName)).getText() + " "
                + ((TextView) row.findViewById(ResourceIds.ViewIds.tvRSSI)).getText();
    }

    @Test
    public void bondedHeadsetsAreListedAndAClickHandsOneOn()
    {
        // Two devices are bonded, but only the GN headset is expected in the list, as the count of
        // 1 below shows.
        shadowOf(host.adapter).setBondedDevices(Set.of(headset.device, new Headset("00:11:22:33:45:00", "Speaker").device));
        ListView list = show(DeviceDiscovery.DiscoveryMode.HEADSET);
        IhsHost.waitFor(() -> list.getAdapter().getCount() == 1, 3000);
        // A bonded headset is shown with RSSI 0.
        assertEquals("GN IH Eleven 0", row(list));
        assertEquals("Scanning… 1 found", ((TextView) dialog.getView().findViewById(ResourceIds.ViewIds.tvStatus)).getText().toString());

        // Clicking position 0 is expected to pass that device to the callback.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(headset.address, ((com.gn.intelligentheadset.gninternal.impl.discovery.BaseDescriptor) chosen.get(0).descriptor).getAddress());
    }

    @Test
    public void withNoBondedHeadsetTheLeScanFollowsAndCancelHandsOnNothing()
    {
        ListView list = show(DeviceDiscovery.DiscoveryMode.HEADSET);
        // advertise reaches only registered scan callbacks, so this waits for the LE scan to
        // register first.
        IhsHost.waitFor(() -> !shadowOf(host.adapter).getLeScanCallbacks().isEmpty(), 3000);
        FindHeadsetsTest.advertise(host.adapter, headset.device, true);
        IhsHost.idle();
        // -55 is the RSSI that advertise passes to each callback.
        assertEquals("GN IH Eleven -55", row(list));

        dialog.getView().findViewById(ResourceIds.ViewIds.btnCancel).performClick();
        assertEquals(1, chosen.size());
        // Cancel hands the callback exactly one null.
        assertEquals(null, chosen.get(0));
    }

    @Test
    public void whileTheBondedScanRunsAnUpdateListsAHeadsetNotListedAndCancelStartsNoOtherScan()
    {
        // An executor that runs nothing keeps every AsyncTask pending, so the bonded scan never
        // reports.
        ShadowPausedAsyncTask.overrideExecutor(task -> {}); // the bonded scan has found nothing yet
        ListView list = show(DeviceDiscovery.DiscoveryMode.HEADSET);
        // updateDevice adds a row for a device that is not listed yet, with the RSSI it carries.
        dialog.updateDevice(new DeviceDiscovery.DiscoveredDevice(new LeScanDescriptor(headset.address, "GN IH Eleven"), -70));
        assertEquals("GN IH Eleven -70", row(list));

        dialog.getView().findViewById(ResourceIds.ViewIds.btnCancel).performClick();
        IhsHost.idle();
        // After cancel, exactly one toast is expected, and it reads "Scanning…".
        assertEquals("Scanning…", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /**
     * Builds a simulator service on the loopback address; the DNS-SD escape \032 stands for a
     * space, which the list shows as "Sim A".
     */
    private static NsdServiceInfo simulator(String name, int port)
    {
        NsdServiceInfo simulator = new NsdServiceInfo();
        simulator.setServiceName(name);
        simulator.setServiceType("_ihssimulator._tcp.");
        simulator.setPort(port);
        simulator.setHost(InetAddress.getLoopbackAddress());
        return simulator;
    }

    @Test
    public void theSimulatorModeListsResolvedNsdServicesFoundBackToBack() throws Exception
    {
        ListView list = show(DeviceDiscovery.DiscoveryMode.SIMULATOR);
        NsdManager nsd = (NsdManager) host.app.getSystemService(Context.NSD_SERVICE);
        NsdManager.DiscoveryListener discovery = shadowOf(nsd).getDiscoveryListeners("_ihssimulator._tcp.").get(0);
        NsdServiceInfo first = simulator("Sim\\032A", 8080), second = simulator("Sim\\032B", 8081);
        // Both services are found before either resolves, and then each resolve listener fires in
        // turn.
        discovery.onServiceFound(first);
        discovery.onServiceFound(second);
        shadowOf(nsd).getResolveListeners(first).get(0).onServiceResolved(first);
        shadowOf(nsd).getResolveListeners(second).get(0).onServiceResolved(second);
        IhsHost.idle();
        assertEquals(2, list.getAdapter().getCount());
        // The port 8080 is shown as hex 1F90 (31 * 256 + 144) before the name, followed by the
        // RSSI text 1.
        assertEquals("1F90:Sim A 1", row(list));
    }

    @Test
    public void aSimulatorResolvedAfterCancelIsNoFault()
    {
        show(DeviceDiscovery.DiscoveryMode.SIMULATOR);
        NsdManager nsd = (NsdManager) host.app.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo late = simulator("Sim\\032C", 8082);
        shadowOf(nsd).getDiscoveryListeners("_ihssimulator._tcp.").get(0).onServiceFound(late);
        dialog.getView().findViewById(ResourceIds.ViewIds.btnCancel).performClick();
        // The resolve arrives after cancel, and chosen must still hold only the null from cancel.
        shadowOf(nsd).getResolveListeners(late).get(0).onServiceResolved(late);
        IhsHost.idle();
        assertEquals(Collections.singletonList(null), chosen);
    }
}
