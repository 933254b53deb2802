/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui.FullCanvas), which no
 * registry serves: a MIDP 2.0 Canvas that is in full-screen mode from its
 * constructor on.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
