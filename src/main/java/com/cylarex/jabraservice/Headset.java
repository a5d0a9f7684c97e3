/*
 * Holds the last known state of one headset as plain public fields with no methods, so any code
 * holding an instance reads and writes it directly. Each optional feature pairs a Supported flag,
 * starting at UNKNOWN, with its value fields. Connection, bond, call and phone kinds are int or
 * byte constants rather than enums. The class is Serializable, so the whole state can be written
 * out and restored.
 */
package com.cylarex.jabraservice;

import java.io.Serializable;

public class Headset implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps stored instances readable after compatible field changes;
	 * changing it makes older serialized data fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 2774483931971442811L;
	
	public enum ConnectStatus { NOTCONNECTED, CONNECTING, CONNECTED };
	/**
	 * Three states, so UNKNOWN can mean not yet queried, which differs from NO.
	 */
	public enum Supported { UNKNOWN, NO, YES };

	/**
	 * Stored in bonded, whose default of 0 equals DEVICE_NOTBONDED.
	 */
	public static final int DEVICE_NOTBONDED = 0;
	public static final int DEVICE_UNBONDING = 1;
	public static final int DEVICE_BONDING = 2;
	public static final int DEVICE_BONDED = 3;

	/**
	 * Values 1, 2 and 4 each occupy a separate bit; callStatus and callStatusRemote default to 0,
	 * which is CALLSTATUS_IDLE.
	 */
	public static final byte CALLSTATUS_IDLE = 0;
	public static final byte CALLSTATUS_ACTIVE = 1;
	public static final byte CALLSTATUS_HELD = 2;
	public static final byte CALLSTATUS_WAITING = 4;

	/**
	 * These byte constants are stored in int fields; the byte -1 widens to int -1, so targetPhone
	 * and deviceTypeRemote start at UNKNOWNPHONE.
	 */
	public static final byte UNKNOWNPHONE = -1;
	public static final byte SOFTPHONE  = 0;
	public static final byte HARDPHONE  = 1;
	public static final byte MOBILEPHONE = 2;
	public static final byte LOCALMOBILE = 3;
	
	/**
	 * String fields start as non-null values rather than null.
	 */
	public String bluetoothAddress = "00:00:00:00:00:00";
	public ConnectStatus connected = ConnectStatus.NOTCONNECTED;
	public int bonded;
	public ConnectStatus connectedRemote = ConnectStatus.NOTCONNECTED;
	public int deviceTypeRemote = UNKNOWNPHONE;

	public int targetPhone = UNKNOWNPHONE;
	public String callCallerId = "";

	public Supported callStatusSupport = Supported.UNKNOWN;
	public int callStatus;
	public int callStatusRemote;
	public String callCallerIdRemote = "";

	public Supported autoRejectBgWaitingSupport = Supported.UNKNOWN;
	public int autoRejectBgWaiting = 0;

	public Supported muteReminderSupport = Supported.UNKNOWN;
	public int muteReminder;

	public Supported soundModeSupport = Supported.UNKNOWN;
	/**
	 * Nothing in this class keeps soundMode within soundModeMin to soundModeMax.
	 */
	public int soundModeMin;
	public int soundModeCenter;
	public int soundModeMax;
	public int soundModeNumberParam;
	public int soundMode;
	public int soundModeEqBand1;
	public int soundModeEqBand2;
	public int soundModeEqBand3;
	public int soundModeEqBand4;
	public int soundModeEqBand5;
	public int soundModeEqBand6;
	public int soundModeEqBand7;

	public Supported activeNoiseCancellationSupport = Supported.UNKNOWN;
	/**
	 * The gain is likewise unchecked against its min and max fields.
	 */
	public int activeNoiseCancellationGain;
	public int activeNoiseCancellationMin;
	public int activeNoiseCancellationCenter;
	public int activeNoiseCancellationMax;

	public Supported ancLedSupport = Supported.UNKNOWN;
	public int ancLed = 0;

	public Supported ancMonitorLedSupport = Supported.UNKNOWN;
	public int ancMonitorLed = 0;

	public Supported voicepromptsSupport = Supported.UNKNOWN;
	public int voiceprompts = 0;

	public Supported voiceVariantSupport = Supported.UNKNOWN;
	public int voiceVariant = 0;

	public Supported motionsensorSupport = Supported.UNKNOWN;
	public int motionsensorAnswercall = 0;
	public int motionsensorEcoMode = 0;
	public int motionsensorEnvironmentalMode = 0;

	public Supported batteryStatusSupport = Supported.UNKNOWN;
	/**
	 * Primitive fields without initializers default to false or 0.
	 */
	public boolean charging;
	public boolean batteryCritical;
	public int batteryPercent;

	public Supported versionSupport = Supported.UNKNOWN;
	public String version = "";

	public Supported pidSupport = Supported.UNKNOWN;
	public int pid = 0;

	public Supported intellitoneSupport = Supported.UNKNOWN;
	public int intelliTone;

	public Supported busylightSupport = Supported.UNKNOWN;
	public int busylight = 0;

	public Supported cookieSupport = Supported.UNKNOWN;
	public String cookie = "";

}
