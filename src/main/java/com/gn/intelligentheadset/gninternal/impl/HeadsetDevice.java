/*
 * Represents one Bluetooth LE headset. It owns a TransportManager, caches the device-information
 * strings and three settings records read over GATT, and posts changes to two listener sets on the
 * main looper. The transport calls back through HeadsetTransportListener into bindGatt, which
 * registers per-characteristic callbacks and reads a challenge. Once the challenge is answered and
 * the response event arrives, onTransportReady reads the static info, attaches the four modules
 * and starts the one-second status poll and the software-update timer. Releasing the GATT calls
 * resetState, which clears the cache and stops both timers, while separate timers report slow
 * connections and later linger and disconnect.
 */
package com.gn.intelligentheadset.gninternal.impl;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.cylarex.jabraservice.JabraService;
import com.gn.intelligentheadset.IHSDevice;
import com.gn.intelligentheadset.IHSDeviceDescriptor;
import com.gn.intelligentheadset.gninternal.IhsConnection;
import com.gn.intelligentheadset.gninternal.impl.audio.NativeAudio3DPlayer;
import com.gn.intelligentheadset.gninternal.impl.util.ByteUtils;
import com.gn.intelligentheadset.gninternal.impl.ble.GattChannel;
import com.gn.intelligentheadset.gninternal.impl.ble.TransportManager;
import com.gn.intelligentheadset.gninternal.impl.cloud.CloudClient;
import com.gn.intelligentheadset.gninternal.impl.discovery.BaseDescriptor;
import com.gn.intelligentheadset.gninternal.impl.discovery.LabeledDescriptor;
import com.gn.intelligentheadset.gninternal.impl.discovery.LeScanDescriptor;
import com.gn.intelligentheadset.gninternal.impl.jni.NativeWrapper;
import com.gn.intelligentheadset.gninternal.impl.telemetry.ChannelMap;
import com.gn.intelligentheadset.gninternal.impl.telemetry.SensorOffset;
import com.gn.intelligentheadset.gninternal.impl.telemetry.StatusFlags;
import com.gn.intelligentheadset.gninternal.impl.telemetry.TimeRecord;
import com.gn.intelligentheadset.subsys.IHSAudio3DPlayer;
import com.gn.intelligentheadset.subsys.IHSButtonHandler;
import com.gn.intelligentheadset.subsys.IHSSensorPack;
import com.gn.intelligentheadset.subsys.IHSSoftwareUpdater;

import java.io.Closeable;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class HeadsetDevice implements IHSDevice, IhsConnection, Closeable {
    /**
     * 16-bit assigned numbers of the standard Bluetooth Device Information service and its System
     * ID, Software, Firmware and Hardware Revision characteristics, expanded to full UUIDs by
     * ByteUtils.toUuid.
     */
    private static final UUID INFO_SERVICE_UUID = ByteUtils.toUuid(0x180A);
    private static final UUID SYSTEM_ID_UUID = ByteUtils.toUuid(0x2A23);
    private static final UUID SOFTWARE_REVISION_UUID = ByteUtils.toUuid(0x2A28);
    private static final UUID FIRMWARE_REVISION_UUID = ByteUtils.toUuid(0x2A26);
    private static final UUID HARDWARE_REVISION_UUID = ByteUtils.toUuid(0x2A27);
    /**
     * 128-bit UUIDs of the vendor control service and its characteristics. The crypto pair carries
     * the challenge and its answer, which gate onTransportReady, and the three settings
     * characteristics feed the cached records below.
     */
    private static final UUID CONTROL_SERVICE_UUID = UUID.fromString("8f8fe645-9e32-4e12-9150-f6b488f6b5aa");
    private static final UUID CRYPTO_REQUEST_UUID = UUID.fromString("96593bf7-459b-422a-8808-a17f678a5bec");
    private static final UUID CRYPTO_RESPONSE_UUID = UUID.fromString("9fc790c1-c7bb-49bf-8d7a-965267b5802f");
    private static final UUID HEADSET_SETTINGS_UUID = UUID.fromString("ee75b8f0-60fd-47a9-9a62-d8aac725071c");
    private static final UUID SENSOR_SETTINGS_UUID = UUID.fromString("95e0f0aa-b390-46d5-85f3-01e2aaf4c10a");
    private static final UUID AUDIO_SETTINGS_UUID = UUID.fromString("35f59ce8-f152-41cd-ac5f-8ce6d7e249f8");

    private static final boolean ENABLED = true;

    private static final class Constants {
        static final String LOG_TAG = HeadsetDevice.class.getSimpleName();
        private static final int RETRY_LIMIT = 2;
        static final boolean VERBOSE = false;
        static final boolean TRACE = false;
        static final boolean DUMP = false;
        static final boolean PROFILE = false;
        static final boolean STRICT = false;
    }

    private BaseDescriptor descriptor;
    /**
     * These strings stay empty until their GATT reads arrive, and resetState empties them again.
     * An empty firmware or software revision holds back staticInfoAvailable.
     */
    private String firmwareRevision = "";
    private String softwareRevision = "";
    private String hardwareRevision = "";
    private String systemId = "";
    /**
     * Each cached record is replaced whole when its characteristic is read, and resetState sets it
     * back to a default instance. headsetSettings comes from HEADSET_SETTINGS_UUID, sensorSettings
     * from SENSOR_SETTINGS_UUID and audioSettings from AUDIO_SETTINGS_UUID.
     */
    private ChannelMap headsetSettings = new ChannelMap();
    private TimeRecord sensorSettings = new TimeRecord();
    private StatusFlags audioSettings = new StatusFlags();
    /**
     * Package-private so HeadsetTransportListener can write it; -1 means no reading since
     * construction or since the last resetState.
     */
    int rssi = -1;
    /**
     * HeadsetTransportListener increments this on each DISCONNECTED transport state and connect
     * sets it back to zero, so it counts drops since the last explicit connect.
     */
    int disconnectCount = 0;

    /**
     * Every listener notification is posted through this main-looper handler, so callbacks reach
     * listeners on the main thread even when a Timer thread triggers them.
     */
    private Handler mainHandler;
    private Context context = null;

    /**
     * True from connect until disconnect, including the automatic disconnect at the end of the
     * linger sequence. reconnect, isConnected and the Bluetooth-on reconnect path all check it.
     */
    private boolean connectRequested = false;

    /**
     * Holds the last state passed to setConnectionState; addListener replays it to each new
     * listener.
     */
    private IHSDeviceConnectionState connectionState = IHSDeviceConnectionState.IHSDeviceConnectionStateNone;
    /**
     * listeners receive connection, RSSI and static-info events. stateListeners receive settings
     * changes, and whether any exist decides if pollDeviceStatus reads the audio and headset
     * settings.
     */
    private HashSet<IHSDeviceListener> listeners = null;
    private HashSet<ConnectionListener> stateListeners = null;

    /**
     * Holds four modules keyed by implementation class. The public getters look them up with the
     * same keys and cast to the subsystem interface, and the lifecycle loops iterate values().
     */
    private Map<Class, DeviceComponent> modules;

    private int bluetoothState = BluetoothAdapter.STATE_OFF;

    /**
     * Each timer is cancelled and replaced rather than rescheduled, because a cancelled
     * java.util.Timer cannot accept new tasks; null means the timer is not running.
     */
    private Timer lingerTimer = null;
    private Timer connectTimeoutTimer = null;
    private Timer rssiTimer = null;
    private Timer refreshTimer = null;
    private Timer disconnectTimer = null;

    private TransportManager transport;
    /**
     * Counts automatic reconnects made when Bluetooth comes back on shortly after turning off.
     */
    private int reconnectCount = 0;

    private TransportManager.TransportListener transportListener = new HeadsetTransportListener(this);

    /**
     * Has no behavior of its own. applySensorListening adds it to or removes it from the sensor
     * pack according to sensorListening, and resetState removes it.
     */
    private IHSSensorPack.IHSSensorsListener sensorsListener = new IHSSensorPack.IHSSensorsListener() {};

    /**
     * Null until bindGatt runs. setSettings, setVolume, onTransportReady and pollDeviceStatus all
     * dereference it, so they depend on bindGatt having run first.
     */
    private GattChannel gattSession;
    private boolean sensorListening = true;
    /**
     * Time in milliseconds when Bluetooth last began turning off. -1 means never, which keeps the
     * first STATE_ON from reconnecting.
     */
    private long lastDisconnectTime = -1;

    /**
     * Rejects a null descriptor or context and any descriptor that is not a BaseDescriptor, then
     * builds the four modules and the transport. A descriptor that is not a LeScanDescriptor also
     * fails, after the modules have been built.
     */
    public HeadsetDevice(IHSDeviceDescriptor descriptor, Context context, JabraService service, String reconnectKey) throws InvalidParameterException {
        if (descriptor == null || context == null || !(descriptor instanceof BaseDescriptor)) {
            throw new InvalidParameterException("one or more bad parameters");
        }

        this.descriptor = (BaseDescriptor) descriptor;
        // Stores the application context, whose main looper backs mainHandler.
        this.context = context.getApplicationContext();
        this.listeners = new HashSet<IHSDeviceListener>();
        this.stateListeners = new HashSet<ConnectionListener>();
        this.mainHandler = new Handler(this.context.getMainLooper());

        this.modules = new HashMap<Class, DeviceComponent>();
        this.modules.put(SensorPackImpl.class, new SensorPackImpl(mainHandler));
        this.modules.put(SoftwareUpdateManager.class, new SoftwareUpdateManager(this, mainHandler, CloudClient.getInstance(context)));
        // The button handler gets the remote address only for a LabeledDescriptor and null
        // otherwise; updateDescriptor can set it later.
        String address = this.descriptor instanceof LabeledDescriptor ? ((LabeledDescriptor) this.descriptor).getRemoteAddress() : null;
        this.modules.put(HeadsetButtonHandler.class, new HeadsetButtonHandler(context, service, address));
        // reconnectKey is Base64-decoded with DEFAULT flags and handed to the 3D audio player as
        // raw bytes.
        byte[] keyBuffer = Base64.decode(reconnectKey, Base64.DEFAULT);
        this.modules.put(NativeAudio3DPlayer.class, new NativeAudio3DPlayer(mainHandler, keyBuffer, this.context));

        // Only a LeScanDescriptor supplies the address TransportManager needs. transportListener
        // is already set by its field initializer, so it can be passed here.
        if (this.descriptor instanceof LeScanDescriptor) {
            this.transport = new TransportManager(this.context, ((LeScanDescriptor) this.descriptor).getAddress(), transportListener, mainHandler);
        } else {
            throw new InvalidParameterException("Unknown device descriptor: " + this.descriptor.toString());
        }
    }

    /**
     * Listeners are dropped first so that tearing down the transport notifies nobody.
     */
    @Override
    public void close() {
        // Cancels all five timers before closing the transport so none fires afterwards; an
        // IOException from closing is only logged.
        try {
            resetListeners();
            cancelConnectTimeout();
            cancelLingerTimer();
            cancelRssiPoll();
            cancelRefreshTimer();
            cancelDisconnectTimer();
            transport.close();
        } catch (IOException e) {
            Log.e(Constants.LOG_TAG, "close() caused : ", e);
        }
    }

    @Override
    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    @Override
    public String getSoftwareRevision() {
        return softwareRevision;
    }

    @Override
    public IHSAudio3DPlayer getAudio3DPlayer() {
        // Each subsystem getter looks up the module map by implementation class and casts to the
        // public interface. The constructor fills the map once.
        return (IHSAudio3DPlayer)modules.get(NativeAudio3DPlayer.class);
    }

    @Override
    public IHSSensorPack getSensorPack() {
        return (IHSSensorPack)modules.get(SensorPackImpl.class);
    }

    @Override
    public IHSSoftwareUpdater getSoftwareUpdater() {
        return (IHSSoftwareUpdater)modules.get(SoftwareUpdateManager.class);
    }

    @Override
    public IHSButtonHandler getButtonHandler() {
        return (IHSButtonHandler)modules.get(HeadsetButtonHandler.class);
    }

    public void addListener(IHSDeviceListener listener) {
        // Ignores null and duplicates. A new listener gets the current connection state at once,
        // on the caller's thread. If both revisions are known, a staticInfoAvailable is then
        // posted to every registered listener, not only the new one.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            listener.connectedStateChanged(this, connectionState);
            notifyStaticInfoIfReady();
        }
    }

    public void removeListener(IHSDeviceListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public IHSDeviceConnectionState getConnectionState() {
        return connectionState;
    }

    private void notifyStaticInfoIfReady() {
        // Only firmware and software revision gate this. Each call posts one notification to every
        // device listener, so with three revision callbacks and two add paths a listener can get
        // staticInfoAvailable more than once. The listener set is read when the runnable runs.
        if (!firmwareRevision.isEmpty() && !softwareRevision.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHSDeviceListener listener : listeners) {
                        listener.staticInfoAvailable(HeadsetDevice.this);
                    }
                }
            });
        }
    }

    public int getRSSI() {
        return rssi;
    }

    @Override
    public int getNumberOfDisconnects() {
        return disconnectCount;
    }

    final void notifyRssiChanged() {
        // The posted runnable reads the rssi field when it runs, so listeners see the latest value
        // written before that moment.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IHSDeviceListener listener : listeners) {
                    listener.rssiAvailable(HeadsetDevice.this, rssi);
                }
            }
        });
    }

    public void connect() {
        // Marks the connection as wanted and restarts the disconnect count before asking the
        // transport to connect.
        connectRequested = true;
        disconnectCount = 0;
        transport.connect();
    }

    public void disconnect() {
        // Clearing connectRequested first stops reconnect and the Bluetooth-on path from
        // connecting again afterwards.
        connectRequested = false;
        transport.disconnect();
    }

    public void reconnect() {
        // Acts only when a connection was requested and the state is neither Connected nor
        // Connecting. For example, a Lingering or Disconnected device with connectRequested true
        // is reconnected.
        if (connectRequested && (connectionState != IHSDeviceConnectionState.IHSDeviceConnectionStateConnected)
                && (connectionState != IHSDeviceConnectionState.IHSDeviceConnectionStateConnecting)) {
            transport.connect();
        }
    }

    @Override
    public String getName() {
        return this.descriptor.getName();
    }

    /**
     * The hardware revision read from characteristic 0x2A27.
     */
    public String getHardwareId() {
        return this.hardwareRevision;
    }

    @Override
    public String getName2() {
        // Uppercase hex of the System ID bytes, filled by the SYSTEM_ID_UUID callback.
        return this.systemId;
    }

    @Override
    public String getAddress() {
        return this.hardwareRevision;
    }

    @Override
    public StatusFlags getSettings() {
        return this.audioSettings;
    }

    @Override
    public void setSettings(StatusFlags value) {
        // Updates the cache before the write, so getSettings returns the new value before any
        // later read replaces it.
        this.audioSettings = value;
        gattSession.write(CONTROL_SERVICE_UUID, AUDIO_SETTINGS_UUID, this.audioSettings.toBytes(), true);
    }

    @Override
    public ChannelMap getState() {
        return this.headsetSettings;
    }

    @Override
    public TimeRecord getAudioState() {
        return sensorSettings;
    }

    @Override
    public void setVolume(int value) {
        // Encodes the value with ChannelMap.encodeSequence and writes it to the headset-settings
        // characteristic. headsetSettings does not change until a later read of that
        // characteristic arrives.
        gattSession.write(CONTROL_SERVICE_UUID, HEADSET_SETTINGS_UUID, ChannelMap.encodeSequence(value), true);
    }

    @Override
    public void addListener2(final ConnectionListener listener) {
        // Adding or removing a state listener reapplies the sensor listener registration. Adding
        // also posts staticInfoAvailable to the device listeners when both revisions are known.
        if (listener != null && !stateListeners.contains(listener)) {
            stateListeners.add(listener);
            notifyStaticInfoIfReady();
            applySensorListening();
        }
    }

    @Override
    public void removeListener2(final ConnectionListener listener) {
        if (listener != null && stateListeners.contains(listener)) {
            stateListeners.remove(listener);
            applySensorListening();
        }
    }

    @Override
    public boolean isConnected() {
        // Reports whether a connection is wanted, not the transport's current state.
        return connectRequested;
    }

    @Override
    public IHSDeviceDescriptor getDescriptor() {
        return descriptor;
    }

    void bindGatt(final GattChannel channel) {
        // Stores the channel and registers one callback per characteristic, ending with a read of
        // the challenge characteristic, so the reply finds its handler. Each data callback
        // replaces a cached field, and the settings callbacks post to stateListeners.
        gattSession = channel;
        channel.setCallback(INFO_SERVICE_UUID, FIRMWARE_REVISION_UUID, new GattChannel.Callback() {
            @Override
            protected void onData(byte[] value) {
                firmwareRevision = ByteUtils.toText(value);
                notifyStaticInfoIfReady();
            }
        });
        channel.setCallback(INFO_SERVICE_UUID, SYSTEM_ID_UUID, new GattChannel.Callback() {
            @Override
            protected void onData(byte[] value) {
                // Rebuilt from scratch each time. Every byte becomes two uppercase hex digits, so
                // bytes 0x0A, 0xFF give 0AFF and an empty value gives an empty string.
                systemId = "";
                for (byte val : value) {
                    systemId = systemId + String.format("%02X", val);
                }
            }
        });
        channel.setCallback(INFO_SERVICE_UUID, SOFTWARE_REVISION_UUID, new GattChannel.Callback() {
            @Override
            protected void onData(byte[] value) {
                softwareRevision = ByteUtils.toText(value);
                notifyStaticInfoIfReady();
            }
        });
        channel.setCallback(INFO_SERVICE_UUID, HARDWARE_REVISION_UUID, new GattChannel.Callback() {
            @Override
            protected void onData(byte[] value) {
                hardwareRevision = ByteUtils.toText(value);
                notifyStaticInfoIfReady();
            }
        });
        // the headset sends a challenge; the answer is computed natively and written back
        channel.setCallback(CONTROL_SERVICE_UUID, CRYPTO_REQUEST_UUID, new GattChannel.Callback() {
            @Override
            protected void onData(byte[] value) {
                byte[] response = answerChallenge(value);
                channel.write(CONTROL_SERVICE_UUID, CRYPTO_RESPONSE_UUID, response, true);
            }
        });
        // An event on the response characteristic, not a data read, starts onTransportReady. Until
        // it fires, no info reads, module attachment or timers happen.
        channel.setCallback(CONTROL_SERVICE_UUID, CRYPTO_RESPONSE_UUID, new GattChannel.Callback() {
            @Override
            protected void onEvent(int flags) {
                onTransportReady();
            }
        });
        channel.setCallback(CONTROL_SERVICE_UUID, HEADSET_SETTINGS_UUID, new GattChannel.Callback() {
            @Override
            protected void onData(byte[] value) {
                // The field is replaced before posting, and the runnable reads the field when it
                // runs, so listeners get whichever value is newest then. The two callbacks below
                // work the same way.
                headsetSettings = new ChannelMap(value);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (ConnectionListener listener : stateListeners) {
                            listener.onStateChanged(HeadsetDevice.this, headsetSettings);
                        }
                    }
                });
            }
        });
        channel.setCallback(CONTROL_SERVICE_UUID, SENSOR_SETTINGS_UUID, new GattChannel.Callback() {
            @Override
            protected void onData(byte[] value) {
                sensorSettings = new TimeRecord(value);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (ConnectionListener listener : stateListeners) {
                            listener.onAudioChanged(HeadsetDevice.this, sensorSettings);
                        }
                    }
                });
            }
        });
        channel.setCallback(CONTROL_SERVICE_UUID, AUDIO_SETTINGS_UUID, new GattChannel.Callback() {
            @Override
            protected void onData(byte[] value) {
                audioSettings = new StatusFlags(value);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (ConnectionListener listener : stateListeners) {
                            listener.onSettingsChanged(HeadsetDevice.this, audioSettings);
                        }
                    }
                });
            }
        });
        channel.read(CONTROL_SERVICE_UUID, CRYPTO_REQUEST_UUID);
    }

    final void resetState() {
        // Called when the GATT is released. Restores every cached value to its default, stops the
        // status poll and update check, resets each module and unregisters the sensor listener.
        // The connect-timeout, linger and disconnect timers keep running.
        audioSettings = new StatusFlags();
        sensorSettings = new TimeRecord();
        headsetSettings = new ChannelMap();
        systemId = "";
        hardwareRevision = "";
        firmwareRevision = "";
        softwareRevision = "";
        rssi = -1;
        cancelRssiPoll();
        cancelRefreshTimer();

        for (DeviceComponent module : modules.values()) {
            module.reset();
        }

        getSensorPack().removeListener(sensorsListener);
    }

    /**
     * The reads here and in pollDeviceStatus use the same GattChannel call as the challenge step
     * at the end of bindGatt. The components are attached only after that step.
     */
    private void onTransportReady() {
        gattSession.read(INFO_SERVICE_UUID, SYSTEM_ID_UUID);
        gattSession.read(INFO_SERVICE_UUID, FIRMWARE_REVISION_UUID);
        gattSession.read(INFO_SERVICE_UUID, SOFTWARE_REVISION_UUID);
        gattSession.read(INFO_SERVICE_UUID, HARDWARE_REVISION_UUID);
        gattSession.read(CONTROL_SERVICE_UUID, AUDIO_SETTINGS_UUID);
        gattSession.read(CONTROL_SERVICE_UUID, HEADSET_SETTINGS_UUID);
        gattSession.getGatt().readRemoteRssi();
        // Reapplies the sensor listener, which resetState removed on the previous release, before
        // the modules attach.
        applySensorListening();

        for (DeviceComponent module : modules.values()) {
            module.attach(gattSession);
        }

        // Uses the best last-known location if there is one; with none, the sensor pack gets no
        // connection info.
        Location last = LocationHelper.getBestLastLocation(context);

        if (last != null) {
            LocationSnapshot snapshot = new LocationSnapshot(last);
            SensorOffset position = new SensorOffset(snapshot);
            ((com.gn.intelligentheadset.gninternal.device.HeadsetDevice) modules.get(SensorPackImpl.class)).setConnectionInfo(position);
        }

        // Update checks start 10 s after this point and repeat every 60 s. The status poll starts
        // 10 ms after and repeats every second.
        startRefreshTimer();
        startRssiPoll();
    }

    private void applySensorListening() {
        if (sensorListening) {
            getSensorPack().addListener(sensorsListener);
        } else {
            getSensorPack().removeListener(sensorsListener);
        }
    }

    private void pollDeviceStatus() {
        // Runs on the poll Timer's thread. Reads RSSI and sensor settings on every tick and the
        // audio and headset settings only while a state listener exists, then lets every module
        // poll.
        gattSession.getGatt().readRemoteRssi();
        gattSession.read(CONTROL_SERVICE_UUID, SENSOR_SETTINGS_UUID);
        if (!stateListeners.isEmpty()) {
            gattSession.read(CONTROL_SERVICE_UUID, AUDIO_SETTINGS_UUID);
            gattSession.read(CONTROL_SERVICE_UUID, HEADSET_SETTINGS_UUID);
        }
        for (DeviceComponent module : modules.values()) {
            module.poll();
        }
    }

    public static byte[] answerChallenge(byte[] frame) {
        // Passes the int that ByteUtils.readInt builds from offset 0, length 4 of the frame
        // through NativeWrapper.a. The result is returned as bytes for the response
        // characteristic.
        return ByteUtils.toBytes(NativeWrapper.a(ByteUtils.readInt(frame, 0, 4)));
    }

    void setConnectionState(IHSDeviceConnectionState state) {
        // Stores and posts only a real change. The runnable sends the captured state, so listeners
        // get each transition in order even if the field has moved on before it runs.
        if (connectionState != state) {
            connectionState = state;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHSDeviceListener listener : listeners) {
                        listener.connectedStateChanged(HeadsetDevice.this, state);
                    }
                }
            });
        }
    }

    final void cancelConnectTimeout() {
        if (connectTimeoutTimer != null) {
            connectTimeoutTimer.cancel();
        }
        connectTimeoutTimer = null;
    }

    final void startConnectTimeout() {
        // Sixty seconds after CONNECTING, briefly sets ConnectionTakesTooLong and then restores
        // the earlier state. Both calls change the state, so two notifications are posted, for
        // example Connecting, then TakesTooLong, then Connecting. HAVE_SERVICES cancels the timer
        // if services arrive in time.
        cancelConnectTimeout();

        connectTimeoutTimer = new Timer();
        connectTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                IHSDeviceConnectionState prevState = connectionState;
                setConnectionState(IHSDeviceConnectionState.IHSDeviceConnectionStateConnectionTakesTooLong);
                setConnectionState(prevState);
            }
        }, 60000L);
    }

    final void cancelLingerTimer() {
        if (lingerTimer != null) {
            lingerTimer.cancel();
        }
        lingerTimer = null;
    }

    final void startLingerTimer() {
        // Started on HAVE_DATA. After 2.5 s the state becomes Lingering and a 5 s disconnect timer
        // starts, so disconnect runs 7.5 s after data arrives. DISCONNECTED stops only the linger
        // stage, while close or a fresh call here also stops the disconnect stage.
        cancelLingerTimer();
        cancelDisconnectTimer();

        lingerTimer = new Timer();
        lingerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                setConnectionState(IHSDeviceConnectionState.IHSDeviceConnectionStateLingering);
                startDisconnectTimer();
            }
        }, 2500);
    }

    private void cancelDisconnectTimer() {
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
        }
        disconnectTimer = null;
    }

    private void startDisconnectTimer() {
        cancelDisconnectTimer();

        disconnectTimer = new Timer();
        disconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Calls the public disconnect, which clears connectRequested, so the device does
                // not reconnect on its own afterwards.
                disconnect();
            }
        }, 5000);
    }

    private void cancelRssiPoll() {
        if (rssiTimer != null) {
            rssiTimer.cancel();
        }
        rssiTimer = null;
    }

    private void startRssiPoll() {
        cancelRssiPoll();

        rssiTimer = new Timer();
        // Each tick runs pollDeviceStatus, first 10 ms after start and then every 1000 ms, until
        // resetState or close cancels it.
        rssiTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                pollDeviceStatus();
            }
        }, 10, 1000);
    }

    private void cancelRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        refreshTimer = null;
    }

    private void startRefreshTimer() {
        cancelRefreshTimer();
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Fetches the updater from the module map on each tick; the check runs on the
                // Timer thread.
                getSoftwareUpdater().checkForSoftwareUpdate();
            }
        }, 10 * 1000L, 60 * 1000L);
    }

    public void onBluetoothStateChanged(int newState) {
        bluetoothState = newState;
        // Any adapter state not listed here is only stored.
        switch (bluetoothState) {
            case BluetoothAdapter.STATE_ON: {
                setConnectionState(IHSDeviceConnectionState.IHSDeviceConnectionStateBluetoothOn);

                // reconnect if the adapter was only briefly turned off
                long now = new Date().getTime();
                // Reconnects only if Bluetooth began turning off less than 2000 ms ago and a
                // connection is still wanted. For example, off at t and on at t+1500 reconnects,
                // but on at t+2500 does not.
                if (lastDisconnectTime > 0 && (now - lastDisconnectTime < 2000) && isConnected()) {
                    reconnectCount++;
                    transport.connect();
                }

                break;
            }
            case BluetoothAdapter.STATE_OFF: {
                setConnectionState(IHSDeviceConnectionState.IHSDeviceConnectionStateBluetoothOff);
                break;
            }

            case BluetoothAdapter.STATE_TURNING_OFF: {
                // Records when the adapter started turning off and closes the transport at once; a
                // failure to close is ignored.
                lastDisconnectTime = new Date().getTime();

                try {
                    transport.close();
                } catch (IOException e) {
                }

                break;
            }
        }
    }

    public void setSensorListening(boolean listening) {
        // Stores the flag, updates this device's sensor listener and passes the flag to every
        // module.
        this.sensorListening = listening;
        applySensorListening();
        for (DeviceComponent module : modules.values()) {
            module.setListening(listening);
        }
    }

    public int getReconnectCount() {
        return reconnectCount;
    }

    public void resetListeners() {
        // Empties both listener sets and releases every module.
        stateListeners.clear();
        listeners.clear();

        for (DeviceComponent module : modules.values()) {
            module.release();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two devices are equal when their descriptors are equal; any other object falls back to
        // identity.
        if (o instanceof HeadsetDevice) {
            return getDescriptor().equals(((HeadsetDevice) o).getDescriptor());
        }
        return super.equals(o);
    }

    public void updateDescriptor(BaseDescriptor descriptor) {
        // Accepts only a LabeledDescriptor equal to the current one. It swaps the descriptor in
        // and passes its remoteAddress to the button handler as the new device id.
        if (this.descriptor.equals(descriptor) && descriptor instanceof LabeledDescriptor) {
            this.descriptor = descriptor;
            HeadsetButtonHandler buttonHandler = (HeadsetButtonHandler)getButtonHandler();
            buttonHandler.setDeviceId(((LabeledDescriptor) descriptor).remoteAddress);
        }
    }
}
