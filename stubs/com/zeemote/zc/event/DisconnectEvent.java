// Stand-in for the Zeemote controller SDK (com.zeemote.zc), which is not served: only the members the program calls.
package com.zeemote.zc.event;

import com.zeemote.zc.Controller;

public class DisconnectEvent extends ControllerEvent {
	public DisconnectEvent(Controller controller) {
		super(controller);
	}
}
