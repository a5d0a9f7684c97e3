/*
 * Keeps one HeadsetDevice per headset address and drives the search for a headset, reporting
 * results to registered callbacks through the handler. connect starts a Bluetooth LE scan. While a
 * fallback descriptor saved from the last connection is known, found devices are held back for
 * three seconds so the fallback can be reported alone; after that the collected list is published.
 * JabraService attachment events add a cached descriptor and either report it during a search or
 * park it for the next connect. getDevice, getDiscovery and createSound return null until
 * setApiKey accepts a key, and the descriptor of any device that reaches the connected state is
 * persisted in preferences and in a shared documents file.
 */
package com.gn.intelligentheadset.gninternal.impl.headset;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.gn.intelligentheadset.IHS;
import com.gn.intelligentheadset.IHSDevice;
import com.gn.intelligentheadset.IHSDeviceDescriptor;
import com.gn.intelligentheadset.gninternal.DeviceDiscovery;
import com.gn.intelligentheadset.gninternal.IhsManager;
import com.gn.intelligentheadset.gninternal.impl.HeadsetDevice;
import com.gn.intelligentheadset.gninternal.impl.audio.NativeAudio3DSound;
import com.gn.intelligentheadset.gninternal.impl.audio.WavAssetDataProvider;
import com.gn.intelligentheadset.gninternal.impl.cloud.CloudClient;
import com.gn.intelligentheadset.gninternal.impl.discovery.BaseDescriptor;
import com.gn.intelligentheadset.gninternal.impl.discovery.BondedDeviceDiscoverer;
import com.gn.intelligentheadset.gninternal.impl.discovery.DeviceDiscoveryCache;
import com.gn.intelligentheadset.gninternal.impl.discovery.LabeledDescriptor;
import com.gn.intelligentheadset.gninternal.impl.discovery.LeScanDescriptor;
import com.gn.intelligentheadset.gninternal.impl.discovery.LeScanDiscoverer;
import com.gn.intelligentheadset.gninternal.impl.discovery.NsdDescriptor;
import com.gn.intelligentheadset.gninternal.impl.discovery.NsdDiscoverer;
import com.gn.intelligentheadset.gninternal.impl.jni.NativeWrapper;
import com.gn.intelligentheadset.subsys.IHSAudio3DSound;
import com.cylarex.jabraservice.JabraService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages headset devices, device discovery and the preferred fallback device.
 */
public class DeviceManager extends Binder implements IhsManager
{    
	
	/**
	 * Preference keys that mirror the fallback file, so the fallback survives when external
	 * storage is unavailable; the type key holds the descriptor's simple class name.
	 */
	private static final String KEY_PREFERRED_DEVICE_TYPE = "IHSManager.prefs.preferred_device_type";
	private static final String KEY_PREFERRED_DEVICE_ID = "IHSManager.prefs.preferred_device_id";
	private static final String KEY_PREFERRED_DEVICE_NAME = "IHSManager.prefs.preferred_device_name";
	private static final String KEY_PREFERRED_DEVICE_BTADDRESS = "IHSManager.prefs.preferred_device_btaddress";
	private static final String KEY_PREFERRED_DEVICE_BTNAME = "IHSManager.prefs.preferred_device_btname";
	
	static final class Config
	{
	    static final String TAG = DeviceManager.class.getSimpleName();
		static final boolean debugLogging = false;
		static final boolean verboseLogging = false;
		static final boolean strictMode = false;
		static final boolean testMode = false;
		static final boolean simulatorEnabled = false;
		private static final int RETRY_LIMIT = 3;
	}
	
    private static final boolean enabled = true;
	
	private static final String SDK_DIR_NAME = "IHSSDK";
	private static final String FALLBACK_FILE_NAME = "fallbackdevice.bin";
	/**
	 * Class names resolveClass accepts when reading the fallback file; BaseDescriptor sits beside
	 * the two stored subclasses because ObjectInputStream also resolves the superclass descriptors
	 * written in the stream.
	 */
	private static final List<String> FALLBACK_CLASSES = Arrays.asList(LabeledDescriptor.class.getName(),
			LeScanDescriptor.class.getName(), BaseDescriptor.class.getName());
	    
    private ServiceLifecycle host = null;
    private Handler handler;
	
    /**
     * Headset reported by a JabraService attachment while no search was running; the next connect
     * reports it and clears it, and a detach of its remote address also clears it.
     */
    private IHSDevice activeDevice = null;
    /**
     * Set only by setApiKey after checkKey succeeds; the registration callback in the constructor
     * can clear it again.
     */
    private boolean initialized = false;
    /**
     * Fixed at 120; getTimeout reads it and nothing here changes it.
     */
    private long timeout = 120L;
    
    private JabraService jabraService = null;
    /**
     * Stored only on a successful key check and handed to each HeadsetDevice created afterwards.
     */
    private String sdkKey = null;
    private DeviceDiscoveryCache store = null;
    
    /**
     * Descriptor of the last headset that reached the connected state, loaded at construction;
     * while set, startSearch waits for it before listing other devices.
     */
    private IHSDeviceDescriptor fallbackDevice = null;
    /**
     * A HashSet, so adding the same callback twice registers it once.
     */
    private Set<IhsManager.IhsCallback> listeners = null;
    private DeviceDiscovery scanner;
    /**
     * True from connect or reconnect until initialize; decides whether an attached headset is
     * reported at once or stored in activeDevice.
     */
    private boolean connecting;
    /**
     * Pending three-second wait for the fallback device; set to null when it fires, which lets
     * later discovery changes publish the list straight away.
     */
    private Timer timer = null;
    
    /**
     * Descriptors seen in the current search, cleared by each startSearch.
     */
    private Set<IHSDeviceDescriptor> discoveredDescriptors;
    
    private CloudClient stateMonitor;
    /**
     * Keyed by descriptor address, so rediscovering the same headset reuses its HeadsetDevice.
     */
    private Map<String,HeadsetDevice> devicesById;
    
    public DeviceManager(ServiceLifecycle service_host) {
    	host = service_host;
		// Handler() binds to the looper of the constructing thread; all callback deliveries and
		// Bluetooth state updates are posted to it.
		handler = new Handler();

		// create JabraService
    	jabraService = new JabraService(host.getServiceContext());
		jabraService.addListener(jabraListener);
		jabraService.start();
		
		// create discovery cache
		store = new DeviceDiscoveryCache(host.getServiceContext());
    	
		// create callback set
		listeners = new HashSet<IhsCallback>();
		
		// discovered descriptor storage
		discoveredDescriptors = new HashSet<IHSDeviceDescriptor>();
		
		// try to load saved fallback device
		loadFallbackDevice();
	        
        stateMonitor = CloudClient.getInstance(host.getAppContext());
        stateMonitor.setListener(new CloudClient.Listener() {
			@Override
			public void onRegistrationResult(CloudClient.RegistrationResult result) {
				// Clears the key state when the registration check reports not found or a true
				// status; setApiKey can then accept a key again, since it only returns early while
				// initialized.
				if (result != null && (!result.found || result.status)) {
					initialized = false;
				}
			}
        });
		// Created before the Bluetooth receiver is registered below, since that receiver's work
		// iterates this map.
		devicesById = new HashMap<String,HeadsetDevice>();

        // create initial scanner
        scanner = new LeScanDiscoverer(store);
        
        // start bluetooth state monitoring
		host.getServiceContext().registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

	/**
	 * Only BaseDescriptor instances yield a device. An invalid one throws even before the key
	 * check, and without a valid key the result is null. A HeadsetDevice is created once per
	 * address and seeded with the adapter's current state; later calls only refresh its
	 * descriptor, and the manager's device listener is added on every call.
	 */
	@Override
	public IHSDevice getDevice(IHSDeviceDescriptor descriptor) {
		if(descriptor instanceof BaseDescriptor) {
			BaseDescriptor d = (BaseDescriptor) descriptor;
			if (!d.isValid()) throw new InvalidParameterException("The device descriptor is invalid: " + descriptor);
    		if(!initialized) return null;
	    	
	    	HeadsetDevice headsetDevice = devicesById.get(d.getAddress());
	    	if(headsetDevice == null) {
				headsetDevice = new HeadsetDevice(d, host.getServiceContext(), jabraService, sdkKey);
				devicesById.put(d.getAddress(), headsetDevice);
				headsetDevice.onBluetoothStateChanged(BluetoothAdapter.getDefaultAdapter().getState());
			}
			else headsetDevice.updateDescriptor(d);
	    	
			headsetDevice.addListener(deviceListener);
    		return headsetDevice;
		}
		return null;
	}
	
	/**
	 * Returns a new discoverer on each call rather than the internal scanner, so searches started
	 * through it run apart from connect; returns null without a valid key or for an unhandled
	 * mode.
	 */
	@Override
	public DeviceDiscovery getDiscovery(DeviceDiscovery.DiscoveryMode mode) {
		if(!initialized) return null;
    	switch(mode) {
    	case SENSORPACKONLY:
    		return new LeScanDiscoverer(store);
    	case SIMULATOR:
    		return new NsdDiscoverer(host.getAppContext());
    	case HEADSET: return new BondedDeviceDiscoverer(jabraService, store);
    	default: return null;
    	}
	}
	
	/**
	 * Only asset-backed mono 16-bit PCM WAV is supported; only the first path is used, and a null
	 * or empty array gives null.
	 */
	@Override
	public IHSAudio3DSound createSound(IHS.SoundSource source, IHS.SoundFormat type, String[] paths) {
		if(!initialized) return null;
    	switch(source) {
    	case ASSET:
    		switch(type) {
    		case WAVMONO16PCM:
    	    	if(paths == null || paths.length <= 0) return null;
    			WavAssetDataProvider provider = new WavAssetDataProvider(host.getServiceContext().getAssets(),paths[0]);
    			return new NativeAudio3DSound(provider);
    		default: return null;
    		}
    	default: return null;
    	}
	}
	
	/**
	 * Ignored once a key was accepted; a rejected key leaves sdkKey unchanged, so a later call can
	 * retry.
	 */
	@Override
	public void setApiKey(String apiKey) {
		if(initialized) return;
		if (checkKey(apiKey,host.getAppContext().getPackageName()))
			initialized = true;
		if (initialized)
			sdkKey = apiKey;
	}
	
	@Override
	public boolean isApiKeyValid() {
		return initialized;
	}

	@Override
	public void setLogLevel(int level) {
		// Nothing here logs by level; the timed shutdown's timeout is not the log level.
	}

	/**
	 * Stops any search first through initialize, then releases the Jabra service and the Bluetooth
	 * receiver, disconnects and closes every cached device, and finally shuts the host down.
	 */
	@Override
	public void disconnect() {
		initialize();
    	if(jabraService != null) {
    		jabraService.removeListener(jabraListener);
    		jabraService.stop();
    	}
    	jabraService = null;
		// The receiver is nulled after unregistering, so a second disconnect does not unregister
		// it again, which Android rejects with an exception.
		if(bluetoothStateReceiver != null) 
			host.getServiceContext().unregisterReceiver(bluetoothStateReceiver);
		bluetoothStateReceiver = null;
		
		// disconnect all devices
    	for(HeadsetDevice device : devicesById.values()) {
    		device.disconnect();
    		device.close();
    	}
    	devicesById.clear();
    	host.shutdown();
	}
	
	/**
	 * Decides in order: a parked activeDevice is reported and consumed, returning ALREADY_ACTIVE
	 * if it is connected and STARTED if not; more than one connected headset is an error; exactly
	 * one connected headset is reported as ALREADY_ACTIVE; otherwise a search starts. For example,
	 * with no parked device and two connected devices the result is
	 * ERROR_MULTIPLE_CONNECTIONS_EXIST and no search runs.
	 */
	@Override
	public IHS.ConnectResult connect() {
		// Set before any branch, so attachments arriving during the search are reported directly
		// instead of being parked.
		connecting = true;
		// determine if there's an active device
    	int deviceCount = 0;
    	HeadsetDevice connectedDevice = null;
    	for(HeadsetDevice d : devicesById.values()) {
    		if(d.isConnected()) {
    			connectedDevice = d;
    			deviceCount++;
    		}
    	}
    	
    	// act on existing active headsetDevice
    	if(activeDevice != null) {
    		final IHSDevice found = activeDevice;
    		// Listeners are notified later on the handler thread, after this method has returned
    		// its result.
    		handler.post(new Runnable() {
				@Override
				public void run() {
					Iterator<IhsCallback> i = listeners.iterator();
					while(i.hasNext()) {
						i.next().onDeviceFound(found);	
					}
				}
    		});
    		IHS.ConnectResult result = ((HeadsetDevice)activeDevice).isConnected() ? IHS.ConnectResult.ALREADY_ACTIVE : IHS.ConnectResult.STARTED;
    		activeDevice = null;
    		return result;
    	}
    	else if(deviceCount > 1) {
    		return IHS.ConnectResult.ERROR_MULTIPLE_CONNECTIONS_EXIST;
    	}
    	else if(deviceCount == 1) {
    		final HeadsetDevice connected = connectedDevice;
    		handler.post(new Runnable() {
				@Override
				public void run() {
					Iterator<IhsCallback> i = listeners.iterator();
					while(i.hasNext()) {
						i.next().onDeviceFound(connected);	
					}
				}
    		});
    		return IHS.ConnectResult.ALREADY_ACTIVE;
    	}
		startSearch();
		return IHS.ConnectResult.STARTED;
	}
	
	/**
	 * With no connected headset this behaves exactly like connect; with any connected headset,
	 * including several, it skips the parked-device and count checks and starts a fresh search.
	 */
	@Override
	public IHS.ConnectResult reconnect() {
		connecting = true;
		// determine if there's an active device
    	int deviceCount = 0;
    	for(HeadsetDevice d : devicesById.values()) {
    		if(d.isConnected()) {
    			deviceCount++;
    		}
    	}
    	
    	if(deviceCount == 0) {
    		return connect();
    	}
		startSearch();
		return IHS.ConnectResult.STARTED;
	}
	
	/**
	 * Ends the search mode: from now on, attachments are parked in activeDevice instead of being
	 * reported.
	 */
	@Override
	public void initialize() {
		connecting = false;
		scanner.stopDiscovery();
	}
	
	/**
	 * Restarts the shared LE scanner with an empty result set; each found or lost device goes
	 * through updateDevice.
	 */
	private void startSearch() {
    	// clear discovered device list
    	discoveredDescriptors.clear();

		// Cancelling the earlier wait keeps one pending timer per search.
		if(timer != null) timer.cancel();
		// With a fallback known, the list is withheld for 3000 ms; when the timer fires on its own
		// thread it clears timer and calls updateDevice with null to publish whatever was
		// collected.
		if(fallbackDevice != null) {
	        timer = new Timer();
	        timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer = null;
					updateDevice(null,false);
				}
	        }, 3000L);
		}
        
        // scan for device
        scanner.startDiscovery(new DeviceDiscovery.DiscoveryListener()
        {
			@Override
			public void onDeviceFound(DeviceDiscovery.DiscoveredDevice device) {
				updateDevice(device, true);
			}
			
			@Override
			public void onDeviceLost(DeviceDiscovery.DiscoveredDevice device) {
				updateDevice(device, false);
			}
			
			@Override
			public void onDeviceUpdated(DeviceDiscovery.DiscoveredDevice device) {}
			
			@Override
			public void onScanStarted() {

			}
			@Override
			public void onScanFinished(
					List<DeviceDiscovery.DiscoveredDevice> results,
					DeviceDiscovery.DiscoveryResult result) {}
        }, null, DeviceDiscovery.NO_DEVICE);
	}
	
	/**
	 * Synchronized because the scanner callbacks and the timer thread both call it. A null device
	 * publishes the collected list. A found device equal to the fallback stops the scan and timer
	 * and is reported alone, while losing the fallback falls through to the general branch. Any
	 * other change updates the set and publishes the list only when no fallback wait is pending.
	 * Example: with a fallback saved, device A found at 1 s stays silent, the timer at 3 s lists
	 * [A], and device B found at 4 s lists [A, B] immediately.
	 */
	private synchronized void updateDevice(final DeviceDiscovery.DiscoveredDevice device, boolean add) {
		// Built here and then posted, so listeners get a list that later changes to the descriptor
		// set do not alter.
		final List<IHSDevice> devices = new ArrayList<IHSDevice>();
		if(device == null) {
			for(IHSDeviceDescriptor descriptor : discoveredDescriptors) {
				devices.add(getDevice(descriptor));	
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					Iterator<IhsCallback> i = listeners.iterator();
					while(i.hasNext()) {
						i.next().onDevicesListed(devices);	
					}
				}
			});
			return;
		}
		else if(add && device.descriptor.equals(fallbackDevice)) {
	    	// stop scanning
	    	scanner.stopDiscovery();
	    	if(timer != null) timer.cancel();
	    	final IHSDevice found = getDevice(device.descriptor);
			handler.post(new Runnable() {
				@Override
				public void run() {
					Iterator<IhsCallback> i = listeners.iterator();
					while(i.hasNext()) {
						i.next().onDeviceFound(found);	
					}
				}
			});
			return;
		}
		else {
    		// HashSet membership relies on the descriptor's equals and hashCode, so a rediscovered
    		// descriptor is kept once.
    		if(add) discoveredDescriptors.add(device.descriptor);
    		else discoveredDescriptors.remove(device.descriptor);
    		
    		// A null timer means no wait is pending, either because there is no fallback or
    		// because the 3 s wait already fired.
    		if(fallbackDevice == null || timer == null) {
    			for(IHSDeviceDescriptor descriptor : discoveredDescriptors) {
    				devices.add(getDevice(descriptor));	
    			}
    			handler.post(new Runnable() {
    				@Override
    				public void run() {
    					Iterator<IhsCallback> i = listeners.iterator();
    					while(i.hasNext()) {
    						i.next().onDevicesListed(devices);	
    					}
    				}
    			});
    			return;
    		}
		}
	}
	
	/**
	 * Reads the fallback from the shared documents file first, accepting a read-only mount because
	 * it only reads. Any I/O, security or class failure is swallowed and leaves fallbackDevice
	 * null, so the preferences below are tried.
	 */
	private void loadFallbackDevice() {
		try {
			String state = Environment.getExternalStorageState();
			if(Environment.MEDIA_MOUNTED.equals(state)
					|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
				dir = new File(dir,SDK_DIR_NAME);
				File file = new File(dir, FALLBACK_FILE_NAME);
				Object temp;
				// Shared storage: other apps can write this file, so only the descriptor classes
				// that saveFallbackDevice writes are read from it.
				try (FileInputStream fileIn = new FileInputStream(file);
						ObjectInputStream in = new ObjectInputStream(fileIn) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!FALLBACK_CLASSES.contains(desc.getName())) throw new InvalidClassException(desc.getName());
						return super.resolveClass(desc);
					}
				}) {
					temp = in.readObject();
				}
				// Only the two subclasses written by saveFallbackDevice are kept; any other object
				// read leaves no fallback.
				if(temp instanceof LabeledDescriptor) fallbackDevice = (LabeledDescriptor)temp;
				else if(temp instanceof LeScanDescriptor) fallbackDevice = (LeScanDescriptor)temp;
				else fallbackDevice = null;
			}
		} catch (FileNotFoundException e1) {
		} catch (IOException e) {
		} catch (SecurityException e) {
		} catch (ClassNotFoundException e) {
		}
		
		// Rebuilds the descriptor from the preference strings; a missing type means no fallback,
		// and an unrecognised type also leaves it null.
		if(fallbackDevice == null) {
			// try preferences
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.getAppContext());
			String id = prefs.getString(KEY_PREFERRED_DEVICE_ID, null);
			String name = prefs.getString(KEY_PREFERRED_DEVICE_NAME, "");
			String type = prefs.getString(KEY_PREFERRED_DEVICE_TYPE, null);
			if(type != null) {
				if(type.equals(LabeledDescriptor.class.getSimpleName())) {
					String remoteAddress = prefs.getString(KEY_PREFERRED_DEVICE_BTADDRESS, null);
					String label = prefs.getString(KEY_PREFERRED_DEVICE_BTNAME, null);
					fallbackDevice = new LabeledDescriptor(id,name,remoteAddress,label);
				}
				else if(type.equals(LeScanDescriptor.class.getSimpleName())) fallbackDevice = new LeScanDescriptor(id,name);
				else if(type.equals(NsdDescriptor.class.getSimpleName())) fallbackDevice = new NsdDescriptor(id,name);
				else fallbackDevice = null;
			}
		}
	}
	
	/**
	 * Only LE scan and labeled descriptors become the fallback; anything else returns without
	 * touching fallbackDevice or storage. Preferences are written first with a synchronous commit,
	 * then the serialized descriptor overwrites the file when storage is writable.
	 */
	private synchronized void saveFallbackDevice(IHSDeviceDescriptor device) {
		if(device instanceof LeScanDescriptor
				|| device instanceof LabeledDescriptor) {
			this.fallbackDevice = device;
		}
		else return;
		
		// save to preferences
		String remoteAddress = null;
		String label = null;
		BaseDescriptor desc = (BaseDescriptor)fallbackDevice;
		String id = desc.address;
		String name = desc.name;
		if(desc instanceof LabeledDescriptor) {
			remoteAddress = ((LabeledDescriptor)desc).remoteAddress;
			label = ((LabeledDescriptor)desc).label;
		}
		String type = desc.getClass().getSimpleName();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.getAppContext());
		// For an LE scan descriptor the address and label are null, and putString with null
		// removes those keys, so stale labeled values do not linger.
		prefs.edit()
			.putString(KEY_PREFERRED_DEVICE_TYPE, type)
			.putString(KEY_PREFERRED_DEVICE_ID, id)
			.putString(KEY_PREFERRED_DEVICE_NAME, name)
			.putString(KEY_PREFERRED_DEVICE_BTADDRESS, remoteAddress)
			.putString(KEY_PREFERRED_DEVICE_BTNAME, label)
			.commit();
		
		// save to file
		try {
			String state = Environment.getExternalStorageState();
			// Only a writable mount is used here, unlike loading.
			if(Environment.MEDIA_MOUNTED.equals(state)) {
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
				dir = new File(dir,SDK_DIR_NAME);
				// A .nomedia file makes media scanners skip this directory; it is written only if
				// it is absent.
				File file = new File(dir,".nomedia");
				File devfile = new File(dir, FALLBACK_FILE_NAME);
				dir.mkdirs();
				if(!file.exists()) {
					try (FileOutputStream out = new FileOutputStream(file)) {
						out.write(42);
					}
				}
				try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(devfile))) {
					out.writeObject(fallbackDevice);
				}
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (SecurityException e) {
		}
	}

	/**
	 * The key and the package name must both be non-null. The returned result comes from
	 * NativeWrapper.b on the Base64-decoded key, and the registration check is also requested with
	 * the same key and package name.
	 */
	private boolean checkKey(String apiKey, String packageName) {
		if( apiKey != null && packageName != null )
		{
	    	boolean result = NativeWrapper.b(Base64.decode(apiKey, Base64.DEFAULT),packageName);
	    	stateMonitor.checkRegistration(apiKey, packageName);
	    	return result;
		}
		return false;
	}
	
	public long getTimeout() {
		return timeout;
	}
	
	/**
	 * Posts to the handler rather than acting directly, so device state changes run on the same
	 * thread as the other callbacks; a missing state extra counts as STATE_OFF.
	 */
	private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent data) {
			if(data != null && BluetoothAdapter.ACTION_STATE_CHANGED.equals(data.getAction())) {
				final int state = data.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
	    		handler.post(new Runnable() {
	    			@Override
	    			public void run() {
	    				onBluetoothStateChanged(state);
	    			}
	    		});
			}
		}
	};
	
	/**
	 * Forwards the adapter state to every cached HeadsetDevice.
	 */
	private synchronized void onBluetoothStateChanged(int state) {
		Iterator<HeadsetDevice> i = devicesById.values().iterator();
		while(i.hasNext()) {
			i.next().onBluetoothStateChanged(state);
		}
	}
    
	/**
	 * Turns Jabra attachment events into devices backed by a LabeledDescriptor and forwards
	 * service results to the callbacks.
	 */
	private final JabraService.JabraListener jabraListener = new JabraService.JabraListener() {
		
		@Override
		public void onDeviceAttachmentChanged(String deviceAddress, String deviceInfoJSON, boolean isAttaching) {
			if(deviceAddress != null && deviceInfoJSON != null && isAttaching) {
				try {
					JSONObject deviceInfo = new JSONObject(deviceInfoJSON);
					// The info JSON carries the name under N and a 12-character identifier under
					// A; missing fields default to empty, and an A of any other length is ignored.
					String name = deviceInfo.optString("N", "");
					String udid = deviceInfo.optString("A", "");
					if (udid.length() == 12) {
						String address = "";
						// Inserts a colon before every pair after the first: A1B2C3D4E5F6 becomes
						// A1:B2:C3:D4:E5:F6.
						for (int i = 0; i < 12; i += 2) {
							if (i > 0)
								address += ":";
							address += udid.substring(i, i + 2);
						}
						// Both the rebuilt address and the reported device address must be valid
						// Bluetooth addresses; checkBluetoothAddress requires uppercase hex, so a
						// lowercase identifier is dropped.
						if(BluetoothAdapter.checkBluetoothAddress(address) && BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
							BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
							
							// cache the descriptor
							LabeledDescriptor d = new LabeledDescriptor(address, name, deviceAddress, device.getName());
							// Added to the same store that the LE scan and bonded-device
							// discoverers here receive.
							store.add(d);
							final IHSDevice h = getDevice(d);
							// During a search the scan stops and this headset is reported;
							// otherwise it is parked for the next connect.
							if(connecting) {
								scanner.stopDiscovery();
					    		handler.post(new Runnable() {
									@Override
									public void run() {
										Iterator<IhsCallback> i = listeners.iterator();
										while(i.hasNext()) {
											i.next().onDeviceFound(h);
										}
									}
					    		});
							}
							else activeDevice = h;
						}
					}
				} catch (JSONException e) {
				}
			}
			else if(!isAttaching && activeDevice != null) {
    			// A detach clears the parked device only when its labeled remote address matches
    			// the detached one.
    			IHSDeviceDescriptor base = ((HeadsetDevice)activeDevice).getDescriptor();
    			if(base instanceof LabeledDescriptor 
    					&& deviceAddress.equals(((LabeledDescriptor)base).remoteAddress)) {
    				activeDevice = null;
    			}
			}
		}

		// Delivered straight to the callbacks on the calling thread, not posted to the handler.
		@Override
		public void onServiceResult(boolean result, String status) {
			Iterator<IhsCallback> i = listeners.iterator();
			while(i.hasNext())	i.next().onOperationResult(result, status);
		}
	};
	
    @Override
	public void addCallback(IhsCallback listener) {
		listeners.add(listener);
	}

    @Override
	public void removeCallback(IhsCallback listener) {
		listeners.remove(listener);
	}

    /**
     * Only marks the host as stopping; unlike disconnect, it releases nothing here.
     */
    @Override
	public void shutdown() {
    	this.host.setStopping();
	}
	
	/**
	 * Disconnects and resets listeners on every cached device except the one given; those devices
	 * stay in devicesById, so getDevice returns the same objects later.
	 */
	@Override
	public void setActiveDevice(IHSDevice device) {
    	Iterator<HeadsetDevice> i = devicesById.values().iterator();
    	while(i.hasNext()) {
    		HeadsetDevice d = i.next();
    		if(!d.equals(device)) {
    			d.resetListeners();
    			d.disconnect();
    		}
    	}
	}
	
	/**
	 * When any device managed here reaches the connected state, its descriptor becomes the saved
	 * fallback and the search stops.
	 */
	private final IHSDevice.IHSDeviceListener deviceListener = new IHSDevice.IHSDeviceListener() {
		@Override
		public void connectedStateChanged(IHSDevice device,IHSDevice.IHSDeviceConnectionState connectionState) {
			super.connectedStateChanged(device, connectionState);
			if(connectionState == IHSDevice.IHSDeviceConnectionState.IHSDeviceConnectionStateConnected) {
				final IHSDeviceDescriptor descriptor = ((HeadsetDevice)device).getDescriptor();
				saveFallbackDevice(descriptor);
				scanner.stopDiscovery();
			}
		}
	};
}
