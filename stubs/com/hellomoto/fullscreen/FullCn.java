/* Stand-in for the handset vendor's full-screen canvas: forwards MIDP key events to the upper-case hooks. */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
	protected void keyPressed(int keyCode) {
		KEYPRESSED(keyCode);
	}

	protected void keyReleased(int keyCode) {
		KEYRELEASED(keyCode);
	}

	public abstract void KEYPRESSED(int keyCode);

	public abstract void KEYRELEASED(int keyCode);
}
