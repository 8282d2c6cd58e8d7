/*
 * Unlike Nokia's class, this defines no soft-key constants and does not reject addCommand.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's own Nokia UI API, which no package registry serves. A canvas that
 * fills the whole display through MIDP 2.0 full-screen mode, so that the soft keys reach
 * keyPressed as key codes instead of commands.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		super();
		setFullScreenMode(true);
	}

}
