/*
 * Owns the BluetoothGatt for one address and turns platform callbacks into a GattChannel and a
 * series of TransportState reports. connect sets wanted and opens GATT when none is open. The
 * callback asks for service discovery once connected and builds a new GattChannel when discovery
 * succeeds. On disconnection it releases everything and, while wanted is still set, opens again.
 * The gatt, channel and wanted fields are read and written only under this object's lock, each
 * listener call is posted to the Handler, and callbacks from a BluetoothGatt other than the
 * current one are ignored.
 */
package com.gn.intelligentheadset.gninternal.impl.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.io.Closeable;
import java.io.IOException;

/**
 * Keeps the Bluetooth LE link to one headset: opens GATT to its address, discovers its services,
 * hands a GattChannel on, and reconnects when the link is lost while a connection is wanted.
 * Listener calls go through the given Handler.
 */
public class TransportManager implements Closeable
{
    public interface TransportListener
    {
        enum TransportState {SEARCHING, DISCONNECTED, NOT_FOUND, CONNECTING, RECONNECTING, CONNECTED, HAVE_SERVICES, HAVE_DATA}

        void onGattAvailable(GattChannel channel);

        void onGattReleased(GattChannel channel);

        void onTransportStateChanged(TransportState state);

        void onRssiChanged(int value);
    }

    private final Context context;
    private final String address;
    private final TransportListener listener;
    private final Handler handler;

    private BluetoothGatt gatt = null;
    private GattChannel channel = null;
    /**
     * True from connect until disconnect; it alone decides whether a dropped link is reopened.
     */
    private boolean wanted = false;

    public TransportManager(Context context, String address, TransportListener listener, Handler handler)
    {
        this.context = context;
        this.address = address;
        this.listener = listener;
        this.handler = handler;
    }

    public synchronized void connect()
    {
        wanted = true;
        // A second connect while a link exists only sets wanted again; it never opens a second
        // GATT.
        if (gatt == null)
        {
            report(TransportListener.TransportState.CONNECTING);
            open();
        }
    }

    public synchronized void disconnect()
    {
        wanted = false;
        // wanted is cleared first, so a disconnection callback cannot reopen; release also nulls
        // gatt, so such a callback fails the g != gatt check anyway.
        release();
    }

    @Override
    public void close() throws IOException
    {
        disconnect();
    }

    private void open()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, Bluetooth off or a malformed address, gatt stays null (every caller
        // reaches open with gatt null), so NOT_FOUND is reported.
        if (adapter != null && adapter.isEnabled() && BluetoothAdapter.checkBluetoothAddress(address))
        {
            // autoConnect is false, so the platform makes a direct attempt; lost links are
            // reopened by this class through wanted.
            gatt = adapter.getRemoteDevice(address).connectGatt(context, false, gattCallback);
        }
        if (gatt == null) report(TransportListener.TransportState.NOT_FOUND);
    }

    /** Drops the link and its channel, if there is one. */
    private void release()
    {
        if (gatt == null) return;
        // gatt is cleared before the old object is disconnected and closed, so callbacks it still
        // sends are ignored as stale.
        BluetoothGatt old = gatt;
        gatt = null;
        old.disconnect();
        old.close();
        if (channel != null)
        {
            final GattChannel released = channel;
            channel = null;
            // After this channelOf returns null for the old GATT, so the released channel gets no
            // more values or completions from here.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onGattReleased(released);
                }
            });
        }
        // DISCONNECTED is posted on every release, including one asked for by disconnect.
        report(TransportListener.TransportState.DISCONNECTED);
    }

    private void report(final TransportListener.TransportState state)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onTransportStateChanged(state);
            }
        });
    }

    private synchronized GattChannel channelOf(BluetoothGatt g)
    {
        // Null for a stale GATT and also before services are discovered, which drops early values.
        return g == gatt ? channel : null;
    }

    private void onValue(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, boolean read)
    {
        GattChannel ch = channelOf(g);
        if (ch == null) return;
        // Posted for every value, notifications included, so the listener hears HAVE_DATA
        // repeatedly.
        report(TransportListener.TransportState.HAVE_DATA);
        ch.onValue(c, value);
        // Only a read ends a queued GattChannel operation; a notification arrives unasked and must
        // not start the next one.
        if (read) ch.completed();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
        {
            synchronized (TransportManager.this)
            {
                if (g != gatt) return;
                if (newState == BluetoothProfile.STATE_CONNECTED)
                {
                    report(TransportListener.TransportState.CONNECTED);
                    g.discoverServices();
                }
                else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                {
                    release();
                    // Example: a link drops while wanted, so the listener hears DISCONNECTED, then
                    // RECONNECTING, then NOT_FOUND as well if open fails.
                    if (wanted)
                    {
                        report(TransportListener.TransportState.RECONNECTING);
                        open();
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status)
        {
            synchronized (TransportManager.this)
            {
                // A failed discovery leaves channel null, so nothing is offered and values from
                // this GATT are dropped.
                if (g != gatt || status != BluetoothGatt.GATT_SUCCESS) return;
                // A fresh channel per discovery, so a reconnected link starts with an empty queue
                // and no callbacks registered.
                final GattChannel available = new GattChannel(g);
                channel = available;
                report(TransportListener.TransportState.HAVE_SERVICES);
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onGattAvailable(available);
                    }
                });
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status)
        {
            onValue(g, c, value, true);
        }

        // Both the byte-array and the getValue forms of the read and change callbacks are handled,
        // since which one the platform calls depends on its API level.
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
        {
            onValue(g, c, c.getValue(), true);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value)
        {
            onValue(g, c, value, false);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c)
        {
            onValue(g, c, c.getValue(), false);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
        {
            GattChannel ch = channelOf(g);
            // The write status reaches the characteristic's callback before the queue moves on.
            if (ch != null) ch.onWritten(c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status)
        {
            GattChannel ch = channelOf(g);
            // Descriptor writes come from setNotification; their status is not checked, and
            // completion only advances the queue.
            if (ch != null) ch.completed();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, final int rssi, int status)
        {
            // RSSI is passed on only for a live channel and a successful read.
            if (channelOf(g) == null || status != BluetoothGatt.GATT_SUCCESS) return;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onRssiChanged(rssi);
                }
            });
        }
    };
}
