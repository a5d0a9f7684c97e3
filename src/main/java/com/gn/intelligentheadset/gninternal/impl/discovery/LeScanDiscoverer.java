package com.gn.intelligentheadset.gninternal.impl.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.gn.intelligentheadset.IHSDevice;
import com.gn.intelligentheadset.IHSDeviceDescriptor;
import com.gn.intelligentheadset.gninternal.DeviceDiscovery;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class LeScanDiscoverer 
implements DeviceDiscovery {
	
	private static final class LeScanLogConfig {
		final static String tag = LeScanDiscoverer.class.getSimpleName();
		//Extra logging calls
		final static boolean verboseLogging = false; 
		final static boolean traceLogging = false; 
		final static boolean debugLogging = false; 
		final static boolean dumpLogging = false; 
		final static boolean timingLogging = false; 
		/**
		 * Scan settings; retryLimit is not read within this class.
		 */
		final private static int retryLimit = 3;
	}

	private DiscoveryListener listener = null;
	private BluetoothAdapter bluetoothAdapter;
	private boolean scanning = false;
	private List<DiscoveredDevice> results;
	private Handler handler;
	private Runnable stopScanTask;
	private BluetoothAdapter.LeScanCallback leScanCallback = null;
	/**
	 * -1 means no timeout is set; isAvailable reports false in that state.
	 */
	private long scanTimeoutMs = -1;
	// a simple periodic purge of discovered devices that are
	// not heard from for a period of 3 seconds
	private final static String LAST_DISCOVERY_TIME_KEY = "lastdiscoverytime";
	/**
	 * Devices unheard for more than this many milliseconds are dropped by the purge timer.
	 */
	private final static int STALE_THRESHOLD_MS = 3000;
	private Timer purgeTimer = null;
	private DeviceDiscoveryCache descriptorCache;

	public LeScanDiscoverer(DeviceDiscoveryCache descriptorCache) {
		this.descriptorCache = descriptorCache;
		// setup all the stuff we need...
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		results = new ArrayList<DiscoveredDevice>();
		handler = new Handler(Looper.getMainLooper());
		stopScanTask = new Runnable() {
			@Override
			public void run() {
				stopDiscovery();
			}
		};

		leScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) { 
				// only accept devices whose scan record carries the expected 16-byte identifier at offset 5
				if (device != null && ByteBuffer.wrap(new byte[] {-34, -90, -66, 21, 2, 28, 105, -111, -78, 65, 123, 19,
						-33, 81, -94, 124}).equals(ByteBuffer.wrap(scanRecord, 5, 16))) {
			    	onDeviceFound(device, rssi);
				}
			}
		};
	}
	
	@Override
	public DiscoveryResult startDiscovery(final DiscoveryListener listener,
			List<IHSDevice> connectedDevices, int timeout) {
		DiscoveryResult result;
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			result = DiscoveryResult.INFRASTRUCTURE_NOT_READY;
		} else {
			if(!scanning) {
				// Classic discovery is cancelled first so the LE scan does not run alongside it.
				bluetoothAdapter.cancelDiscovery();
				results.clear();
				this.listener = listener;
				scanning = bluetoothAdapter.startLeScan(leScanCallback);
				
				if(scanning) {
					// remove any prior scheduled stops
					handler.removeCallbacksAndMessages(null);
					// if a scanTimeoutMs value of -1 is passed, the scan will continue
					// for an indefinite time
					if(timeout == -1) {
						scanTimeoutMs = timeout;
					}
					// schedule a task to stop the scan
					else if(timeout>0) {
						// timeout is in seconds, e.g. 10 becomes 10000 ms; 0 or values below -1
						// leave the previous scanTimeoutMs and schedule no stop.
						scanTimeoutMs = timeout*1000;
						handler.postDelayed(stopScanTask, scanTimeoutMs);
					}
				}
                // send the start notification
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scanning && LeScanDiscoverer.this.listener != null) {
                            LeScanDiscoverer.this.listener.onScanStarted();
                        }
                    }
                });
				// Only a started scan purges; a failed one leaves no timer, since no stop follows.
				if (scanning) startPurgeTimer();
				
				result = (scanning) ? (DiscoveryResult.SUCCESS) 
						: (DiscoveryResult.INFRASTRUCTURE_NOT_READY);
			} else {
				result = DiscoveryResult.ALREADY_RUNNING;
			}
		}
		
		return result;
	}
	
	@Override
	public boolean isAvailable() {
		if(scanTimeoutMs == -1) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public void stopDiscovery() {
		// stop the periodic purge of discovered devices
		stopPurgeTimer();
		// remove any scheduled stops
		handler.removeCallbacksAndMessages(null);
		// if still scanning, stop and notify the listener if present
		if (scanning) {
			scanning = false;
			bluetoothAdapter.stopLeScan(leScanCallback);
			
			// keep the listener for the posted notification, the field is cleared below
			final DiscoveryListener finishedListener = listener;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(finishedListener != null)
						finishedListener.onScanFinished(results, DiscoveryResult.CANCELED);
				}
			});
		}
		// clear reference to the discovery listener
		this.listener = null;
	}

	@Override
	public List<DiscoveredDevice> getDevices() {
		return results;
	}
	
	@Override
	public DiscoveryMode getMode() {
		return DiscoveryMode.SENSORPACKONLY;
	}

	@Override
	public boolean isScanning() {
		return scanning;
	}

	/**
	 * Synchronized with the purge so the results list is not changed by both threads at once.
	 */
	private synchronized void onDeviceFound(final BluetoothDevice device, final int rssi) {
		IHSDeviceDescriptor descriptor = new LeScanDescriptor(
				device.getAddress().toUpperCase(Locale.US), device.getName()); 
		// if the cache knows about this device already, then use the cached descriptor 
		if (this.descriptorCache.contains(descriptor)) { 
			// A known device is reported with its cached descriptor, which may be a labeled one.
			descriptor = this.descriptorCache.find(descriptor);
		} 
		
		final DiscoveredDevice discovered = new DiscoveredDevice(descriptor, rssi);
		discovered.extras.put(LAST_DISCOVERY_TIME_KEY, new Date().getTime());
		// DiscoveredDevice equality decides whether this is an update or a new find.
		if(results.contains(discovered)) {
			results.set(results.indexOf(discovered), discovered);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(listener != null)
						listener.onDeviceUpdated(discovered);
				}
			});
		} else {
			results.add(discovered);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(listener != null)
						listener.onDeviceFound(discovered);
				}
			});
		}
	}	
	
	private synchronized void purgeStaleResults() {
	    final long currentTime = new Date().getTime(); 
	    
		// get a list of current stale results
		final Set<DiscoveredDevice> stale = new HashSet<DiscoveredDevice>();
		for (DiscoveredDevice device : results) {
			// Every entry needs the timestamp set in onDeviceFound, or the unboxing throws.
			if ((currentTime - (Long)device.extras.get(LAST_DISCOVERY_TIME_KEY)) > STALE_THRESHOLD_MS)
				stale.add(device);
		}
		
		// now remove the stale results and notify the listener
		for (final DiscoveredDevice device : stale) {
			// Removal is done in a second pass so the list is not changed while it is iterated.
			results.remove(device); 
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(listener != null) {
						listener.onDeviceLost(device);
					}
				}
			});
		}
	}
	
	// our purge timer task
	private void startPurgeTimer() {
		stopPurgeTimer();
		
		purgeTimer = new Timer();
		// Runs once a second after a one second delay, on the timer's own thread.
		purgeTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					purgeStaleResults();
			}}, 1000, 1000);
	}
	
	// stops our purge timer task
	private void stopPurgeTimer() {
		if (purgeTimer != null) {
		    purgeTimer.cancel();
		    purgeTimer = null;
		}
	}
}
