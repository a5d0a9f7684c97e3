package com.gn.intelligentheadset.gninternal.impl.discovery;

import com.gn.intelligentheadset.IHSDeviceDescriptor;

import java.io.Serializable;

/**
 * BaseDescriptor provides the base functionality for a device
 * descriptor. Valid descriptors have a name and an address.
 * 
 */
public abstract class BaseDescriptor 
implements IHSDeviceDescriptor, Serializable {
	/**
	 * Not named serialVersionUID, so serialization does not use it as the class version.
	 */
	private static final long serialVersionId = -659106270351147677L;

	
	/** Name of the device (can be null). */
	final public String name;
	/** Address of the device in the discovery span. */
	final public String address;

	/**
	 * Constructor
	 * @param address the address of the device within the discovery span
	 * @param name the name of the device or null
	 */
	public BaseDescriptor(String address, String name) {
		this.name = name;
		this.address = address;
	}

	/**
	 * Returns true if this descriptor has a name and address other than null or an empty string.
	 */
	public boolean isValid() {
		// Both fields must be non-null and non-empty; a null name alone makes the descriptor
		// invalid.
		return (name != null && address != null && !name.isEmpty() && !address.isEmpty());
	}
	
	/**
	 * Returns the name of the device.
	 */
	@Override
	public String getName() {
		return this.name;
	}
	
	/**
	 * Returns the address component.
	 */
	public String getAddress() {
		return this.address;
	}

	/**
	 * Descriptors are equal by address alone, across subclasses; a null address never matches
	 * anything but the same instance.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		else if (super.equals(o))
			return true;
		else if (o instanceof BaseDescriptor)
			return (((this.address != null) && 
					(this.address.equals(((BaseDescriptor)o).address)))); 
		else
			return false;
	}
	
	/**
	 * Throws NullPointerException for a null address, so such descriptors cannot go into hashed
	 * collections.
	 */
	@Override
	public int hashCode() {
		// use the address
		return this.address.hashCode();
	}
	
	@Override
	public String toString() {
		// Null fields print as "null", e.g. "null [AA:BB]".
		return this.name + " [" + this.address + "]";
	}
}
