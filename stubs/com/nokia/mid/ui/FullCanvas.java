// Stand-in for the Nokia UI API's com.nokia.mid.ui.FullCanvas, which no package registry serves.
// Only what the MIDlet uses: a Canvas that takes the whole screen, so the soft keys reach
// keyPressed as -6 (left) and -7 (right).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
