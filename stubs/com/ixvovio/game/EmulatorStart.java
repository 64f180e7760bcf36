/*
 * Start class for MicroEmulator 2.0.4, not part of the game. The emulator calls a canvas's
 * showNotify before it sets Display.current, so the game canvas's showNotify -> serviceRepaints
 * throws on the emulator's event thread and no key or paint arrives afterwards. Making an empty
 * Form current first means the canvas is shown as a switch from a current displayable.
 */
package com.ixvovio.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public class EmulatorStart extends GameMIDletMono2 {
	public EmulatorStart() {
		Display.getDisplay(this).setCurrent(new Form(""));
	}
}
