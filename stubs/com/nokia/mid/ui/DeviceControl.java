// Stand-in for the Nokia UI API's DeviceControl: the backlight is a device, so this does nothing.
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
	}
}
