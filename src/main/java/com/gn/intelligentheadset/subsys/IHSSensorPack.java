package com.gn.intelligentheadset.subsys;

import android.location.Location;

import com.gn.intelligentheadset.gninternal.impl.util.ByteUtils;

public interface IHSSensorPack {

    public void addListener(IHSSensorsListener listener);
    
    public void removeListener(IHSSensorsListener listener);
         
    public double getLatitude();
    
    public double getLongitude();
    
    public Location getLocation();
    
    public float getGPSSignalIndicator();
       
    public float getGPSSpeed();
    
    public float getHorizontalAccuracy();
    
    public float getFusedHeading();
    
    public float getCompassHeading();
    
    public float getYaw();
    
    public float getRoll();
    
    public float getPitch();

    /**
    * Convenience class for three axis readings
    */
    public static class IHSAHRS3AxisStruct {
	
	/**
	 * Left as NaN by the no-argument constructor, which marks a reading with no data.
	 */
	public final double x;
	public final double y;
	public final double z;
	
	public IHSAHRS3AxisStruct() {
	    this.x = Double.NaN;
	    this.y = Double.NaN;
	    this.z = Double.NaN;
	}
	
	// Reads three 2-byte values and scales each by 16383.5
	public IHSAHRS3AxisStruct(byte[] bytes) {
	    this.x = ByteUtils.readSignedInt(bytes, 0, 2) / 16383.5;
	    this.y = ByteUtils.readSignedInt(bytes, 2, 2) / 16383.5;
	    this.z = ByteUtils.readSignedInt(bytes, 4, 2) / 16383.5;
	}
    }

    /**
     * The accelerometer 3-axis data
     *
     * @return The accelerometer data on three axes
     */
    public IHSAHRS3AxisStruct getAccelerometerData();

    public  boolean detectsMagneticDisturbance();
    
    public int getMagneticFieldStrength();
    
    public boolean isGyroUncalibrated();
    
    /** 
     * Interface class for Methods to be used to see if interesting parameters change
     */
    public static abstract class IHSSensorsListener {
	/** A method to be used when the fusedHeading has changed */
	public void fusedHeadingChanged(IHSSensorPack accessory, float fusedHeading) { }
	/** A method to be used when the Compass Heading has changed */
	public void compassHeadingChanged(IHSSensorPack accessory, float compassHeading) { }
	/** A method to be used when the Yaw has changed */
	public void yawChanged(IHSSensorPack accessory, float newYaw) { }
	/** A method to be used when the Pitch has changed */
	public void pitchChanged(IHSSensorPack accessory, float newPitch) { }
	/** A method to be used when the Roll has changed */
	public void rollChanged(IHSSensorPack accessory, float newRoll) { }
	/**
	 * A method to be used when the horizontal accuracy changes
	 * @param accuracy The accuracy
	 */
	public void accuracyChangedForHorizontal(IHSSensorPack accessory, double accuracy) { }
	/**
	 * Method to use to notify that the location has changed
	 * @param latitude The latitude the location is in
	 * @param longitude The longitude the location is in
	 */
	public void locationChangedTo(IHSSensorPack accessory, double latitude, double longitude) { }
	/**
	 * Method to use to notify that the GPS Signal quality changed
	 * @param quality The quality
	 */
	public void gpsSignalQualityChangedTo(IHSSensorPack accessory, float quality) { }

	/**
	 * Method used to notify the accelerometer 3-axis data changed
	 * @param threeAxisData the 3 axis accelerometer data
	 */
	public void accelerometer3AxisDataChanged(IHSSensorPack accessory, IHSAHRS3AxisStruct threeAxisData) { }

	/**
	 * Method used to notify that data was received from the IMU
	 */
	public void onIMUDataReceived(IHSSensorPack accessory) { }

    }

}
