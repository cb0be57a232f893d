/*
 * Stand-in for the Zeemote controller SDK (com.zeemote.zc, proprietary, not published): only the
 * members the app calls. No controller hardware is reached, so nothing connects; the joystick
 * adapter turns joystick events into button events as the app expects.
 */
package com.zeemote.zc.event;

public class ButtonEvent extends ControllerEvent {
    private final int buttonId;
    private final int gameAction;
    public ButtonEvent(Object source, int buttonId, int gameAction) {
        super(source);
        this.buttonId = buttonId;
        this.gameAction = gameAction;
    }
    public int getButtonID() { return buttonId; }
    public int getButtonGameAction() { return gameAction; }
}
