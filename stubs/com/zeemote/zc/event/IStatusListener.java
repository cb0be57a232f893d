// Stand-in for the Zeemote controller SDK (com.zeemote.zc), which is not served: only the members the program calls.
package com.zeemote.zc.event;

public interface IStatusListener {
	void batteryUpdate(BatteryEvent evt);
	void connected(ControllerEvent evt);
	void disconnected(DisconnectEvent evt);
}
