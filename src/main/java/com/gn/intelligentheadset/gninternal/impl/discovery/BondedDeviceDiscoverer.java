package com.gn.intelligentheadset.gninternal.impl.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;

import com.gn.intelligentheadset.IHSDevice;
import com.gn.intelligentheadset.IHSDeviceDescriptor;
import com.gn.intelligentheadset.gninternal.DeviceDiscovery;
import com.gn.intelligentheadset.gninternal.impl.AppInfo;
import com.gn.intelligentheadset.gninternal.impl.HeadsetDevice;
import com.cylarex.jabraservice.JabraService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Provides a discovery mechanism that scans the host's bonded Bluetooth devices.
 * 
 */
public class BondedDeviceDiscoverer
implements DeviceDiscovery {
	
	/**
	 * Background task over the bonded devices; progress publishes found devices and completion
	 * stores the list and saves the cache.
	 */
	private class BondedScanTask extends AsyncTask<Set<BluetoothDevice>, DiscoveredDevice, List<DiscoveredDevice>> {

		 @Override
		 protected List<DiscoveredDevice> doInBackground(Set<BluetoothDevice>... args) {
			 List<DiscoveredDevice> result = new ArrayList<DiscoveredDevice>(); 
			 
			 Set<BluetoothDevice> d = args[0];
			 for (BluetoothDevice i : d) {
				 String hwid = i.getAddress();
				 String name = i.getName();
				 if (name == null || !name.startsWith(HEADSET_NAME)) continue;

				 IHSDeviceDescriptor descriptor = cache.find(new LabeledDescriptor(null, name, hwid, null));
				 if (descriptor == null) descriptor = new LeScanDescriptor(hwid, name);
				 DiscoveredDevice found = new DiscoveredDevice(descriptor, 0);
				 publishProgress(found);
				 result.add(found);
			 }			 
			 
			 return result;
		 }

		@Override
		protected void onProgressUpdate(DiscoveredDevice... args) {
			publishDevice(args);
		}

		/**
		 * Only the first device of the batch is reported and added to the cache.
		 */
		protected void publishDevice(DiscoveredDevice... ihsDevice) {
			if (listener != null)
				listener.onDeviceFound(ihsDevice[0]);

			cache.add(ihsDevice[0].descriptor); 
		}

		@Override
		protected void onPostExecute(List<DiscoveredDevice> results) {
			deliverResults(results);
		}

		/**
		 * Results are stored and the cache saved even when no listener is set; completed is set
		 * only when a listener was told.
		 */
		protected void deliverResults(List<DiscoveredDevice> results) {
			BondedDeviceDiscoverer.this.results = results;
			BondedDeviceDiscoverer.this.running = false;

			if (listener !=null) {
				BondedDeviceDiscoverer.this.completed = true;
				listener.onScanFinished(BondedDeviceDiscoverer.this.results, DiscoveryResult.SUCCESS);
			}
			
			BondedDeviceDiscoverer.this.cache.save();
		}
	 }
	
	private DeviceDiscoveryCache cache = null;
	private static final String HEADSET_NAME = AppInfo.NAME_PREFIX;
	private JabraService service;
	private List<DiscoveredDevice> results = null;
	private BondedScanTask discoveryTask = null; 

	private DiscoveryListener listener = null;
	private boolean completed = false;
	private boolean running = false;
	
	/**
	 * Device discoverer that searches the bonded Bluetooth devices
	 * and keeps discovered descriptors in the given cache.
	 */
	public BondedDeviceDiscoverer(JabraService service, DeviceDiscoveryCache cache) {
		this.service = service;
		this.cache = cache;
	}

	@Override
	public DiscoveryResult startDiscovery(final DiscoveryListener listener,	List<IHSDevice> exclude, int timeout) {

		this.listener = listener;
		
		// cancel any previous scan task
		if (discoveryTask != null) {
			// Any running task is cancelled before a new one replaces it.
			discoveryTask.cancel(true);
		}

		// create a new scan task and run it
		discoveryTask = new BondedScanTask();

		// reset the indicators, just in case
		completed = false;
		running = true;
		
		// indicate our scan has started
		if (this.listener != null)
			this.listener.onScanStarted();
		
		// Throws NullPointerException when the device has no Bluetooth adapter.
		Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		
		// before running the scanner, first "subtract" from the set any devices that are already connected
		if (exclude != null) {
			for (IHSDevice device : exclude) {
				// Every excluded device must be a HeadsetDevice, or the cast throws.
				HeadsetDevice h = (HeadsetDevice)device;
				if (h.getDescriptor() instanceof LabeledDescriptor) {
					String raddr = ((LabeledDescriptor)h.getDescriptor()).remoteAddress;
					
					// get and remove the corresponding remote physical BT device from the previous set of bonded devices
					devices.remove(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(raddr)); 
				}
			}
		}
		
		discoveryTask.execute(devices);

		return DiscoveryResult.SUCCESS;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public void stopDiscovery() {
		if (discoveryTask != null) {
			discoveryTask.cancel(true);	// use interrupt here rather than waiting
		}

		results = null;
		running = false;
		if (listener != null && !completed) 
			listener.onScanFinished(null, DiscoveryResult.CANCELED);
		// After this, a late cancel or completion does not notify again until the next start.
		completed = true; // no further cancel notification for this scan
	}

	@Override
	public List<DiscoveredDevice> getDevices() {
		return this.results;
	}

	@Override
	public DiscoveryMode getMode() {
		return DiscoveryMode.HEADSET;
	}

	@Override
	public boolean isScanning() {
		return this.running;
	}
}
