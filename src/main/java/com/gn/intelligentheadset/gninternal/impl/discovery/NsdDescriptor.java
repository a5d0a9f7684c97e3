package com.gn.intelligentheadset.gninternal.impl.discovery;

/**
 * NsdDescriptor describes a device that is discovered with Android NSD,
 * such as a device simulator.
 * 
 */
public class NsdDescriptor 
extends BaseDescriptor {
	/**
	 * Descriptor for a device advertised through Android NSD.
	 */
	private static final long serialVersionId = -8207127318536088473L;

	public NsdDescriptor(String address, String name) {
		super(address, name);
	}

}
