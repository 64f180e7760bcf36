package unnamed;

import com.hellomoto.fullscreen.FullCn;
import com.ixvovio.game.GameMIDletMono2;

// Maps key codes to action bits and collects pressed actions.
public final class KeyInput {
	private static Object lock = new Object();
	
	// Actions taken over by the last flushKeys().
	public static int heldKeys;
	// Action of the last key press; cleared on release.
	public static int lastKeys;
	// Actions pressed since the last flushKeys().
	public static int pendingKeys;
	
	public static int fireKeyCode = -8;
	
	// Action bit per game action or key code; -1 where none.
	private static int[] keyMap = new int[] {
		-1, 1, 2, -1, -1, 4, 8, -1, 16, 32,
		64, 128, 256, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
		-1, -1, -1, -1, -1, 512, -1, -1, -1, -1, 
		-1, -1, 1024, -1, -1, -1, -1, -1, 0x800, 0x1000,
		0x2000, 0x4000, 0x8000, 0x10000, 0x20000, 0x40000, 0x80000, 0x100000, -1, -1
	};
	
	// Action groups; a pressed action is widened to the whole group.
	public static final int[] actionMasks = new int[] {0x2001, 0x80008, 0x8002, 0x20004, 0x10010};
	
	// Key presses are ignored until this time.
	public static long ignoreUntil = -1L;
	
	// Returns the action bit for a key code, or -1.
	public static final int keyToAction(int code) {
		int r = -1;
		if (code == SoftKeys.leftKeyCode || code == -SoftKeys.leftKeyCode) {
			r = 0x400000;
		}
		else if (code == SoftKeys.rightKeyCode || code == -SoftKeys.rightKeyCode) {
			r = 0x800000;
		}
		else if (code == fireKeyCode) {
			r = 0x200000;
		}
		else {
			// Negative codes go through getGameAction; a code outside the table gives -1.
			if (code < 0) {
				code = ((FullCn)GameApp.gameScreen).getGameAction(code);
			}
			if (code > -1 && code < keyMap.length) {
				r = keyMap[code];
			}
		}
		return r;
	}
	
	// Replaces mask by the last action group it touches.
	private static int pickActionMask(int mask) {
		int t = actionMasks[0];
		if ((mask & t) != 0) {
			mask = t;
		}	
		t = actionMasks[1];
		if ((mask & t) != 0) {
			mask = t;
		}	
		t = actionMasks[2];
		if ((mask & t) != 0) {
			mask = t;
		}	
		t = actionMasks[3];
		if ((mask & t) != 0) {
			mask = t;
		}	
		t = actionMasks[4];	
		if ((mask & t) != 0) {
			mask = t;
		}	
		return mask;
	}
	
	// Clears the input and ignores key presses for delay.
	public static final void resetInput(int delay) {
		ignoreUntil = GameMIDletMono2.currentFrameTime + delay;
		heldKeys = 0;
		pendingKeys = 0;
	}
	
	public static final void pressKey(int clickElement) {
		if (ignoreUntil > GameMIDletMono2.currentFrameTime) {
			return;
		}
		if (clickElement > 0) {
			int tem = pickActionMask(clickElement);
			synchronized(lock) {
				pendingKeys |= tem;
			}
			lastKeys = tem;	
			GameStateManager.startThread();
		}
	}
	
	public static final void releaseKey(int code) {
		if (code > 0) {
			synchronized(lock) {
				// Only lastKeys is cleared; pendingKeys keeps the press until flushKeys, so a
				// short tap is not lost.
				lastKeys = 0;
				return;
			}
		}
	}

	// Moves the pending actions to heldKeys.
	public static final void flushKeys() {
		synchronized(lock) {
			heldKeys = pendingKeys;
			pendingKeys = 0;
		}
	}
}
