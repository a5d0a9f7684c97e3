/*
 * Shows a device scan either as a dialog or embedded in a layout, and hands the chosen device back
 * through a DiscoveryCallback. showDiscovery records the mode and callback and flags a pending
 * start; the scan runs once the manager service is bound (from onResume) and a view exists,
 * whichever of the two comes last. Scan callbacks update the device list, which the adapter
 * renders with name and rssi. A headset scan that succeeds but finds nothing is retried once in
 * sensor-pack-only mode. Instance retention keeps the list and discoverer across activity
 * recreation.
 */
package com.gn.intelligentheadset.gninternal.discovery;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gn.intelligentheadset.IHSManager;
import com.gn.intelligentheadset.gninternal.DeviceDiscovery;
import com.gn.intelligentheadset.gninternal.IhsManager;
import com.gn.intelligentheadset.resources.ResourceIds;

import java.util.ArrayList;
import java.util.List;

/**
 * Discovery (scan) dialog
 */
public class DiscoveryFragment extends DialogFragment
{
    /**
     * When false, onCreate, onCreateView and showDiscovery return early and the fragment shows an
     * empty view.
     */
    private final boolean enabled = true;

    private List<DeviceDiscovery.DiscoveredDevice> devices;
    private DeviceAdapter adapter;
    private DeviceDiscovery discovery;

    /**
     * Set by showDiscovery and cleared as the scan starts, so each call starts one scan even
     * though startScanIfReady runs on every view creation and service connection.
     */
    private boolean pendingStart = false;
    private DeviceDiscovery.DiscoveryMode mode = null;
    /**
     * scanning lets a recreated view restore the progress bar; hasDialog tells whether the
     * fragment is hosted in a dialog.
     */
    private boolean hasDialog, scanning = false;

    public static final String FRAGMENT_TAG = "disco";

    private DiscoveryCallback listener;

    private TextView statusText, noneFoundText;
    private Button cancelButton;
    private ListView deviceList;
    private ProgressBar progressBar;

    private ServiceConnection serviceConnection;
    private IhsManager service;

    /**
     * True only from the end of onCreateView until onDestroyView or dismiss; the found, lost and
     * finished callbacks check it before touching the status views.
     */
    private boolean viewVisible = false;

    public interface DiscoveryCallback
    {
        public void onDeviceSelected(DeviceDiscovery.DiscoveredDevice device);
        public void onDismissed();
    }

    public DiscoveryFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (!enabled) return;

        // Retaining the instance keeps devices, discovery and pendingStart across activity
        // recreation instead of starting over.
        setRetainInstance(true);

        devices = new ArrayList<DeviceDiscovery.DiscoveredDevice>();
        Log.i(FRAGMENT_TAG, "created");

        serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName componentName)
            {
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder)
            {
                // The cast succeeds only if the binder handed back by the service itself
                // implements IhsManager.
                service = (IhsManager)binder;

                // An invalid key throws from the connection callback instead of starting a scan.
                if (!(service.isApiKeyValid()))
                {
                    throw new SecurityException("You need to provide a valid key to the IHS API");
                }
                // Covers the case where the view was created before the service connected.
                startScanIfReady();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        if (!enabled)
            return new View(getActivity());
        else
        {
            Log.i(FRAGMENT_TAG, "onCreateView");
            viewVisible = false;

            View v = layoutInflater.inflate(ResourceIds.LayoutIds.fragment_discovery, null);
            // getDialog returns null when the fragment is embedded in a layout; then the cancel
            // button is hidden and item clicks do not dismiss.
            hasDialog = getDialog() != null;
            if (hasDialog) getDialog().setTitle(ResourceIds.StringIds.select_headset);

            cancelButton = (Button)v.findViewById(ResourceIds.ViewIds.btnCancel);
            deviceList = (ListView)v.findViewById(ResourceIds.ViewIds.lvDevices);
            progressBar = (ProgressBar)v.findViewById(ResourceIds.ViewIds.pb1);
            noneFoundText = (TextView)v.findViewById(ResourceIds.ViewIds.tvNoneFound);
            statusText = (TextView)v.findViewById(ResourceIds.ViewIds.tvStatus);

            adapter = new DeviceAdapter();

            deviceList.setAdapter(adapter);

            // Restores the progress bar for a scan still running from before the view was
            // recreated.
            progressBar.setVisibility(scanning ? View.VISIBLE : View.INVISIBLE);
            noneFoundText.setVisibility(View.INVISIBLE);

            cancelButton.setVisibility(hasDialog ? View.VISIBLE : View.GONE);

            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (listener != null) listener.onDeviceSelected(null);
                    // discovery is only created once the service is connected
                    if (discovery != null) discovery.stopDiscovery();
                    dismiss();
                }
            });

            deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                {
                    // Position i indexes adapter.devices directly, since getItem returns only the
                    // position.
                    if (listener != null) listener.onDeviceSelected(adapter.devices.get(i));
                    discovery.stopDiscovery();
                    if (hasDialog) dismiss();
                }
            });

            // Set before startScanIfReady so that scan callbacks may update the views of this new
            // layout.
            viewVisible = true;
            startScanIfReady();
            // Hands the adapter the fragment's own list, so later edits through addDevice and
            // removeDevice appear after notifyDataSetChanged.
            adapter.setDevices(devices);

           return v;
        }
    }

    @Override
    public void onDestroyView()
    {
        Log.i(FRAGMENT_TAG, "onDestroyView");
        viewVisible = false;
        // Clearing the dismiss message stops the dialog, torn down with the view, from invoking
        // onDismiss, so a retained fragment is not treated as dismissed during a configuration
        // change.
        if ((getDialog() != null && getRetainInstance()))
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        Log.i(FRAGMENT_TAG, "onResume");
        super.onResume();

        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then retries the
        // pending scan.
        getActivity().bindService(
                new Intent(getActivity(), IHSManager.class),
                serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause()
    {
        Log.i(FRAGMENT_TAG, "onPause");
        super.onPause();
        // unbindService throws IllegalArgumentException when the connection is not bound; that
        // case is ignored here.
        try
        {
            getActivity().unbindService(serviceConnection);
        }
        catch (IllegalArgumentException e)
        {
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        viewVisible = false;
        // A dialog dismissed with back or a tap outside leaves no scan running.
        if (discovery != null && discovery.isScanning()) discovery.stopDiscovery();
        super.onDismiss(dialog);
        progressBar.setVisibility(View.INVISIBLE);
        // Told after the dialog is gone, separately from onDeviceSelected, which the cancel button
        // calls with null.
        if (listener != null) listener.onDismissed();
    }

    private void startScanIfReady()
    {
        // Needs both a requested scan and a bound service; whichever of onCreateView or
        // onServiceConnected comes second starts it.
        if (pendingStart && service != null)
        {
            pendingStart = false;
            // Drops the results of any earlier scan before asking the service for a discoverer.
            devices.clear();
            discovery = service.getDiscovery((mode != null) ? mode : DeviceDiscovery.DiscoveryMode.HEADSET);
            startScan();
        }
    }

    public void showDiscovery(FragmentManager manager, DeviceDiscovery.DiscoveryMode mode, DiscoveryCallback callback)
    {
        if (!enabled) return;

        // show only commits a fragment transaction that runs later, so mode, listener and
        // pendingStart set below are in place before onCreateView.
        this.show(manager, FRAGMENT_TAG);

        this.mode = mode;
        listener = callback;
        pendingStart = true;
    }

    public void addDevice(DeviceDiscovery.DiscoveredDevice device)
    {
        if (devices == null) devices = new ArrayList<DeviceDiscovery.DiscoveredDevice>();
        devices.add(device);
        // Rebinding to devices also undoes onScanFinished pointing the adapter at the discoverer's
        // own list.
        adapter.setDevices(devices);
    }

    public void removeDevice(DeviceDiscovery.DiscoveredDevice deviceLost)
    {
        if (devices != null)
        {
            devices.remove(deviceLost);
            adapter.setDevices(devices);
        }
    }

    /**
     * A device not in the list yet, for example one already reported lost, is added.
     */
    public void updateDevice(DeviceDiscovery.DiscoveredDevice deviceFound)
    {
        // contains and indexOf compare by descriptor, so a report for a known device replaces the
        // old entry in place, for example the same headset with a new rssi keeps its row.
        if (devices == null || !devices.contains(deviceFound))
        {
            addDevice(deviceFound);
        }
        else
        {
            int index = devices.indexOf(deviceFound);
            devices.set(index, deviceFound);
            adapter.setDevices(devices);
        }
    }

    private void startScan()
    {
        // Passes no previous device list and NO_DEVICE as the selected index, so each scan starts
        // fresh.
        DeviceDiscovery.DiscoveryResult discoveryResult = discovery.startDiscovery(new DeviceDiscovery.DiscoveryListener()
        {
            @Override
            public void onDeviceUpdated(DeviceDiscovery.DiscoveredDevice device)
            {
                DiscoveryFragment.this.updateDevice(device);
            }

            @Override
            public void onDeviceFound(DeviceDiscovery.DiscoveredDevice device)
            {
                // getActivity is null once the fragment is detached; events arriving then are
                // dropped.
                if (DiscoveryFragment.this.getActivity() != null)
                {
                    DiscoveryFragment.this.addDevice(device);

                    if (viewVisible)
                    {
                        String strMsgFmt = getResources().getString(ResourceIds.StringIds.fmt_scanning_found_n);
                        // The count comes from the adapter, which shares the devices list here, so
                        // it includes the device just added.
                        statusText.setText(String.format(strMsgFmt, adapter.getCount()));
                    }
                }
            }

            @Override
            public void onDeviceLost(DeviceDiscovery.DiscoveredDevice device)
            {
                if (DiscoveryFragment.this.getActivity() != null)
                {
                    DiscoveryFragment.this.removeDevice(device);
                    if (viewVisible)
                    {
                        String strMsgFmt = getResources().getString(ResourceIds.StringIds.fmt_scanning_found_n);
                        statusText.setText(String.format(strMsgFmt, adapter.getCount()));
                    }
                }
            }

            @Override
            public void onScanStarted()
            {
                if (DiscoveryFragment.this.getActivity() != null)
                {
                    scanning = true;
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
            
            @Override
            public void onScanFinished(List<DeviceDiscovery.DiscoveredDevice> list, DeviceDiscovery.DiscoveryResult result)
            {
                if (DiscoveryFragment.this.getActivity() == null) return;
                
                scanning = false;
                if (viewVisible)
                {
                    noneFoundText.setVisibility((list != null && !list.isEmpty()) ? View.GONE : View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                }

                if (DiscoveryFragment.this.getActivity() != null)
                    adapter.setDevices(discovery.getDevices());

                // no headset found: retry with sensor pack only discovery, unless the scan was
                // stopped
                if ( (list == null || list.isEmpty()) && result == DeviceDiscovery.DiscoveryResult.SUCCESS
                        && discovery.getMode().equals(DeviceDiscovery.DiscoveryMode.HEADSET) )
                {
                    // Clears the empty-result views so the follow-up scan starts from a blank
                    // state.
                    progressBar.setVisibility(View.INVISIBLE);
                    noneFoundText.setVisibility(View.INVISIBLE);
                    // The new discoverer is in SENSORPACKONLY mode, so its own empty result fails
                    // the HEADSET test above and the fallback runs only once per chain.
                    discovery = service.getDiscovery(DeviceDiscovery.DiscoveryMode.SENSORPACKONLY);
                    startScan();
                }
            }


        }, null, DeviceDiscovery.NO_DEVICE);

        // Only these two results change the UI; CANCELED, UNKNOWN_FAILURE and ALREADY_RUNNING show
        // no message.
        switch (discoveryResult)
        {
            case INFRASTRUCTURE_NOT_READY:
                Toast.makeText(getActivity(), ResourceIds.StringIds.bt_is_off, Toast.LENGTH_LONG).show();
                statusText.setText(ResourceIds.StringIds.bt_is_off);
                statusText.setVisibility(View.VISIBLE);
                break;
            case SUCCESS:
                Toast.makeText(getActivity(), ResourceIds.StringIds.scanning, Toast.LENGTH_SHORT).show();
                statusText.setText(ResourceIds.StringIds.scanning);
                statusText.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Renders whichever list it was last given; the fragment and onScanFinished both replace it
     * through setDevices, which triggers a redraw.
     */
    private class DeviceAdapter extends BaseAdapter
    {
        private List<DeviceDiscovery.DiscoveredDevice> devices;

        public void setDevices(List<DeviceDiscovery.DiscoveredDevice> list)
        {
            this.devices = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return (devices == null) ? 0 : devices.size();
        }

        @Override
        public Object getItem(int i)
        {
            return i;
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            View v = view;
            // Inflates a row only when the list view offers no recycled one.
            if (v == null)
            {
                v = getActivity().getLayoutInflater().inflate(ResourceIds.LayoutIds.discovered_device_item, null);
            }

            TextView name = (TextView)v.findViewById(ResourceIds.ViewIds.tvName);
            TextView rssi = (TextView)v.findViewById(ResourceIds.ViewIds.tvRSSI);

            DeviceDiscovery.DiscoveredDevice dd = devices.get(i);

            name.setText(dd.descriptor.getName());
            // Rounds to a whole number for display, so an rssi of -61.6 shows as "-62".
            rssi.setText(String.format("%.0f", dd.rssi));

            return v;
        }
    }
}
