/*
 * Bridges a headset's GATT characteristics to two sets of listeners. attach registers one parser
 * per characteristic; each parser replaces the matching cached value object and posts a runnable
 * to callbackHandler that passes the cached value to sensorListeners or dataListeners. Getters
 * read those cached objects, and setters also write the new value back over the channel.
 * updateSubscriptions runs after attach and after every listener or listening change, and enables
 * notifications only while the relevant listener set is non-empty and listening is enabled. reset
 * drops the channel and cached values but keeps the listeners, so attach is needed again before
 * writing or polling with device listeners.
 */
package com.gn.intelligentheadset.gninternal.impl;

import android.location.Location;
import android.os.Handler;

import com.gn.intelligentheadset.gninternal.device.HeadsetDevice;
import com.gn.intelligentheadset.gninternal.impl.ble.GattChannel;
import com.gn.intelligentheadset.gninternal.impl.telemetry.ChannelSettings;
import com.gn.intelligentheadset.gninternal.impl.telemetry.ConfigBlock;
import com.gn.intelligentheadset.gninternal.impl.telemetry.GpsFix;
import com.gn.intelligentheadset.gninternal.impl.telemetry.ScaledTriple;
import com.gn.intelligentheadset.gninternal.impl.telemetry.SensorOffset;
import com.gn.intelligentheadset.gninternal.impl.telemetry.TelemetryReport;
import com.gn.intelligentheadset.subsys.IHSSensorPack;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Telemetric IMU pack
 */
public class SensorPackImpl implements HeadsetDevice, DeviceComponent, IHSSensorPack {

    private static final class Constants {
        static final String className = SensorPackImpl.class.getName();
        private static final int retryLimit = 2;

        static final boolean debugLogging = false;
        static final boolean verboseLogging = false;
        static final boolean traceIo = false;
        static final boolean dumpPackets = false;
        static final boolean strictMode = false;
    }

    /**
     * Null until attach and again after reset; updateSubscriptions and setConnectionInfo check for
     * null, while poll, setBatteryInfo and setStatus dereference it directly and so require an
     * attached channel.
     */
    private GattChannel channel = null;
    private final UUID imuServiceUuid = UUID.fromString("7ca251df-137b-41b2-9169-1c0215bea6de");
    private final UUID imuFusedUuid = UUID.fromString("919d5add-298f-4431-acf9-9f67275f1455");
    private final UUID imuAccelUuid = UUID.fromString("e1f1e3bd-9672-4213-948d-206c4fa9820f");
    private final UUID imuStatusUuid = UUID.fromString("32d9c336-722b-4ec5-998f-4f7dcf08f465");
    private final UUID batteryInfoUuid = UUID.fromString("ad6486a9-bceb-4ebd-9ca3-48b9a9675be5");
    private final UUID connectionInfoUuid = UUID.fromString("760d93e8-476d-4d7c-a894-b95112d16aea");
    private final UUID statusUuid = UUID.fromString("e08b0483-63eb-4920-86d5-c1e2b5ae6e72");

    private final UUID gpsServiceUuid = UUID.fromString("52466e96-a001-425a-96b6-7d5795a1ea08");
    private final UUID gpsDataUuid = UUID.fromString("ca00ace5-1f61-41c2-82e3-a4d4fe416d31");

    /**
     * Set by attach once every parser is registered, and cleared by reset; while true, newly added
     * listeners get the cached values replayed at once.
     */
    private boolean started;
    /**
     * Cached latest values, each replaced by a new object when its characteristic delivers data;
     * before any data arrives they hold default-constructed objects, which reset also restores.
     */
    private TelemetryReport headingData = new TelemetryReport();
    private GpsFix gpsData = new GpsFix();
    private IHSAHRS3AxisStruct accelData = new IHSAHRS3AxisStruct();

    private ConfigBlock batteryInfo = new ConfigBlock();
    private SensorOffset connectionInfo = new SensorOffset();
    private ChannelSettings status = new ChannelSettings();
    private ScaledTriple sensorStatus = new ScaledTriple();

    // Copy-on-write: listeners may be added or removed from any thread, or from within a callback,
    // while a posted runnable iterates the set.
    private CopyOnWriteArraySet<IHSSensorsListener> sensorListeners = new CopyOnWriteArraySet<>();
    /**
     * All listener calls caused by incoming GATT data run on this handler, because parsers only
     * post to it; the replay in addListener and addDeviceListener instead runs on the caller's
     * thread.
     */
    private Handler callbackHandler;
    private CopyOnWriteArraySet<DeviceListener> dataListeners = new CopyOnWriteArraySet<>();
    /**
     * Every parsed status sample is added here; reset does not clear it, so samples accumulate
     * across reattachments.
     */
    private SphereFitter history = new SphereFitter(500);

    /**
     * Set by setListening; it gates which notifications are enabled but not the reads issued in
     * updateSubscriptions.
     */
    private boolean enabled = true;

    SensorPackImpl(Handler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    @Override
    public void attach(GattChannel newChannel) {
        channel = newChannel;
        // Each posted runnable reads the field, not a local copy, so if two packets arrive before
        // the handler runs, both runnables report the newer packet.
        channel.setCallback(imuServiceUuid, imuFusedUuid, new GattChannel.Callback() {
            @Override
            protected void onData(byte[] data) {
                headingData = new TelemetryReport(data);
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (IHSSensorsListener listener : sensorListeners) {
                            listener.compassHeadingChanged(SensorPackImpl.this, headingData.compassHeading);
                            listener.fusedHeadingChanged(SensorPackImpl.this, headingData.fusedHeading);
                            listener.pitchChanged(SensorPackImpl.this, headingData.pitch);
                            listener.rollChanged(SensorPackImpl.this, headingData.roll);
                            listener.yawChanged(SensorPackImpl.this, headingData.yaw);
                            listener.onIMUDataReceived(SensorPackImpl.this);
                        }
                    }
                });
            }
        });
        channel.setCallback(imuServiceUuid, imuAccelUuid, new GattChannel.Callback() {
            @Override
            protected void onData(byte[] data) {
                accelData = new IHSAHRS3AxisStruct(data);
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (IHSSensorsListener listener : sensorListeners) {
                            listener.accelerometer3AxisDataChanged(SensorPackImpl.this, accelData);
                        }
                    }
                });
            }
        });
        channel.setCallback(imuServiceUuid, imuStatusUuid, new GattChannel.Callback() {
            @Override
            protected void onData(byte[] data) {
                sensorStatus = new ScaledTriple(data);
                // Recorded on the parsing thread before the post, so the sample enters history
                // even if the device listener set is empty by the time it arrives.
                history.addSample(sensorStatus);
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DeviceListener listener : dataListeners) {
                            listener.onSettingsChanged(SensorPackImpl.this, sensorStatus);
                        }
                    }
                });
            }
        });
        channel.setCallback(imuServiceUuid, batteryInfoUuid, new GattChannel.Callback() {
            @Override
            protected void onData(byte[] data) {
                batteryInfo = new ConfigBlock(data);
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DeviceListener listener : dataListeners) {
                            listener.onBatteryInfoChanged(SensorPackImpl.this, batteryInfo);
                        }
                    }
                });
            }
        });
        channel.setCallback(imuServiceUuid, connectionInfoUuid, new GattChannel.Callback() {
            @Override
            protected void onData(byte[] data) {
                connectionInfo = new SensorOffset(data);
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DeviceListener listener : dataListeners) {
                            listener.onConnectionInfoChanged(SensorPackImpl.this, connectionInfo);
                        }
                    }
                });
            }
        });
        channel.setCallback(imuServiceUuid, statusUuid, new GattChannel.Callback() {
            @Override
            protected void onData(byte[] data) {
                status = new ChannelSettings(data);
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DeviceListener listener : dataListeners) {
                            listener.onStatusChanged(SensorPackImpl.this, status);
                        }
                    }
                });
            }
        });
        channel.setCallback(gpsServiceUuid, gpsDataUuid, new GattChannel.Callback() {
            // Belongs to this callback instance; since every attach creates a fresh callback, the
            // first fix is sent once per attach.
            private boolean reported = false;

            @Override
            protected void onData(byte[] data) {
                gpsData = new GpsFix(data);
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (IHSSensorsListener listener : sensorListeners) {
                            listener.gpsSignalQualityChangedTo(SensorPackImpl.this, gpsData.signalQuality);
                        }
                        // A signal quality of zero or below is treated as no fix: the quality is
                        // still reported, but position and horizontal accuracy are not.
                        if (gpsData.signalQuality > 0) {
                            for (IHSSensorsListener listener : sensorListeners) {
                                listener.accuracyChangedForHorizontal(SensorPackImpl.this, gpsData.accuracy);
                                listener.locationChangedTo(SensorPackImpl.this, gpsData.latitude, gpsData.longitude);
                            }
                            // Runs on callbackHandler; setConnectionInfo tolerates a null channel,
                            // so a reset between the post and this runnable only updates the
                            // cache.
                            if (!reported) {
                                // send the first GPS fix to the headset once
                                Location loc = gpsData.toLocation();
                                LocationSnapshot snap = new LocationSnapshot(loc);
                                setConnectionInfo(new SensorOffset(snap));
                                reported = true;
                            }
                        }
                    }
                });
            }
        });

        // Parsers are registered before these reads and subscriptions so data answering them has a
        // handler; started is set first so listeners added from here on get a replay.
        started = true;
        // now read initial values
        channel.read(imuServiceUuid, batteryInfoUuid);
        channel.read(imuServiceUuid, connectionInfoUuid);
        channel.read(imuServiceUuid, statusUuid);
        // Applies subscriptions for listeners that may already exist, since listeners added before
        // attach or kept through reset are still in the sets.
        updateSubscriptions();
    }

    @Override
    public void reset() {
        // Listener sets, enabled and history survive; only the link and cached values are dropped,
        // so a later attach resumes notifying the same listeners.
        started = false;
        channel = null;
        headingData = new TelemetryReport();
        gpsData = new GpsFix();
        accelData = new IHSAHRS3AxisStruct();
        connectionInfo = new SensorOffset();
        batteryInfo = new ConfigBlock();
        status = new ChannelSettings();
        sensorStatus = new ScaledTriple();
    }

    @Override
    public void poll() {
        // Only the three device-level values are polled, and only when a device listener exists;
        // sensor values arrive by notification instead.
        if (!dataListeners.isEmpty()) {
            channel.read(imuServiceUuid, batteryInfoUuid);
            channel.read(imuServiceUuid, connectionInfoUuid);
            channel.read(imuServiceUuid, statusUuid);
        }
    }

    @Override
    public void setListening(boolean listening) {
        // Example: with one sensor listener, setListening(false) disables fused, accelerometer and
        // GPS notifications, but updateSubscriptions still issues one read of each.
        enabled = listening;
        updateSubscriptions();
    }

    @Override
    public void addListener(IHSSensorsListener listener) {
        // The contains check stops the replay and resubscription from running again for a listener
        // already in the set.
        if (listener != null && !sensorListeners.contains(listener)) {
            sensorListeners.add(listener);
            // Replays the cached orientation and accelerometer values synchronously; GPS values
            // are not replayed and arrive only with the next GPS packet.
            if (started) {
                listener.accelerometer3AxisDataChanged(this, accelData);
                listener.compassHeadingChanged(this, headingData.compassHeading);
                listener.fusedHeadingChanged(this, headingData.fusedHeading);
                listener.pitchChanged(this, headingData.pitch);
                listener.rollChanged(this, headingData.roll);
                listener.yawChanged(this, headingData.yaw);
                listener.onIMUDataReceived(this);
            }
            updateSubscriptions();
        }
    }

    @Override
    public void removeListener(IHSSensorsListener listener) {
        if (listener != null && sensorListeners.contains(listener)) {
            sensorListeners.remove(listener);
            updateSubscriptions();
        }
    }

    @Override
    public double getLatitude() {
        return gpsData.latitude;
    }

    @Override
    public double getLongitude() {
        return gpsData.longitude;
    }

    @Override
    public Location getLocation() {
        return gpsData.toLocation();
    }

    @Override
    public float getGPSSignalIndicator() {
        return gpsData.signalQuality;
    }

    @Override
    public float getHorizontalAccuracy() {
        return gpsData.accuracy;
    }

    @Override
    public float getGPSSpeed() {
        return gpsData.speed;
    }

    @Override
    public int getGPSFixQuality() {
        return gpsData.fixQuality;
    }

    @Override
    public float getGPSHeading() {
        return gpsData.heading;
    }

    @Override
    public boolean isEnabled() {
        // Returns the flagBit6 value of the latest GPS packet, not listener or subscription state.
        return gpsData.flagBit6;
    }

    @Override
    public float getFusedHeading() {
        return headingData.fusedHeading;
    }

    @Override
    public float getCompassHeading() {
        return headingData.compassHeading;
    }

    @Override
    public float getYaw() {
        return headingData.yaw;
    }

    @Override
    public float getRoll() {
        return headingData.roll;
    }

    @Override
    public float getPitch() {
        return headingData.pitch;
    }

    @Override
    public IHSAHRS3AxisStruct getAccelerometerData() {
        return accelData;
    }

    @Override
    public boolean detectsMagneticDisturbance() {
        return headingData.magneticDisturbance;
    }

    @Override
    public int getMagneticFieldStrength() {
        return headingData.magneticFieldStrength;
    }

    @Override
    public boolean isGyroUncalibrated() {
        // Inverts the gyroCalibrated flag from the latest fused packet.
        return !headingData.gyroCalibrated;
    }

    @Override
    public ConfigBlock getBatteryInfo() {
        return batteryInfo;
    }

    @Override
    public void setBatteryInfo(ConfigBlock batteryInfo) {
        this.batteryInfo = batteryInfo;
        // The cache changes before the write is issued, so getBatteryInfo returns the new value
        // whatever the write's outcome.
        channel.write(imuServiceUuid, batteryInfoUuid, batteryInfo.toBytes(), true);
    }

    @Override
    public SensorOffset getConnectionInfo() {
        return connectionInfo;
    }

    @Override
    public void setConnectionInfo(SensorOffset connectionInfo) {
        this.connectionInfo = connectionInfo;
        // Guarded because the GPS runnable calls this; with no channel only the cache changes and
        // nothing reaches the headset.
        if (channel != null) {
            channel.write(imuServiceUuid, connectionInfoUuid, connectionInfo.toBytes(), true);
        }
    }

    @Override
    public ChannelSettings getStatus() {
        return status;
    }

    @Override
    public void setStatus(ChannelSettings status) {
        this.status = status;
        // Like setBatteryInfo, updates the cache first and then writes through the channel, which
        // must be attached.
        channel.write(imuServiceUuid, statusUuid, status.toBytes(), true);
    }

    @Override
    public ScaledTriple getSettings() {
        return sensorStatus;
    }

    @Override
    public int getBatteryLevel() {
        return headingData.batteryLevel;
    }

    @Override
    public boolean isConnected() {
        return headingData.connected;
    }

    @Override
    public boolean isCharging() {
        return headingData.charging;
    }

    /**
     * Collected sensor status samples
     */
    @Override
    public SphereFitter getProfile() {
        // Returns the live collector, not a copy, so callers see samples added after this call.
        return history;
    }

    @Override
    public void addDeviceListener(DeviceListener listener) {
        if (listener != null && !dataListeners.contains(listener)) {
            dataListeners.add(listener);
            // Replays the three cached device values synchronously on the caller's thread; the
            // cached status sample is not replayed.
            if (started) { // then refresh listeners
                listener.onConnectionInfoChanged(this, connectionInfo);
                listener.onBatteryInfoChanged(this, batteryInfo);
                listener.onStatusChanged(this, status);
            }
            updateSubscriptions();
        }
    }

    @Override
    public void removeDeviceListener(DeviceListener listener) {
        if (listener != null && dataListeners.contains(listener)) {
            dataListeners.remove(listener);
            updateSubscriptions();
        }
    }

    @Override
    public void release() {
        // Clears both sets without calling updateSubscriptions, so notifications stay as they were
        // until the next listener change, setListening or attach.
        sensorListeners.clear();
        dataListeners.clear();
    }

    /**
     * Recomputes every subscription from the current listener sets and enabled flag, so repeated
     * calls reissue the same settings plus fresh reads of the subscribed characteristics.
     */
    private void updateSubscriptions() {
        if (channel != null) {
            // Start or stop notifications for the sensor listeners
            channel.setNotification(imuServiceUuid, imuFusedUuid, !sensorListeners.isEmpty() && enabled);
            channel.setNotification(imuServiceUuid, imuAccelUuid, !sensorListeners.isEmpty() && enabled);
            channel.setNotification(gpsServiceUuid, gpsDataUuid, !sensorListeners.isEmpty() && enabled);
            // Reads depend on listeners but not on enabled, so current values are fetched once
            // even while listening is off.
            if (!sensorListeners.isEmpty()) {
                channel.read(imuServiceUuid, imuFusedUuid);
                channel.read(imuServiceUuid, imuAccelUuid);
                channel.read(gpsServiceUuid, gpsDataUuid);
            }

            // Start or stop notifications for the device listeners
            channel.setNotification(imuServiceUuid, imuStatusUuid, !dataListeners.isEmpty() && enabled);
            if (!dataListeners.isEmpty()) {
                channel.read(imuServiceUuid, imuStatusUuid);
            }
        }
    }
}
