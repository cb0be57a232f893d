// Stand-in for the Zeemote controller SDK (com.zeemote.zc), which is not served: only the members the program calls.
package com.zeemote.zc.event;

import com.zeemote.zc.Controller;

public class ControllerEvent {
	private final Controller controller;

	public ControllerEvent(Controller controller) {
		this.controller = controller;
	}

	public Controller getController() {
		return controller;
	}
}
