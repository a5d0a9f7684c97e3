/*
 * Adds no state to the base descriptor, so equality and hashing use the address.
 */
package com.gn.intelligentheadset.gninternal.impl.discovery;

public class LeScanDescriptor 
extends BaseDescriptor {
	private static final long serialVersionId = -3860055155482950796L;
	
	public LeScanDescriptor(String address, String name) {
		super(address, name);
	}
}
