/*
 * Checks when the bound service arms its timed shutdown. A start while no client is bound arms it,
 * and a bind cancels it. The service's own start waits until the last client unbinds, and stop
 * keeps later starts and unbinds from arming it. The timeout field is set to 1 by reflection, so
 * each case can sleep 1.5 s and then see whether the broadcasts came.
 */
package com.gn.intelligentheadset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.gn.intelligentheadset.gninternal.impl.headset.ServiceLifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Job 13: the service's lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class ServiceLifecycleTest
{
    private final IhsHost host = new IhsHost();

    private List<String> broadcasts()
    {
        List<String> actions = new ArrayList<>();
        // Actions of every broadcast the app sent, in sending order.
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) actions.add(i.getAction());
        return actions;
    }

    /** The app's last client unbinds, as Android tells the service. */
    private void unbind()
    {
        // Called directly on the created service, bypassing the bindService bookkeeping.
        host.controller.get().onUnbind(new Intent(host.app, IHSManager.class));
    }

    /** The service is created and bound, its client unbinds, and a start comes with a 1 s timeout. */
    private void startUnboundWithOneSecondTimeout()
    {
        host.startService();
        unbind();
        ReflectionHelpers.setField(host.manager, "timeout", 1L);
        host.controller.startCommand(0, 1);
    }

    /** The timeout broadcasts, then the service shuts down and stops itself. */
    private void assertTimedShutdown()
    {
        IhsHost.waitFor(() -> shadowOf(host.controller.get()).isStoppedBySelf(), 3000);
        // Exactly these two broadcasts with the timed shutdown first; any extra broadcast fails
        // the assert.
        assertEquals(List.of(ServiceLifecycle.ACTION_TIMED_SHUTDOWN, ServiceLifecycle.ACTION_SHUTDOWN), broadcasts());
    }

    @Test
    public void aStartToTheUnboundServiceArmsTheTimedShutdownWhichBroadcastsAndStopsTheService() throws Exception
    {
        startUnboundWithOneSecondTimeout();
        assertTimedShutdown();
    }

    @Test
    public void bindingCancelsTheTimedShutdown() throws Exception
    {
        startUnboundWithOneSecondTimeout();
        host.controller.get().onBind(new Intent(host.app, IHSManager.class));
        // Half a second past the 1 s timeout, then idle so that any due shutdown work would have
        // run.
        Thread.sleep(1500);
        IhsHost.idle();
        assertFalse(shadowOf(host.controller.get()).isStoppedBySelf());
    }

    @Test
    public void theBoundServicesOwnStartArmsNothingUntilTheLastClientUnbinds() throws Exception
    {
        ReflectionHelpers.setField(host.startService(), "timeout", 1L);
        // Delivers the start intent the app context recorded, the service's own start, while a
        // client is still bound.
        host.controller.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 1);
        Thread.sleep(1500);
        IhsHost.idle();
        assertTrue(broadcasts().isEmpty());

        unbind();
        assertTimedShutdown();
    }

    @Test
    public void stopKeepsLaterStartsAndUnbindsFromArmingTheShutdown() throws Exception
    {
        ReflectionHelpers.setField(host.startService(), "timeout", 1L);
        host.open().stop();
        unbind();
        host.controller.startCommand(0, 1);
        Thread.sleep(1500);
        IhsHost.idle();
        assertTrue(broadcasts().isEmpty());
    }
}
