/*
 * Shows the least an app does with the SDK: create IHS with a listener in onCreate, call connect
 * only once the listener reports READY, choose the first headset from a selection request, then
 * register a device listener on the chosen headset to print its connection changes. The callbacks
 * read the ihs field, so they rely on onCreate having assigned it by the time they run, and
 * onDestroy closes the same object.
 */
package com.example.ihsdemo;

import android.app.Activity;
import android.os.Bundle;

import com.gn.intelligentheadset.IHS;
import com.gn.intelligentheadset.IHSDevice;
import com.gn.intelligentheadset.IHSDeviceDescriptor;
import com.gn.intelligentheadset.IHSListener;

import java.util.List;

/**
 * An app's use of the SDK: creates IHS with its key, connects once ready, takes the first headset
 * offered and follows its connection; prints everything it is told.
 */
public class DemoActivity extends Activity
{
    private IHS ihs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ihs = new IHS(this, "ZGVtby1hcHAta2V5", new IHSListener()
        {
            @Override
            public void onAPIstatus(APIStatus status)
            {
                System.out.println("status: " + status);
                // connect is called only on READY; any other status is just printed, and the
                // ConnectResult is printed, not checked.
                if (status == APIStatus.READY) System.out.println("connect: " + ihs.connect());
            }

            @Override
            public void onIHSDeviceSelectionRequired(List<IHSDeviceDescriptor> devices)
            {
                System.out.println("headsets found: " + devices.size());
                // An empty list selects nothing; with several headsets only index 0 is taken.
                if (!devices.isEmpty()) ihs.selectDevice(devices.get(0));
            }

            @Override
            public void onIHSDeviceSelected(IHSDevice device)
            {
                System.out.println("selected: " + device.getName());
                // Only connectedStateChanged is overridden, so the other IHSDeviceListener events
                // fall to their empty defaults.
                device.addListener(new IHSDevice.IHSDeviceListener()
                {
                    @Override
                    public void connectedStateChanged(IHSDevice d, IHSDevice.IHSDeviceConnectionState state)
                    {
                        System.out.println("connection: " + state);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Releases the SDK object onCreate made, before the superclass teardown runs.
        ihs.close();
        super.onDestroy();
    }
}
