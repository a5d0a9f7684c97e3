/*
 * Runs firmware updates for a headset over a BLE GATT service: checkForSoftwareUpdate asks a
 * CloudClient for the latest build, beginSoftwareUpdate downloads it, and the download callback
 * hands the image to a ChunkSender that streams it as windowed, acknowledged frames over the data
 * characteristic. Notifications from the control characteristic drive sending, progress and the
 * final result, while the status characteristic carries per-frame acknowledgments. attach must
 * supply a connection before a check or an update can start, since both require bleConnection.
 * updateInProgress, latestBuild and chunkSender are shared between API calls and GATT callbacks,
 * the ChunkSender is also driven by its own Timer thread, and delegate callbacks are posted to the
 * main handler.
 */
package com.gn.intelligentheadset.gninternal.impl;

import android.os.Handler;

import com.gn.intelligentheadset.gninternal.impl.cloud.CloudClient;
import com.gn.intelligentheadset.gninternal.impl.cloud.UpdateQuery;
import com.gn.intelligentheadset.gninternal.impl.util.ByteUtils;
import com.gn.intelligentheadset.gninternal.impl.ble.GattChannel;
import com.gn.intelligentheadset.gninternal.impl.discovery.LeScanDescriptor;
import com.gn.intelligentheadset.subsys.IHSSoftwareUpdater;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class SoftwareUpdateManager implements IHSSoftwareUpdater, DeviceComponent
{
	private static final class Constants
	{
		static final String TAG = SoftwareUpdateManager.class.getSimpleName();

		static final boolean DEBUG_ENABLED = false;
		static final boolean VERBOSE_ENABLED = false;
		static final boolean SIMULATE_ENABLED = false;
		static final boolean LEGACY_MODE = false;
		static final boolean USE_CRC = false;

		private static final int MAX_RETRIES = 3;
	}

	private static final UUID SERVICE_UUID = UUID
			.fromString("8f8fe645-9e32-4e12-9150-f6b488f6b5aa");
	private static final UUID CONTROL_UUID = UUID
			.fromString("736491b1-1868-47e1-a30a-bc5f4b3b975b");
	private static final UUID DATA_UUID = UUID
			.fromString("b4d024ce-0206-44cf-8d08-1d2ffaa9f489");

	private static final UUID STATUS_UUID = UUID
			.fromString("371ca122-c806-46fe-be21-26ca6e200154");

	private HeadsetDevice device;
	private Handler mainHandler;

	private CloudClient firmwareLoader;
	private CloudClient.SoftwareInfo latestBuild;

	/**
	 * -1 means no build number could be read from the software revision; getCurrentBuildNumber
	 * retries parsing while it stays negative.
	 */
	private int currentBuildNumber = -1;
	private boolean checksumEnabled = false;

	private boolean connectDevicesAutomatically;
	/**
	 * Set by beginSoftwareUpdate and cleared on completion, error, abort or failed download; it
	 * also decides whether setNotificationsEnabled turns the control and status notifications on
	 * or off, and gates the start and end time getters.
	 */
	private boolean updateInProgress = false;
	private Date startTime;
	/**
	 * Starts as the start time plus 15 minutes and is re-estimated from each progress report.
	 */
	private Date expectedEndTime;
	private float progressPercentage;

	private IHSSoftwareUpdateDelegate delegate;
	private IHSSoftwareUpdateCheckLatestVersionSchedule updateSchedule;

	private GattChannel bleConnection;
	private ChunkSender chunkSender;

	SoftwareUpdateManager(HeadsetDevice device, Handler handler,
			CloudClient firmwareLoader)
	{
		this.device = device;
		this.mainHandler = handler;

		this.firmwareLoader = firmwareLoader;

		parseBuildNumber();
	}

	@Override
	public void setDelegate(IHSSoftwareUpdateDelegate delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public void setSoftwareUpdateSchedule(
			IHSSoftwareUpdateCheckLatestVersionSchedule schedule)
	{
		this.updateSchedule = schedule;
	}

	@Override
	public IHSSoftwareUpdateCheckLatestVersionSchedule getSoftwareUpdateSchedule()
	{
		return updateSchedule;
	}

	@Override
	public void setSoftwareUpdateConnectedDevicesAutomatically(boolean value)
	{
		this.connectDevicesAutomatically = value;
	}

	@Override
	public boolean getSoftwareUpdateConnectedDevicesAutomatically()
	{
		return this.connectDevicesAutomatically;
	}

	@Override
	public boolean isSoftwareUpdateInProgress()
	{
		return this.updateInProgress;
	}

	@Override
	public float getSoftwareUpdateProgressPercentage()
	{
		return this.progressPercentage;
	}

	@Override
	public Date getSoftwareUpdateStartTime()
	{
		// Returns null unless an update is running; both end-time getters below return the same
		// progress-based estimate.
		return this.updateInProgress ? this.startTime : null;
	}

	@Override
	public Date getSoftwareUpdateEndTime()
	{
		return this.updateInProgress ? this.expectedEndTime : null;
	}

	@Override
	public Date getSoftwareUpdateExpectedEndTime()
	{
		return this.updateInProgress ? this.expectedEndTime : null;
	}

	@Override
	public boolean isSoftwareUpdateAvailable()
	{
		// A build counts as available only once the cloud lookup has stored a result that reports
		// itself valid; a later lookup returning null or an invalid result clears this.
		if(this.latestBuild != null && this.latestBuild.isValid())
		{
			return true;
		}

		return false;
	}

	@Override
	public int getCurrentBuildNumber()
	{
		// A negative value means the last parse failed or found no '.', so parsing is retried on
		// each call until it yields a number.
		if (this.currentBuildNumber < 0)
		{
			parseBuildNumber();
		}

		return this.currentBuildNumber;
	}

	@Override
	public int getLatestBuildNumber()
	{
		return this.latestBuild != null && this.latestBuild.isValid() ? this.latestBuild.getBuildNumber() : -1;
	}

	@Override
	public void checkForSoftwareUpdate()
	{
		// Only headsets found through an LE scan are checked, since the query needs the advertised
		// name from the LeScanDescriptor; the answer arrives later through
		// loaderListener.onUpdateInfo.
		if (this.bleConnection != null
				&& this.device.getDescriptor() instanceof LeScanDescriptor)
		{
			UpdateQuery query = new UpdateQuery(this.device.getHardwareId(),
					((LeScanDescriptor) this.device.getDescriptor()).name,
					checksumEnabled);
			this.firmwareLoader.setListener(loaderListener);
			this.firmwareLoader.checkForUpdate(query);
		}
	}

	@Override
	public boolean beginSoftwareUpdate()
	{
		if (isSoftwareUpdateAvailable() && !updateInProgress && bleConnection != null)
		{
			startTime = new Date();
			// Initial estimate of 15 minutes (900000 ms); control notifications replace it with a
			// figure derived from actual progress.
			expectedEndTime = new Date(startTime.getTime() + 15 * 60 * 1000);
			updateInProgress = true;

			this.mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if(delegate != null)
					{
						delegate.willBeginSoftwareUpdateWithInfo(SoftwareUpdateManager.this, null);
					}
				}
			});

			// Sensor streaming is paused for the whole transfer and resumed by each path that ends
			// the update: completion, error, abort and failed download.
			this.device.setSensorListening(false);
			firmwareLoader.setListener(loaderListener);
			// The image arrives asynchronously through loaderListener.onDownloaded, which creates
			// the ChunkSender.
			firmwareLoader.downloadUpdate(latestBuild);

			return updateInProgress;
		}

		return false;
	}

	@Override
	public void abortSoftwareUpdate()
	{
		// Clearing the flag first makes the final setNotificationsEnabled call switch both
		// notifications off.
		updateInProgress = false;

		if(chunkSender != null)
		{
			chunkSender.cancel();
		}
		chunkSender = null;

		this.device.setSensorListening(true);

		this.mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(delegate != null)
				{
					// -2 tells the delegate the update was aborted; -1 is used elsewhere for an
					// unavailable firmware image.
					final int FW_UPDATE_ERROR_ABORTED = -2;
					delegate.didFinishSoftwareUpdateWithResult(SoftwareUpdateManager.this, false, FW_UPDATE_ERROR_ABORTED);
				}
			}
		});

		setNotificationsEnabled();
	}

	@Override
	public void reset()
	{
		// The connection is dropped before a possible abort, so abortSoftwareUpdate does not touch
		// notifications on the old channel.
		bleConnection = null;

		if (chunkSender != null)
		{
			chunkSender.cancel();
		}
		chunkSender = null;

		if (updateInProgress)
		{
			abortSoftwareUpdate();
		}
	}

	/**
	 * For internal use only. Attaches a connection to the updater and subscribes to the
	 * update control and status characteristics.
	 */
	@Override
	public void attach(GattChannel c)
	{
		this.bleConnection = c;

		// Control notifications carry a 2-byte message type, a 2-byte code and a 4-byte address
		// used as the byte position for progress; types 1 and 2 keep the transfer going, 3 ends it
		// successfully and 4 ends it with an error.
		c.setCallback(SERVICE_UUID, CONTROL_UUID, new GattChannel.Callback() {
			@Override
			protected void onData(byte[] data)
			{
				final int type = ByteUtils.readInt(data, 0, 2);
				final int code = ByteUtils.readInt(data, 2, 2);
				final int addr = ByteUtils.readInt(data, 4, 4);
				ByteUtils.readInt(data, 8, 2);

				switch (type)
				{
					case 1:
					case 2:
						if (chunkSender != null)
						{
							switch (code)
							{
								case 1:
								case 2:
								case 4:
									// Codes 1, 2 and 4 refill the send window, so sending starts
									// here or on a status acknowledgment; the ChunkSender
									// constructor sends nothing by itself.
									chunkSender.pump();

									if (delegate != null && latestBuild != null)
									{
										long totalSize = latestBuild.getFileSize();
										// Progress is the position relative to the image size,
										// e.g. addr 50000 of a 200000-byte file gives 25%.
										progressPercentage = totalSize > 0 ? 100.f * addr / totalSize : 0;

										float elapsedMilliPercent = (100 * (new Date().getTime() - startTime.getTime()));
										// Remaining time is extrapolated linearly: 60 s elapsed at
										// 25% gives 6000000 / 25 = 240000 ms, an end 4 minutes
										// after start; below 1% the divisor is held at 1 so early
										// estimates stay bounded.
										expectedEndTime = new Date(startTime.getTime() + (long) (elapsedMilliPercent / (progressPercentage > 1 ? progressPercentage : 1)));

										mainHandler.post(new Runnable() {
											@Override
											public void run()
											{
												delegate.softwareUpdateProgressedTo(SoftwareUpdateManager.this, progressPercentage, expectedEndTime, code);
											}
										});
									}
									break;

								case 5: // Write Complete
								{
									mainHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											if (delegate != null)
											{
												// Write complete reports 100% but leaves
												// updateInProgress set; only type 3 or 4 ends the
												// update.
												delegate.softwareUpdateProgressedTo(SoftwareUpdateManager.this, 100, expectedEndTime, code);
											}
										}
									});
								}
							}
						}
						break;

					case 3: // Update Complete
					{
						// Completion and error share the same teardown: clear the flag, stop the
						// sender's resend timer, and resume sensors on the main thread before
						// passing the headset's code to the delegate.
						updateInProgress = false;
						if (chunkSender != null)
						{
							chunkSender.cancel();
						}
						chunkSender = null;

						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								device.setSensorListening(true);
								if (delegate != null)
								{
									delegate.didFinishSoftwareUpdateWithResult(SoftwareUpdateManager.this, true, code);
								}
							}
						});
					}
					break;

					case 4: // Update Error
					{
						updateInProgress = false;
						if (chunkSender != null)
						{
							chunkSender.cancel();
						}
						chunkSender = null;

						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								device.setSensorListening(true);
								if (delegate != null)
								{
									delegate.didFinishSoftwareUpdateWithResult(SoftwareUpdateManager.this, false, code);
								}
							}
						});
					}
					break;
				}
			}
		});

		c.setCallback(SERVICE_UUID, STATUS_UUID, new GattChannel.Callback() {
			@Override
			protected void onData(byte[] data)
			{
				if (data != null && data.length > 0)
				{
					// The low nibble is the acknowledged sequence number (0-15), and any bit in
					// the high nibble marks a reject; e.g. 0x13 rejects sequence 3.
					int sequence = (data[0] & 0x0F);
					boolean reject = (data[0] & 0xF0) != 0;

					if (chunkSender != null)
					{
						// The acknowledgment frees window slots before pump runs, so the freed
						// capacity is refilled with new chunks right away.
						chunkSender.acknowledge(sequence, reject);
						chunkSender.pump();
					}
				}
			}
		});

		// With no update running this turns both notifications off; they are switched on once a
		// downloaded image is ready.
		setNotificationsEnabled();
	}

	@Override
	public void poll() {}

	/**
	 * Enables notifications according to the current status of the updater.
	 */
	private void setNotificationsEnabled()
	{
		if (bleConnection != null)
		{
			bleConnection.setNotification(SERVICE_UUID, STATUS_UUID, updateInProgress);
			bleConnection.setNotification(SERVICE_UUID, CONTROL_UUID, updateInProgress);
		}
	}

	private void parseBuildNumber()
	{
		String revision = this.device.getSoftwareRevision();
		// The build number is the text after the last '.', e.g. revision "1.2.345" yields 345;
		// with no '.' the current value is left unchanged, and a non-numeric tail yields -1.
		int buildSep = revision.lastIndexOf('.');
		if (buildSep >= 0)
		{
			try
			{
				this.currentBuildNumber = Integer.parseInt(revision.substring(buildSep + 1));
			} catch (NumberFormatException | IndexOutOfBoundsException e)
			{
				this.currentBuildNumber = -1;
			}
		}
	}

	/**
	 * Sends the firmware image in sequence-numbered chunks over a sliding window,
	 * resending chunks that are not acknowledged in time.
	 */
	private class ChunkSender
	{
		int offset;
		byte[] data;
		GattChannel channel;

		Timer timer;

		/**
		 * A frame is one header byte plus up to 15 payload bytes, so the payload length fits in
		 * the header's high nibble.
		 */
		static final int CHUNK_SIZE = 0x0F;
		/**
		 * At most 8 frames are unacknowledged at once; sequence numbers run 0-15, twice the
		 * window, so seq % 8 gives each outstanding frame a distinct slot.
		 */
		static final int WINDOW_SIZE = 0x08;
		static final int SLOT_COUNT = WINDOW_SIZE;
		static final int MAX_SEQ = SLOT_COUNT * 2 - 1;
		static final int STATE_IDLE = 0;
		static final int STATE_ACTIVE = 1;
		/**
		 * A pending frame is resent after about 500 ms: its timer starts at 1 and gains 30 per 30
		 * ms tick, reaching 511 after 17 ticks.
		 */
		static final int TIMEOUT_TICKS = 50 * 10;

		byte[][] slotData;
		int[] slotLength;
		/**
		 * Indexed by sequence number (16 entries), not by slot; 0 means idle, and any value from 1
		 * up means the frame awaits acknowledgment.
		 */
		int[] slotTimers;

		int pendingSlots = 0;

		int ackSeq = 0;
		int nextSeq = 0;

		ChunkSender(GattChannel channel, byte[] data)
		{
			this.data = data;
			this.channel = channel;
			this.offset = 0;

			slotData = new byte[SLOT_COUNT][CHUNK_SIZE];
			slotLength = new int[SLOT_COUNT];

			slotTimers = new int[SLOT_COUNT * 2];
			timer = new Timer();
			// The timer thread calls advanceTimers every 30 ms until cancel(); advanceTimers
			// shares the object's monitor with pump, enqueue and acknowledge.
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					advanceTimers(30);
				}
			}, 30, 30);
		}

		void cancel()
		{
			timer.cancel();
			// Clearing data stops pump from queuing further chunks, and the cancelled timer stops
			// resends of frames already sent.
			data = null;
		}

		private void markSlotPending(int i)
		{
			slotTimers[i] = STATE_ACTIVE;
		}

		private void markSlotFree(int i)
		{
			slotTimers[i] = STATE_IDLE;
		}

		synchronized void advanceTimers(int millis)
		{
			for (int i = 0; i < slotTimers.length; i++)
			{
				if (slotTimers[i] >= STATE_ACTIVE && slotTimers[i] < TIMEOUT_TICKS)
				{
					slotTimers[i] += millis;
					if (slotTimers[i] >= TIMEOUT_TICKS)
					{
						// The slot is freed and then marked pending again by sendFrame, which
						// restarts its timeout.
						markSlotFree(i);
						resendSlot(i);
					}
				}
			}
		}

		private void resendSlot(int i)
		{
			sendFrame(i);
		}

		private boolean isWithin(int min, int x, int max)
		{
			// Tests whether x lies in the circular half-open range [min, max) on the 0-15 sequence
			// ring; e.g. with min 14 and max 2, 15 and 1 are inside and 5 is not, and min == max
			// gives an empty range.
			return (min <= x && x < max) || (max < min && min <= x) || (x < max && max < min);
		}

		synchronized void pump()
		{
			// Fills the window with consecutive chunks, e.g. 40 remaining bytes with free slots go
			// out as 15, 15 and 10 bytes.
			while (hasCapacity() && data != null && data.length > offset)
			{
				int len = Math.min(CHUNK_SIZE, data.length - offset);
				enqueue(data, offset, len);
				offset += len;
			}
		}

		private synchronized void enqueue(byte[] source, int offset, int len)
		{
			pendingSlots++;

			int i = nextSeq % SLOT_COUNT;

			slotLength[i] = Math.min(len, CHUNK_SIZE);
			// pump checks capacity before each call, so fewer than 8 frames are outstanding and
			// slot i never holds a frame still awaiting acknowledgment.
			System.arraycopy(source, offset, slotData[i], 0, slotLength[i]);

			int seq = nextSeq;
			nextSeq += 1;
			if (nextSeq > MAX_SEQ)
			{
				nextSeq = 0;
			}

			sendFrame(seq);
		}

		private synchronized void sendFrame(int seq)
		{
			int i = seq % SLOT_COUNT;

			// header byte: low nibble is the sequence number, high nibble the payload length
			byte[] buffer = new byte[CHUNK_SIZE + 1];
			// E.g. sequence 3 with 10 payload bytes gives header 0xA3; the whole 16-byte buffer is
			// written, with trailing bytes zero for short chunks.
			buffer[0] = (byte) ((seq & 0x0F) | ((slotLength[i] << 4) & 0xF0));

			System.arraycopy(slotData[i], 0, buffer, 1, slotLength[i]);

			markSlotPending(seq);
			channel.write(SERVICE_UUID, DATA_UUID, buffer, true);
		}

		synchronized void acknowledge(int seq, boolean reject)
		{
			// xi is the sequence right after the acknowledged one, wrapping 15 to 0.
			int xi = (seq + 1) % (MAX_SEQ + 1);

			// resend the following frame if it is still outstanding
			if (!reject && isWithin(ackSeq, xi, nextSeq))
			{
				sendFrame(xi);
			}

			// Acknowledgments are cumulative: every frame from ackSeq through seq is released,
			// e.g. ackSeq 3, nextSeq 7 and an ack for 5 free 3, 4 and 5 and leave ackSeq at 6; an
			// ack outside the outstanding range frees nothing.
			while(isWithin(ackSeq, seq, nextSeq))
			{
				this.pendingSlots--;
				markSlotFree(this.ackSeq);

				this.ackSeq += 1;
				if(this.ackSeq > MAX_SEQ)
				{
					this.ackSeq = 0;
				}
			}
		}

		boolean hasCapacity()
		{
			return pendingSlots < SLOT_COUNT;
		}
	}

	CloudClient.Listener loaderListener = new CloudClient.Listener()
	{
		@Override
		public void onUpdateInfo(CloudClient.SoftwareInfo result)
		{
			// A null or invalid result is stored too, which makes isSoftwareUpdateAvailable false;
			// the delegate hears only about valid builds.
			SoftwareUpdateManager.this.latestBuild = result;
			final boolean latestBuildIsValid = SoftwareUpdateManager.this.latestBuild != null
					&& SoftwareUpdateManager.this.latestBuild.isValid();

			if (delegate != null && latestBuildIsValid)
			{
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						delegate.didFindDeviceWithBuildNumber(SoftwareUpdateManager.this,
								getCurrentBuildNumber(), latestBuild.getBuildNumber());
					}
				});
			}
		}

		@Override
		public void onDownloaded(byte[] data, String errorMessage)
		{
			if (delegate != null)
			{
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Progress 0 with code -1 signals that the download has ended, whether or
						// not it succeeded, before any frame is sent.
						delegate.softwareUpdateProgressedTo(SoftwareUpdateManager.this, 0, expectedEndTime, -1);
					}
				});
			}

			if(bleConnection != null && data != null)
			{
				chunkSender = new ChunkSender(bleConnection, data);
				// Notifications are enabled here because updateInProgress is already set, so the
				// headset's control and status messages can start driving the ChunkSender.
				bleConnection.read(SERVICE_UUID, CONTROL_UUID);
				setNotificationsEnabled();
			}
			else
			{
				// A missing image or no connection ends the update with code -1.
				updateInProgress = false;
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						device.setSensorListening(true);

						if (delegate != null)
						{
							final int FW_UPDATE_ERROR_FIRMWARE_UNAVAILABLE = -1;
							delegate.didFinishSoftwareUpdateWithResult(SoftwareUpdateManager.this, false, FW_UPDATE_ERROR_FIRMWARE_UNAVAILABLE);
						}
					}
				});
			}
		}
	};

	/**
	 * Takes effect in the next update query built by checkForSoftwareUpdate.
	 */
	public void setChecksumEnabled(boolean b)
	{
		this.checksumEnabled = b;
	}

	@Override public void release() { }
	@Override public void setListening(boolean listening) { }
}
