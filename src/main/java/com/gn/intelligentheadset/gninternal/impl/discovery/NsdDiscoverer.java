package com.gn.intelligentheadset.gninternal.impl.discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.gn.intelligentheadset.IHSDevice;
import com.gn.intelligentheadset.gninternal.DeviceDiscovery;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * NsdDiscoverer looks for simulated devices advertised over Android NSD.
 *
 */
public class NsdDiscoverer 
implements DeviceDiscovery {
	/**
	 * Discovers devices advertised over NSD under a fixed service type and reports them through
	 * the listener.
	 */
	private final String tag = getClass().getSimpleName();

	private final String serviceType = "_ihssimulator._tcp.";
	protected NsdManager nsdManager = null; 
	protected NsdManager.DiscoveryListener discoveryListener = null; 
	
	private List<DiscoveredDevice> results = null;
	private DiscoveryListener listener = null;
	
	/**
	 * Constructor
	 * @param context the context with which to get a NsdManager instance
	 */
	public NsdDiscoverer(Context context) {
		this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
		
		this.discoveryListener = new NsdManager.DiscoveryListener() {

			@Override
			public void onDiscoveryStarted(String serviceType) {
				// discovery has begun, so notify the listener
				if (NsdDiscoverer.this.listener != null)
					NsdDiscoverer.this.listener.onScanStarted();
			}

			@Override
			public void onServiceFound(NsdServiceInfo serviceInfo) {
				// Other service types found during discovery are ignored.
				if (serviceInfo.getServiceType().equals(serviceType)) {
					// this is our simulator service, so resolve it to get the
					// address, port and host (IP) details
					NsdDiscoverer.this.nsdManager.resolveService(serviceInfo, 
						newResolveListener());
				}
			}

			@Override
			public void onServiceLost(NsdServiceInfo serviceInfo) {
				// a service has gone missing, so delist it
				for (DiscoveredDevice i : NsdDiscoverer.this.results) {
					// Matching is by the name after the port, unescaped as toResult stores it, and
					// only the first matching entry is removed; the break also avoids continuing
					// iteration after removal.
					if (i.descriptor.getName().endsWith(":" + serviceInfo.getServiceName().replaceAll("\\\\032", " "))) {
						NsdDiscoverer.this.results.remove(i); // remove it 
						
						// notify it is lost to the listener
						if (NsdDiscoverer.this.listener != null)
							NsdDiscoverer.this.listener.onDeviceLost(i);
						
						break;
					}
				}
			}

			@Override
			public void onDiscoveryStopped(String serviceType) {
				// discovery has ended, so signal completion to a listener
				if (NsdDiscoverer.this.listener != null)
					NsdDiscoverer.this.listener.onScanFinished(NsdDiscoverer.this.results, DiscoveryResult.CANCELED);
			}

			@Override
			public void onStartDiscoveryFailed(String serviceType, int errorCode) {
				// the discovery just failed to start, so delegate the response
				if (NsdDiscoverer.this.listener != null)
					NsdDiscoverer.this.listener.onScanFinished(NsdDiscoverer.this.results, 
							DiscoveryResult.INFRASTRUCTURE_NOT_READY);
			}

			@Override
			public void onStopDiscoveryFailed(String serviceType, int errorCode) {
				if (NsdDiscoverer.this.listener != null)
					NsdDiscoverer.this.listener.onScanFinished(NsdDiscoverer.this.results,
							DiscoveryResult.UNKNOWN_FAILURE);
			}
		}; 
	}

	/** A listener for one resolve: NsdManager refuses a listener that is still in use. */
	protected NsdManager.ResolveListener newResolveListener() {
		return new NsdManager.ResolveListener() {

			@Override
			public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
			}

			@Override
			public void onServiceResolved(NsdServiceInfo serviceInfo) {
				DiscoveredDevice d = toResult(serviceInfo);
				NsdDiscoverer.this.results.add(d);
				
				// notify this one is found
				if (NsdDiscoverer.this.listener != null)
					NsdDiscoverer.this.listener.onDeviceFound(d);
			}
		};
	}

	@Override
	public DiscoveryResult startDiscovery(DiscoveryListener listener,
			List<IHSDevice> exclude, int timeout) {
		this.listener = listener;
		
		// A fresh list per start, so results of an earlier run are not reused.
		this.results = new ArrayList<DiscoveredDevice>();
		try {
			this.nsdManager.discoverServices(this.serviceType, NsdManager.PROTOCOL_DNS_SD, this.discoveryListener);
		} catch (Exception e) {
			Log.e(tag, e.toString());
			return DiscoveryResult.INFRASTRUCTURE_NOT_READY;
		}
		
		return DiscoveryResult.SUCCESS;
	}

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public void stopDiscovery() {
		// The listener field and the results are kept, so the stop callback, which may come
		// later, still reports the devices found to it.
		this.nsdManager.stopServiceDiscovery(this.discoveryListener);
	}

	@Override
	public List<DiscoveredDevice> getDevices() {
		return this.results;
	}

	@Override
	public DiscoveryMode getMode() {
		return DiscoveryMode.SENSORPACKONLY;
	}

	@Override
	public boolean isScanning() {
		return false;
	}
	
	protected DiscoveredDevice toResult(NsdServiceInfo serviceInfo) {
		// create the descriptor and configure it
        String name = serviceInfo.getServiceName().replaceAll("\\\\032", " ");
		// The port in four hex digits joined to the name, e.g. port 8080 and name "Sim A" give
		// "1F90:Sim A"; this value is passed as the descriptor's name.
		String label = String.format(Locale.US, "%04X:%s", serviceInfo.getPort(), name);
        String address = String.format(Locale.US, "%s:%d", serviceInfo.getHost().getHostAddress(), 
        		serviceInfo.getPort());
		NsdDescriptor d =  new NsdDescriptor(address, label);

		// create the result with an rssi of 1
		return new DiscoveredDevice(d, 1);
	}

}
