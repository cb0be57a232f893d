// Stand-in for the Zeemote controller SDK (com.zeemote.zc), which is not served: only the members the program calls.
package com.zeemote.zc.event;

public interface IJoystickListener {
	void joystickMoved(JoystickEvent evt);
}
