/*
 * Fakes a BLE headset on Robolectric's Bluetooth shadows so tests can drive the SDK end to end.
 * The constructor builds four primary services. Their characteristics all share one read, write
 * and notify profile and start as 16 zero bytes, and set replaces the value that reads return.
 * Once the SDK has opened a GATT connection, connect takes that connection, registers the services
 * for discovery and puts a forwarding callback in front of the SDK's. That callback records each
 * write callback into writes and tracks enabled notifications in notifying. A test then pushes
 * data in with notify and inspects what came out with written.
 */
package com.gn.intelligentheadset;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.gn.intelligentheadset.gninternal.impl.util.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the headset through Robolectric's Bluetooth shadows: its GATT services and values, its
 * notifications, and a record of what the SDK writes to it.
 */
final class Headset
{
    static final UUID INFO = ByteUtils.toUuid(0x180A);
    static final UUID FIRMWARE = ByteUtils.toUuid(0x2A26), SOFTWARE = ByteUtils.toUuid(0x2A28),
            MODEL = ByteUtils.toUuid(0x2A27), ADDRESS = ByteUtils.toUuid(0x2A23);
    static final UUID CONTROL = UUID.fromString("8f8fe645-9e32-4e12-9150-f6b488f6b5aa");
    static final UUID CHALLENGE = UUID.fromString("96593bf7-459b-422a-8808-a17f678a5bec"),
            RESPONSE = UUID.fromString("9fc790c1-c7bb-49bf-8d7a-965267b5802f"),
            HEADSET_SETTINGS = UUID.fromString("ee75b8f0-60fd-47a9-9a62-d8aac725071c"),
            SENSOR_SETTINGS = UUID.fromString("95e0f0aa-b390-46d5-85f3-01e2aaf4c10a"),
            AUDIO_SETTINGS = UUID.fromString("35f59ce8-f152-41cd-ac5f-8ce6d7e249f8"),
            UPDATE_CONTROL = UUID.fromString("736491b1-1868-47e1-a30a-bc5f4b3b975b"),
            UPDATE_DATA = UUID.fromString("b4d024ce-0206-44cf-8d08-1d2ffaa9f489"),
            UPDATE_STATUS = UUID.fromString("371ca122-c806-46fe-be21-26ca6e200154");
    static final UUID IMU = UUID.fromString("7ca251df-137b-41b2-9169-1c0215bea6de");
    static final UUID FUSED = UUID.fromString("919d5add-298f-4431-acf9-9f67275f1455"),
            ACCEL = UUID.fromString("e1f1e3bd-9672-4213-948d-206c4fa9820f"),
            STATUS = UUID.fromString("32d9c336-722b-4ec5-998f-4f7dcf08f465"),
            BATTERY = UUID.fromString("ad6486a9-bceb-4ebd-9ca3-48b9a9675be5"),
            CONNECTION = UUID.fromString("760d93e8-476d-4d7c-a894-b95112d16aea"),
            CHANNELS = UUID.fromString("e08b0483-63eb-4920-86d5-c1e2b5ae6e72");
    static final UUID GPS = UUID.fromString("52466e96-a001-425a-96b6-7d5795a1ea08");
    static final UUID GPS_DATA = UUID.fromString("ca00ace5-1f61-41c2-82e3-a4d4fe416d31");
    static final String HARDWARE = "IHS-HW2";

    final String address;
    final BluetoothDevice device;
    /**
     * Every characteristic of every service, keyed by UUID; set and notify look values up here,
     * and a repeated UUID would replace the earlier entry.
     */
    final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    /**
     * Kept in the order built, which is the order connect registers them for discovery.
     */
    final List<BluetoothGattService> services = new ArrayList<>();
    /** Each write the SDK made: the characteristic and the bytes. */
    final List<Map.Entry<UUID, byte[]>> writes = Collections.synchronizedList(new ArrayList<>());
    /** The characteristics whose notifications the SDK turned on in their client configuration. */
    final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
    /**
     * The connection the SDK opened, taken by connect; null until then.
     */
    BluetoothGatt gatt;
    /**
     * The SDK's own callback, saved by connect before the wrapper replaces it; every forwarded
     * event and every notify ends here.
     */
    private BluetoothGattCallback sdk;

    /**
     * Only firmware, software, model and challenge get values here; every other characteristic
     * answers reads with the 16 zero bytes that service gives it.
     */
    Headset(String address, String name)
    {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        service(INFO, FIRMWARE, SOFTWARE, MODEL, ADDRESS);
        service(CONTROL, CHALLENGE, RESPONSE, HEADSET_SETTINGS, SENSOR_SETTINGS, AUDIO_SETTINGS,
                UPDATE_CONTROL, UPDATE_DATA, UPDATE_STATUS);
        service(IMU, FUSED, ACCEL, STATUS, BATTERY, CONNECTION, CHANNELS);
        service(GPS, GPS_DATA);
        set(FIRMWARE, "2.1".getBytes());
        set(SOFTWARE, "3.0.1042".getBytes());
        set(MODEL, HARDWARE.getBytes());
        set(CHALLENGE, new byte[] {0x78, 0x56, 0x34, 0x12});
    }

    private void service(UUID uuid, UUID... chars)
    {
        // Each call adds one primary service whose characteristics all allow read, write and
        // notify, so the SDK may use any of them either way.
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : chars)
        {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(c,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Each characteristic gets the client configuration descriptor that the SDK writes to
            // turn notifications on or off, and onDescriptorWrite watches those writes.
            ch.addDescriptor(new BluetoothGattDescriptor(ByteUtils.toUuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
            // A 16-byte zero value, so a read before set still returns data.
            ch.setValue(new byte[16]);
            s.addCharacteristic(ch);
            characteristics.put(c, ch);
        }
        services.add(s);
    }

    /** The value the headset answers reads with; null: it stops answering. */
    void set(UUID characteristic, byte[] value)
    {
        // Only UUIDs registered by service are known; any other makes get return null and this
        // line throw a NullPointerException.
        characteristics.get(characteristic).setValue(value);
    }

    /** Accepts the GATT connection the SDK opened and lets it discover the services. */
    void connect(int rssi)
    {
        // Takes the most recent GATT the SDK opened on this device, so connect must come after the
        // SDK's own connect call; with none, the index is -1 and get throws.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        // Registers the services in the order they were built.
        for (BluetoothGattService s : services) shadowOf(gatt).addDiscoverableService(s);
        shadowOf(gatt).setRssi(rssi);
        // The SDK's callback is saved before the wrapper replaces it, and each overridden event is
        // forwarded to it after any bookkeeping.
        sdk = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback()
        {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state)
            {
                sdk.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status)
            {
                sdk.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status)
            {
                sdk.onCharacteristicRead(g, c, value, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
            {
                // The bytes are cloned so later changes to the characteristic's value cannot alter
                // the recorded write.
                writes.add(Map.entry(c.getUuid(), c.getValue().clone()));
                sdk.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status)
            {
                // Only the exact enable-notification value adds the characteristic; any other
                // value removes it.
                if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, d.getValue())) notifying.add(d.getCharacteristic().getUuid());
                else notifying.remove(d.getCharacteristic().getUuid());
                sdk.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int value, int status)
            {
                sdk.onReadRemoteRssi(g, value, status);
            }
        });
        // Runs last, so the connection event already passes through the installed wrapper.
        shadowOf(gatt).notifyConnection(address);
    }

    /** Sends a notification, which the headset does only once the SDK has turned them on. */
    void notify(UUID characteristic, byte[] value)
    {
        BluetoothGattCharacteristic c = characteristics.get(characteristic);
        // notifying only fills through descriptor writes after connect, so before the SDK enables
        // notifications, and always before connect, this fails the test instead of delivering.
        if (!notifying.contains(characteristic))
        {
            throw new AssertionError("notifications of " + characteristic + " are off");
        }
        // The SDK gets the given bytes on the calling thread; the characteristic's stored value,
        // which reads return, stays unchanged.
        sdk.onCharacteristicChanged(gatt, c, value);
    }

    /** What the SDK wrote to one characteristic, in order. */
    List<byte[]> written(UUID characteristic)
    {
        List<byte[]> values = new ArrayList<>();
        // A synchronized list must be locked by hand while it is iterated, or a write callback on
        // another thread could change it mid-loop.
        synchronized (writes)
        {
            // Arrays come back as recorded and in write order; an empty list means nothing was
            // written to that characteristic.
            for (Map.Entry<UUID, byte[]> w : writes) if (w.getKey().equals(characteristic)) values.add(w.getValue());
        }
        return values;
    }
}
