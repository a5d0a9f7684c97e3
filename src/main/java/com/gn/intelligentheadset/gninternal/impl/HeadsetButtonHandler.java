/*
 * Turns headset button events into listener callbacks by two paths. With a service and a device
 * id, attach registers a service callback that filters events by id and maps codes through
 * buttonMap. Without either one, the support level drops to LIMITED. In both cases attach
 * registers a receiver for a custom media-button broadcast. That receiver counts key-down presses
 * and resolves them into single or double taps with a 700 ms timer, posting results to the main
 * looper. reset undoes attach, and setDeviceId re-runs both while registered.
 */
package com.gn.intelligentheadset.gninternal.impl;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.KeyEvent;

import com.cylarex.jabraservice.JabraService;
import com.gn.intelligentheadset.gninternal.impl.ble.GattChannel;
import com.gn.intelligentheadset.subsys.IHSButtonHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class HeadsetButtonHandler implements DeviceComponent, IHSButtonHandler {

	/**
	 * Only codes 0, 1, 2, 12, 13 and 14 are bound. The broadcast path only ever dispatches 0 and
	 * 2.
	 */
	HeadsetButtonHandler(Context context, JabraService jabraService, String jabraIdentifier) {
		this.jabraService = jabraService;
		deviceId = jabraIdentifier;
		listeners = new HashSet<IHSButtonListener>();

		// Event codes reported by the headset service, mapped to buttons and gestures
		buttonMap.put(0, 
				new ButtonBinding(IHSButton.IHSButtonRight, IHSButtonEvent.IHSButtonEventTap));
		buttonMap.put(2, 
				new ButtonBinding(IHSButton.IHSButtonRight, IHSButtonEvent.IHSButtonEventDoubleTap));
		buttonMap.put(1, 
				new ButtonBinding(IHSButton.IHSButtonRight, IHSButtonEvent.IHSButtonEventPress));
		buttonMap.put(12, 
				new ButtonBinding(IHSButton.IHSButtonLeft, IHSButtonEvent.IHSButtonEventTap));
		buttonMap.put(14, 
				new ButtonBinding(IHSButton.IHSButtonLeft, IHSButtonEvent.IHSButtonEventDoubleTap));
		buttonMap.put(13, 
				new ButtonBinding(IHSButton.IHSButtonLeft, IHSButtonEvent.IHSButtonEventPress));
		
		this.context = context;
		// Because this handler uses the main looper, posted listener calls run on the main thread.
		handler = new Handler(context.getApplicationContext().getMainLooper());
	}

	@Override
	public void addListener(IHSButtonListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(IHSButtonListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void setListening(boolean enabled) {
	}

	@Override
	public void attach(GattChannel gattChannel) {
		// Both the service and the id must be non-null for the service path.
		if (jabraService != null && deviceId != null) {
			jabraService.a(jabraCallback);
		} else {
			supportLevel = IHSButtonSupportLevel.LIMITED;
			// The notice is posted, so listeners get it on the main thread after attach returns.
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (IHSButtonListener l : listeners) {
						l.buttonSupportLevelChanged(HeadsetButtonHandler.this, supportLevel);
					}
				}
			});
		}
		IntentFilter filter = new IntentFilter("com.gn.intelligentheadset.IHSButtonHandler.ACTION_MEDIA_BUTTON");
		context.registerReceiver(mediaButtonReceiver, filter);
		// Tells setDeviceId that a re-attach is needed.
		registered = true;
	}

	@Override
	public void reset() {
		registered = false;
		// A pending single tap is dropped with the press count.
		if (pressTimer != null) {
			pressTimer.cancel();
			pressTimer = null;
		}
		pressCount = 0;
		if (jabraService != null) {
			jabraService.b(jabraCallback);
		}
		// unregisterReceiver throws IllegalArgumentException if the receiver was not registered,
		// for example when reset runs before attach. That exception is swallowed.
		try {
			context.unregisterReceiver(mediaButtonReceiver);
		} catch (IllegalArgumentException ex) {
			// DO NOTHING
		}
	}

	@Override
	public void poll() {
	}

	@Override
	public void release() {
		// Listeners are cleared, but the receiver and the service callback stay registered until
		// reset.
		listeners.clear();
	}

	@Override
	public IHSButtonSupportLevel getButtonSupportLevel() {
		return supportLevel;
	}

    /**
     * Before attach, this only stores the id. After attach, reset and attach re-register with the
     * new id and drop any pending tap.
     */
    public void setDeviceId(String identifier) {
        deviceId = identifier;
        if (registered) {
            reset();
            attach(null);
        }
    }

    private class ButtonBinding {
        IHSButton button;
        IHSButtonEvent event;

        ButtonBinding(IHSButton but, IHSButtonEvent ev) {
            button = but;
            event = ev;
        }
    }

    private Handler handler;
    private Context context;
	private boolean registered = false;

    @SuppressLint("UseSparseArrays")
    private Map<Integer, ButtonBinding> buttonMap = new HashMap<Integer, ButtonBinding>();

    private String deviceId;
    private JabraService jabraService;
    private IHSButtonSupportLevel supportLevel = IHSButtonSupportLevel.FULL;
    private Set<IHSButtonListener> listeners;

    private JabraService.a_2 jabraCallback = new JabraService.a_2() {

        @Override
        public void a(String identifier, int eventCode) {
            // Events of other devices and codes missing from buttonMap are ignored. Unlike the
            // broadcast path, this calls listeners on the service's calling thread.
            if (deviceId == null || !deviceId.equals(identifier)) return;
            for (IHSButtonListener l : listeners) {
                // A code missing from buttonMap gives null and reaches no listener.
                ButtonBinding b = buttonMap.get(eventCode);
                if (b != null) {
                    l.didPressIHSButton(HeadsetButtonHandler.this, b.button, b.event);
                }
            }
        }

        @Override
        public void a(String identifier, boolean isSupported) {
            if (deviceId == null || !deviceId.equals(identifier)) return;

            // Listeners hear only transitions, so a repeated report of the same state stays
            // silent.
            IHSButtonSupportLevel prevLevel = supportLevel;
            supportLevel = isSupported ? IHSButtonSupportLevel.FULL : IHSButtonSupportLevel.LIMITED;
            if (prevLevel != supportLevel) {
                for (IHSButtonListener l : listeners) {
                    l.buttonSupportLevelChanged(HeadsetButtonHandler.this, supportLevel);
                }
            }
        }
    };

    /**
     * Non-null only while a first press waits out its 700 ms window.
     */
    private Timer pressTimer = null;
    /**
     * Written both by the receiver and by the Timer thread, which is why it is volatile. A value
     * of 0 means no press is pending.
     */
    private volatile int pressCount = 0;

    private BroadcastReceiver mediaButtonReceiver = new BroadcastReceiver() {

		// Runs on the Timer thread for single taps and in onReceive for double taps. It is
		// synchronized on the receiver object.
		private synchronized void dispatchButton(Object buttonCode) {
            // The argument is an Integer boxed from the int literals at the call sites, so it
            // matches the map's Integer keys.
            final ButtonBinding b = buttonMap.get(buttonCode);
            if (b == null) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                	for (IHSButtonListener l : listeners) {
                		l.didPressIHSButton(HeadsetButtonHandler.this, b.button, b.event);
                	}
                }
            });
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!"com.gn.intelligentheadset.IHSButtonHandler.ACTION_MEDIA_BUTTON".equals(intent.getAction())) {
				return;
			}
			// Intents without a key event are ignored.
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event == null) {
				return;
			}
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_HEADSETHOOK:
				switch (event.getAction()) {
				case KeyEvent.ACTION_DOWN:
					// A second press within 700 ms counts as a double tap, otherwise a single tap
					if (pressCount++ == 0) {
						// Example: the first down moves pressCount from 0 to 1 and schedules the
						// timer. If no second down comes within 700 ms, the timer resets the count
						// and dispatches 0, a right tap.
						if (pressTimer != null) {
							pressTimer.cancel();
						}
						pressTimer = new Timer();
						pressTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								pressCount = 0;
								dispatchButton(0);
							}
						}, 700);
					} else {
						// Example: a second down within 700 ms moves the count from 1 to 2,
						// cancels the timer and dispatches 2, a right double tap.
						if (pressTimer != null) {
							pressTimer.cancel();
						}
						pressTimer = null;
						dispatchButton(2);
						pressCount = 0;
					}
					break;
				// Key-up is ignored, so a held key still counts as a tap, and code 1 never comes
				// from this path.
				case KeyEvent.ACTION_UP:
					break;
				}
				break;
			}
		}
		
	};

}
