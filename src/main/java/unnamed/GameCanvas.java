package unnamed;

import com.hellomoto.fullscreen.FullCn;
import com.ixvovio.game.GameMIDletMono2;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main full-screen canvas: painting, key and command input.
public final class GameCanvas extends FullCn implements CommandListener {
	private Image buffer;
	
	private Graphics bufferGraphics;
	
	public Graphics screenGraphics;
	
	public static int width;
	
	public static int height;
	
	public static boolean needsRedraw;
	
	public static int fadeCounter = 0;
	
	// paint() does nothing while this is set; it is set again on every paint.
	public static boolean canPaint = true;
	
	// False while a paint is in progress.
	public static boolean paintIdle = true;
	
	// Paint into an off-screen image first.
	public static boolean useBuffer = false;
	
	public GameCanvas() {
		setFullScreenMode(true);
		GameCanvas.width = getWidth();
		GameCanvas.height = getHeight();
		
		if (useBuffer) {
			buffer = Image.createImage(width, height);
			bufferGraphics = buffer.getGraphics();
		}
	}
	
	public final void paint(Graphics g1) {
		if (canPaint) {
			return;
		}
		
		// Set before drawing, so further paint calls are skipped until something clears it again.
		canPaint = true;
		paintIdle = false;
		
		if (useBuffer) {
			screenGraphics = g1;
			// Drawing goes to the off-screen image; screenGraphics keeps the real target for the
			// copy at the end.
			g1 = bufferGraphics;
		}
		g1.setClip(0, 0, GameCanvas.width, GameCanvas.height);
		TextPainter.setGraphics(g1);
		// While cleaned is set, only a black screen with text 540 (or "*" before the texts are loaded) is shown.
		if (GameMIDletMono2.cleaned) {
			// Uses the current canvas size, not the cached width and height.
			int width = getWidth();
			int height = getHeight();
			g1.setClip(0, 0, width, height);
			g1.setColor(0x000000);
			g1.fillRect(0, 0, width, height);
			TextPainter.selectFont(TextPainter.fontDefault);
			String text = TextTable.texts == null ? "*" : TextTable.getText(540);
			TextPainter.drawString(text, width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER); 
		}
		if (!GameMIDletMono2.cleaned) {
			GameStateManager.render(g1);
			SoftKeys.paint(g1);
		}
		TextPainter.releaseGraphics();
		if (useBuffer) {
			screenGraphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		GameCanvas.needsRedraw = false;
		if (fadeCounter > 0) {
			// Counts down once per completed paint and stops at 0.
			fadeCounter--;
		}
		paintIdle = true;
	}
	
	public final void showNotify() {
		needsRedraw = true;
		repaint();
		serviceRepaints();
	}
	
	public final void hideNotify() {
		GameApp.stopSound();
		
		if (GameMIDletMono2.cleaned) {
			return;
		} 
		GameMIDletMono2.cleanupPending = true;
	}
	
	// Soft key commands are turned into the left and right soft key actions.
	public final void commandAction(Command c, Displayable d) {
		// Both checks run, so equal priorities press both soft keys.
		if (c.getPriority() == SoftKeys.leftPriority) {
			KeyInput.pressKey(0x400000);
		} 
		if (c.getPriority() == SoftKeys.rightPriority) {
			KeyInput.pressKey(0x800000);
		}
	}
	
	public final void KEYPRESSED(int keyCode) {
		// '*' leaves the cleaned screen.
		if (keyCode == KEY_STAR && GameMIDletMono2.cleaned) {
			needsRedraw = true;
			repaint();
			// Cleared after the repaint request; the key is then still passed on as input below.
			GameMIDletMono2.cleaned = false;
			serviceRepaints();
		}
		// With cheats on, '#' changes stat 17 of the selected slot by 200000.
		if (GameMIDletMono2.enableCheats && keyCode == KEY_POUND) {
			// Stat 0 picks the sign: 0 passes +200000, 1 passes -200000, other values do nothing.
			if (Battle.getStat(GameState.selected, 0) == 0) {
				Battle.updateStat(GameState.selected, 17, 200000);
			}
			if (Battle.getStat(GameState.selected, 0) == 1) {
				Battle.updateStat(GameState.selected, 17, -200000);
			}
		}
		KeyInput.pressKey(KeyInput.keyToAction(keyCode));
		GameStateManager.startThread();
	}
	
	public final void KEYRELEASED(int keyCode) {
		KeyInput.releaseKey(KeyInput.keyToAction(keyCode));
		GameStateManager.startThread();
	}	
	
	public final void sizeChanged(int width, int height) {
		GameCanvas.width = width;
		GameCanvas.height = height;
		
		if (useBuffer) {
			buffer = null;
			// The buffer is recreated at the new size; the old contents are not kept.
			buffer = Image.createImage(GameCanvas.width, GameCanvas.height);
			bufferGraphics = buffer.getGraphics();
		}
	}
}
