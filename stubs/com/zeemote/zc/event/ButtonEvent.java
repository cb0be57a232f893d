// Stand-in for the Zeemote controller SDK (com.zeemote.zc), which is not served: only the members the program calls.
package com.zeemote.zc.event;

import com.zeemote.zc.Controller;

/** A button; joystick directions come as button -1 with their game action (1 up, 2 down, 3 left, 4 right). */
public class ButtonEvent extends ControllerEvent {
	private final int buttonId;
	private final int gameAction;

	public ButtonEvent(Controller controller, int buttonId, int gameAction) {
		super(controller);
		this.buttonId = buttonId;
		this.gameAction = gameAction;
	}

	public int getButtonID() {
		return buttonId;
	}

	public int getButtonGameAction() {
		return gameAction;
	}
}
