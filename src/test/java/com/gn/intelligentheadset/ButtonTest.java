/*
 * Checks how button input becomes gestures for a headset whose descriptor carries a companion
 * identifier. Companion broadcasts are matched by identifier, so one naming another headset is
 * ignored. A button code maps to a button and event, and a supported=false extra drops the level
 * to LIMITED. Media-button key presses also become gestures: two quick presses make one right
 * double tap, and a lone press becomes a right tap after a wait. Without a companion identifier
 * the handler starts at LIMITED.
 */
package com.gn.intelligentheadset;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;

import com.cylarex.jabraservice.JabraService;
import com.gn.intelligentheadset.gninternal.impl.discovery.LabeledDescriptor;
import com.gn.intelligentheadset.gninternal.impl.discovery.LeScanDescriptor;
import com.gn.intelligentheadset.subsys.IHSButtonHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 8: headset buttons. */
@RunWith(RobolectricTestRunner.class)
public class ButtonTest
{
    private final IhsHost host = new IhsHost();
    private final Headset headset = new Headset("00:11:22:33:44:AA", "GN IH Five");
    /**
     * CopyOnWriteArrayList lets waitFor read the list while entries are appended.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final IHSButtonHandler.IHSButtonListener listener = new IHSButtonHandler.IHSButtonListener()
    {
        @Override
        public void didPressIHSButton(IHSButtonHandler handler, IHSButtonHandler.IHSButton button, IHSButtonHandler.IHSButtonEvent event)
        {
            heard.add(button + " " + event);
        }

        @Override
        public void buttonSupportLevelChanged(IHSButtonHandler handler, IHSButtonHandler.IHSButtonSupportLevel level)
        {
            heard.add(level.toString());
        }
    };

    private void press()
    {
        // A key-down of play/pause inside the media-button broadcast.
        host.app.sendBroadcast(new Intent(IHSButtonHandler.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        IhsHost.idle();
    }

    @Test
    public void serviceEventsAndMediaButtonPressesBecomeButtonGestures()
    {
        IHSButtonHandler buttons = host.connect(headset,
                new LabeledDescriptor(headset.address, "GN IH Five", "AA:BB:CC:DD:EE:01", "Desk")).getButtonHandler();
        buttons.addListener(listener);

        // Identifier ending 02 belongs to no connected headset, so code 0 yields nothing.
        host.app.sendBroadcast(new Intent(JabraService.ACTION_BUTTON).putExtra("identifier", "AA:BB:CC:DD:EE:02").putExtra("code", 0));
        // Code 12 from the matching identifier is heard as a left tap.
        host.app.sendBroadcast(new Intent(JabraService.ACTION_BUTTON).putExtra("identifier", "AA:BB:CC:DD:EE:01").putExtra("code", 12));
        host.app.sendBroadcast(new Intent(JabraService.ACTION_BUTTON).putExtra("identifier", "AA:BB:CC:DD:EE:01").putExtra("supported", false));
        // Two presses in a row become one right double tap, not two taps.
        press();
        press();
        IhsHost.idle();
        assertEquals(List.of("IHSButtonLeft IHSButtonEventTap", "LIMITED", "IHSButtonRight IHSButtonEventDoubleTap"), heard);

        press();
        // A lone third press is reported only after a wait, so the test polls for up to 2000 ms
        // rather than idling once.
        IhsHost.waitFor(() -> heard.size() == 4, 2000);
        assertEquals("IHSButtonRight IHSButtonEventTap", heard.get(3));
    }

    @Test
    public void withoutTheCompanionServiceSupportIsLimited()
    {
        IHSButtonHandler buttons = host.connect(headset, new LeScanDescriptor(headset.address, "GN IH Five")).getButtonHandler();
        // A scan descriptor has no companion identifier, and support is LIMITED straight after
        // connect.
        assertEquals(IHSButtonHandler.IHSButtonSupportLevel.LIMITED, buttons.getButtonSupportLevel());
    }
}
