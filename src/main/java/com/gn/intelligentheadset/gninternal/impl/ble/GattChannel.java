package com.gn.intelligentheadset.gninternal.impl.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.gn.intelligentheadset.gninternal.impl.util.ByteUtils;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * One GATT session with a headset. Android runs one GATT operation at a time, so reads, writes and
 * notification changes are queued and each starts when the one before it completes. Safe to call
 * from any thread.
 */
public class GattChannel
{
    /**
     * 0x2902 is the client characteristic configuration descriptor. Notifications start in the
     * headset only when it is written.
     */
    private static final UUID CLIENT_CONFIG_UUID = ByteUtils.toUuid(0x2902);

    /**
     * Receives the values of one characteristic; both handlers are empty by default.
     */
    public static abstract class Callback
    {
        /** Each value read or notified. */
        protected void onData(byte[] value) {}

        /** Each write to the characteristic completed, with its GATT status. */
        protected void onEvent(int status) {}
    }

    private interface Operation
    {
        /** Starts the operation; false when it could not start and no completion will come. */
        boolean start();
    }

    private final BluetoothGatt gatt;
    /**
     * Keyed by "service/characteristic" strings, which allows one callback per characteristic;
     * setting another replaces the first.
     */
    private final Map<String, Callback> callbacks = new HashMap<String, Callback>();
    private final Queue<Operation> queue = new ArrayDeque<Operation>();
    /**
     * True from a successful start until completed(). It is only read or changed under this
     * object's lock.
     */
    private boolean busy = false;

    GattChannel(BluetoothGatt gatt)
    {
        this.gatt = gatt;
    }

    public BluetoothGatt getGatt()
    {
        return gatt;
    }

    public synchronized void setCallback(UUID service, UUID characteristic, Callback callback)
    {
        callbacks.put(key(service, characteristic), callback);
    }

    public void read(UUID service, UUID characteristic)
    {
        // The characteristic is looked up when the operation is queued. If it is absent, the
        // operation fails to start and the queue moves on.
        final BluetoothGattCharacteristic c = find(service, characteristic);
        enqueue(new Operation()
        {
            @Override
            public boolean start()
            {
                return c != null && gatt.readCharacteristic(c);
            }
        });
    }

    public void write(UUID service, UUID characteristic, final byte[] value, final boolean withResponse)
    {
        final BluetoothGattCharacteristic c = find(service, characteristic);
        enqueue(new Operation()
        {
            @Override
            public boolean start()
            {
                if (c == null) return false;
                c.setWriteType(withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                c.setValue(value);
                return gatt.writeCharacteristic(c);
            }
        });
    }

    /**
     * Turns notifications of a characteristic on or off, locally and in the headset's client
     * configuration descriptor.
     */
    public void setNotification(UUID service, UUID characteristic, final boolean enabled)
    {
        final BluetoothGattCharacteristic c = find(service, characteristic);
        enqueue(new Operation()
        {
            @Override
            public boolean start()
            {
                if (c == null) return false;
                // Notification is switched locally before the descriptor write. If the descriptor
                // is missing, the local setting stays and the operation counts as not started.
                gatt.setCharacteristicNotification(c, enabled);
                BluetoothGattDescriptor config = c.getDescriptor(CLIENT_CONFIG_UUID);
                if (config == null) return false;
                config.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(config);
            }
        });
    }

    /** A value read or notified: handed to the characteristic's callback. */
    void onValue(BluetoothGattCharacteristic c, byte[] value)
    {
        // Reads and notifications reach onData the same way, so the callback cannot tell them
        // apart.
        Callback callback = callbackFor(c);
        if (callback != null) callback.onData(value);
    }

    /** A write completed: the characteristic's callback hears of it, then the next operation starts. */
    void onWritten(BluetoothGattCharacteristic c, int status)
    {
        Callback callback = callbackFor(c);
        // The callback runs before completed(), so it hears of its write before the next operation
        // starts.
        if (callback != null) callback.onEvent(status);
        completed();
    }

    /** The operation under way completed; start the next one. */
    synchronized void completed()
    {
        busy = false;
        next();
    }

    private synchronized Callback callbackFor(BluetoothGattCharacteristic c)
    {
        // Matched by the characteristic's service UUID and its own UUID, as registered in
        // setCallback.
        return callbacks.get(key(c.getService().getUuid(), c.getUuid()));
    }

    private synchronized void enqueue(Operation operation)
    {
        queue.add(operation);
        next();
    }

    /**
     * Called only with this object's lock held, from enqueue and completed.
     */
    private void next()
    {
        while (!busy)
        {
            Operation operation = queue.poll();
            if (operation == null) return;
            busy = true;
            // A failed start clears busy, so the loop goes on to the next operation. Failed
            // operations are not retried.
            if (!operation.start()) busy = false;
        }
    }

    private BluetoothGattCharacteristic find(UUID service, UUID characteristic)
    {
        BluetoothGattService s = gatt.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    private static String key(UUID service, UUID characteristic)
    {
        return service + "/" + characteristic;
    }
}
