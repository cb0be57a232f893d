// Stand-in for the Zeemote controller SDK (com.zeemote.zc), which is not served: only the members the program calls.
package com.zeemote.zc.event;

import com.zeemote.zc.Controller;

public class BatteryEvent extends ControllerEvent {
	private final int level;

	public BatteryEvent(Controller controller, int level) {
		super(controller);
		this.level = level;
	}

	public int getLevel() {
		return level;
	}
}
