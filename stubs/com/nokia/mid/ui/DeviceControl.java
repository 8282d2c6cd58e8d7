/*
 * Both calls accept any arguments and return at once.
 */
package com.nokia.mid.ui;

/**
 * Stand-in for the phone's own Nokia UI API, which no package registry serves. Backlight and
 * vibration are device calls that do nothing here.
 */
public class DeviceControl {

	public static void setLights(int light, int level) {
	}

	public static void startVibra(int frequency, long duration) {
	}

}
