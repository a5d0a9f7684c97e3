package com.cylarex.jabraservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * STAND-IN for the client of the headset's companion service app, a host program that this
 * machine lacks. It talks to no app; while started, it passes on to everything registered what
 * the companion app would report, taken from these broadcasts (as a run or a test sends them):
 * <ul>
 * <li>{@link #ACTION_ATTACHMENT} with extras "address" (String), "info" (device info JSON) and
 * "attaching" (boolean): onDeviceAttachmentChanged</li>
 * <li>{@link #ACTION_BUTTON} with "identifier" and either "code" (int, a button event) or
 * "supported" (boolean, button support): the a_2 callbacks</li>
 * <li>{@link #ACTION_RESULT} with "result" (boolean) and "status" (String): onServiceResult</li>
 * </ul>
 */
public class JabraService
{
    public static final String ACTION_ATTACHMENT = "com.cylarex.jabraservice.ATTACHMENT";
    public static final String ACTION_BUTTON = "com.cylarex.jabraservice.BUTTON";
    public static final String ACTION_RESULT = "com.cylarex.jabraservice.RESULT";

    public interface JabraListener
    {
        void onDeviceAttachmentChanged(String deviceAddress, String deviceInfoJSON, boolean isAttaching);

        void onServiceResult(boolean result, String status);
    }

    /** Button callbacks. */
    public interface a_2
    {
        void a(String identifier, int eventCode);

        void a(String identifier, boolean isSupported);
    }

    private final Context context;
    private final Set<JabraListener> listeners = new CopyOnWriteArraySet<JabraListener>();
    private final Set<a_2> buttonCallbacks = new CopyOnWriteArraySet<a_2>();
    private boolean started = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            if (ACTION_ATTACHMENT.equals(intent.getAction()))
            {
                for (JabraListener l : listeners)
                    l.onDeviceAttachmentChanged(intent.getStringExtra("address"), intent.getStringExtra("info"),
                            intent.getBooleanExtra("attaching", false));
            }
            else if (ACTION_BUTTON.equals(intent.getAction()))
            {
                String identifier = intent.getStringExtra("identifier");
                for (a_2 callback : buttonCallbacks)
                {
                    if (intent.hasExtra("supported")) callback.a(identifier, intent.getBooleanExtra("supported", false));
                    else callback.a(identifier, intent.getIntExtra("code", -1));
                }
            }
            else if (ACTION_RESULT.equals(intent.getAction()))
            {
                for (JabraListener l : listeners)
                    l.onServiceResult(intent.getBooleanExtra("result", false), intent.getStringExtra("status"));
            }
        }
    };

    public JabraService(Context context)
    {
        this.context = context;
    }

    public synchronized void start()
    {
        if (started) return;
        IntentFilter filter = new IntentFilter(ACTION_ATTACHMENT);
        filter.addAction(ACTION_BUTTON);
        filter.addAction(ACTION_RESULT);
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        started = true;
    }

    public synchronized void stop()
    {
        if (!started) return;
        context.unregisterReceiver(receiver);
        started = false;
    }

    public void addListener(JabraListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(JabraListener listener)
    {
        listeners.remove(listener);
    }

    /** Registers button callbacks. */
    public void a(a_2 callback)
    {
        buttonCallbacks.add(callback);
    }

    /** Removes button callbacks. */
    public void b(a_2 callback)
    {
        buttonCallbacks.remove(callback);
    }
}
