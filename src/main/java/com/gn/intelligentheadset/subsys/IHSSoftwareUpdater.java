package com.gn.intelligentheadset.subsys;

import java.util.Date;
import java.util.Map;

public interface IHSSoftwareUpdater {

    /**
     * A set of methods that can be used to alter the behavior of the software updater
     */
    public static abstract class IHSSoftwareUpdateDelegate {
	/**
	 * Used as the test to determine if the software update process should check
	 * for available updates or not.
	 * 
	 * @param softwareUpdater A reference to the software updater
	 * @return True to check if software updates are available, False to abort the process
	 */
	public boolean ihsDeviceShouldCheckForSoftwareUpdateNow(IHSSoftwareUpdater softwareUpdater) { return true; }
	
	/**
	 * Called to notify the build numbers found for the device
	 * 
	 * @param softwareUpdater A reference to the software updater
	 * @param currentBuildNumber The build number of the software on the device
	 * @param latestBuildNumber The latest build number available
	 */
	public void didFindDeviceWithBuildNumber(IHSSoftwareUpdater softwareUpdater, int currentBuildNumber, int latestBuildNumber) { }
	
	/**
	 * Used as the test to determine if the software update process should actually continue
	 * with the software updates or abort it
	 * 
	 * @param softwareUpdater A reference to the software updater
	 * @param softwareUpdateInfo A dictionary of information about the available software update 
	 * @return True to allow the update, False to not allow the update
	 */
	public boolean shouldBeginSoftwareUpdateWithInfo(IHSSoftwareUpdater softwareUpdater, Map<String, Object> softwareUpdateInfo) { return true; }
	
	/**
	 * Called to notify the software updates are starting
	 * 
	 * @param softwareUpdater A reference to the software updater
	 * @param softwareUpdateInfo A dictionary of information about the available software update
	 */
	public void willBeginSoftwareUpdateWithInfo(IHSSoftwareUpdater softwareUpdater, Map<String, Object> softwareUpdateInfo) { }
	
	/**
	 * Notifies what percentage of the software update is done
	 * 
	 * @param softwareUpdater A reference to the software updater
	 * @param percentage The float value of the percentage done
	 * @param expectedCompletionTime When the software is expected to be done, based on estimates
	 * @param secondsUntilCompletion Number of seconds until its expected to be done
	 */
	public void softwareUpdateProgressedTo(IHSSoftwareUpdater softwareUpdater, float percentage, Date expectedCompletionTime, int secondsUntilCompletion) { }
	
	/**
	 * Notifies when software updates finish
	 * 
	 * @param softwareUpdater A reference to the software updater
	 * @param success Whether the software update finished successfully or not
	 * @param errorReason The int error code that was encountered
	 */
	public void didFinishSoftwareUpdateWithResult(IHSSoftwareUpdater softwareUpdater, boolean success, int errorReason) {}
    };
    
    /**
     * Schedule options for checking for the latest version
     */
    public enum IHSSoftwareUpdateCheckLatestVersionSchedule {
	/**
	 * Checks only when checkForSoftwareUpdate is called.
	 */
	IHSSoftwareUpdateCheckLatestVersionScheduleManual,
	/**
	 * Checks for an available update every time.
	 */
	IHSSoftwareUpdateCheckLatestVersionScheduleAlways,
	/**
	 * Checks for available updates daily.
	 */
	IHSSoftwareUpdateCheckLatestVersionScheduleDaily
    }

    /**
     * Set the delegate, the set of methods to alter behavior on certain conditions
     * @param delegate The delegate to be used
     */
    public void setDelegate(IHSSoftwareUpdateDelegate delegate);
    
    /**
     * Set the IHSSoftwareUpdateCheckLatestVersionSchedule to use.
     * @param schedule The IHSSoftwareUpdateCheckLatestVersionSchedule value to use
     */
    public void setSoftwareUpdateSchedule(IHSSoftwareUpdateCheckLatestVersionSchedule schedule);
    /**
     * This function gets the current IHSSoftwareUpdateCheckLatestVersionSchedule.
     * @return The IHSSoftwareUpdateCheckLatestVersionSchedule used
     */
    public IHSSoftwareUpdateCheckLatestVersionSchedule getSoftwareUpdateSchedule();
    /**
     * This function sets whether the intelligent headset should attempt to automatically update it's
     * software if it detects that new software is out
     * 
     * @param autoUpdate True if automatic updates are allowed, False if they are not
     */
    public void setSoftwareUpdateConnectedDevicesAutomatically(boolean autoUpdate);
    /**
     * This function gets whether the intelligent headset should attempt to automatically update it's
     * software if it detects that new software is out
     * 
     * @return True if automatic updates are allowed or false if disabled
     */
    public boolean getSoftwareUpdateConnectedDevicesAutomatically();
    /**
     * Get whether the software update process is in progress  
     * @return True if in progress, False if it is not
     */
    public boolean isSoftwareUpdateInProgress();
    /**
     * Get the percentage of the software update which is completed
     *
     * @return The completed percentage
     */
    public  float getSoftwareUpdateProgressPercentage();
    /**
     * Get the time the software update started
     */
    public Date getSoftwareUpdateStartTime();
    /**
     * Get the time the software update ended
     */
    public Date getSoftwareUpdateEndTime();

    /**
     * Get estimated time when software update process will finish
     *
     * @return Estimated time when software update process will finish
     */
    public Date getSoftwareUpdateExpectedEndTime();
    /**
     * Get whether a software update is available
     *
     * @return True to say an update is available to download & install
     */
    public boolean isSoftwareUpdateAvailable();

    /**
     * Current build number of the software
     * 
     * @return Build number of the currently running software version
     */
    public int getCurrentBuildNumber();
    /**
     * Latest build number of the software
     * 
     * @return Build number of the latest version available
     */
    public int getLatestBuildNumber();

    //////////////////
    // Function to start and stop the checking for software updates and/or doing them
    //////////////////
    /**
     * The method to call to check to see if there is a software update available
     */
    public void checkForSoftwareUpdate();
    /**
     * Begin the software update process
     * 
     * @return Whether the software update began
     */
    public boolean beginSoftwareUpdate();

    /**
     * Aborts the software update process, if in progress
     */
    public void abortSoftwareUpdate();
}
