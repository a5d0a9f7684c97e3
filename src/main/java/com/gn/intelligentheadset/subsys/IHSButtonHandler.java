/*
 * Declares the button API. Listeners registered through addListener receive each press as a button
 * and event pair, and also receive changes in support level, which getButtonSupportLevel reports
 * on demand.
 */
package com.gn.intelligentheadset.subsys;

public interface IHSButtonHandler {
    /**
     * The kinds of button events
     */
    public enum IHSButtonEvent {
	IHSButtonEventTap,
	IHSButtonEventPress,
	IHSButtonEventDoubleTap,
	IHSButtonEventNoEvent
    }
    public static final String ACTION_MEDIA_BUTTON = "com.gn.intelligentheadset.IHSButtonHandler.ACTION_MEDIA_BUTTON";
    
    public enum IHSButton {
	IHSButtonRight,
	IHSButtonLeft,
	IHSButtonNoButton
    }
    
    public enum IHSButtonSupportLevel {
	FULL,
	LIMITED
    }

    /**
     * Both callbacks have empty bodies, so a subclass overrides only the ones it needs.
     */
    public static abstract class IHSButtonListener {
	public void didPressIHSButton(IHSButtonHandler buttonHandler, IHSButton button, IHSButtonEvent event) { }
	public void buttonSupportLevelChanged(IHSButtonHandler buttonHandler,
					      IHSButtonSupportLevel newButtonSupportLevel) { }
    }

    public abstract void addListener(IHSButtonListener listener);

    public abstract void removeListener(IHSButtonListener listener);

    public abstract IHSButtonSupportLevel getButtonSupportLevel();

}
