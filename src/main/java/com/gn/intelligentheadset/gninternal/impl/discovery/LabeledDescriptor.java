/*
 * Adds a remote address and a label to the scan descriptor, and the label prefixes both the name
 * and the text form. Equality first tries the inherited address match and then compares remote
 * addresses, while the hash still uses the address.
 */
package com.gn.intelligentheadset.gninternal.impl.discovery;

import java.io.Serializable;

public class LabeledDescriptor 
extends LeScanDescriptor
implements Serializable {
	private static final long serialVersionUID2 = 1076697109411083506L;
	final public String remoteAddress;
	final public String label;
	
	public LabeledDescriptor(String address, String name, String remoteAddress, String label) {
		super(address, name);
		this.remoteAddress = remoteAddress;
		this.label = label;
	}

	
	@Override
	public String getName() {
		// A null label still prints here, as "null / " before the name.
		return this.label + " / " + super.getName();
	}

	
	public String getLabel() {
		return this.label;
	}	
	
	public String getRemoteAddress() {
		return this.remoteAddress;
	}	

	@Override
	public boolean equals(Object o) {
		// A lookup with a null address and remote address X matches any stored entry whose remote
		// address is X.
		if (o == null)
			return false;
		else if (super.equals(o))
			return true;
		else if (o instanceof LabeledDescriptor)
			return (((this.remoteAddress != null) && 
					(this.remoteAddress.equals(((LabeledDescriptor)o).getRemoteAddress())))); 
		else
			return false;
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
	@Override
	public String toString() {
		String s = super.toString();

		if (label != null && !label.isEmpty()) {
			// prepend the label
			s = this.label + " [" + this.remoteAddress + "] / " + s;
		}

		return s;
	}
}
