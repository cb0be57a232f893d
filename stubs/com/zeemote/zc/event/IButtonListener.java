// Stand-in for the Zeemote controller SDK (com.zeemote.zc), which is not served: only the members the program calls.
package com.zeemote.zc.event;

public interface IButtonListener {
	void buttonPressed(ButtonEvent evt);
	void buttonReleased(ButtonEvent evt);
}
