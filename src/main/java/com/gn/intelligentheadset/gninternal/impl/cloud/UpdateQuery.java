/*
 * Holds the optional hardware id, headset id and debug flag that UpdateCheckTask turns into query
 * parameters.
 */
package com.gn.intelligentheadset.gninternal.impl.cloud;

public class UpdateQuery {

	String hardwareId;
	String headsetId;
	boolean debugMode;

	public UpdateQuery(String hardwareId, String headsetId, boolean debugMode) {
		this.hardwareId = hardwareId;
		this.headsetId = headsetId;
		this.debugMode = debugMode;
	}
}
