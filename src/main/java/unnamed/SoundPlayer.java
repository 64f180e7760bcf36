package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
	private static SoundPlayer instance;
	
	private static boolean soundEnabled = true;
	
	private static boolean vibrationEnabled =  true;
	
	// The player currently playing, or null.
	private static Player currentPlayer = null;
	
	public static final void setSoundEnabled(boolean set) {
		soundEnabled = set;
	}
	
	public static final void setVibrationEnabled(boolean vb) {
		vibrationEnabled = vb;
	}
	
	private SoundPlayer() {
		instance = this;
	}
	
	/**
	 * Low 16 bits of a packed sound id.
	 */
	private static int lowWord(int i) {
		return i & 0xffff;
	}
	
	/**
	 * High bits of a packed sound id.
	 */
	private static int highWord(int i) {
		return i >> 16;
	}
	
	// MIME type for a media type code, or "" if unknown.
	private static String mimeTypeFor(int mediaType) {
		return  mediaType == 2 ? "audio/midi" : 
					(mediaType == 9 ? "audio/mpeg" : 
					 (mediaType == 10 ? "audio/x-wav" : "")
					);
	}
	
	// Creates and realizes a player at volume 50; returns null if it cannot be created.
	private static Player createPlayer(int type, int resourceId) {
		Player player; 
		try {
			InputStream ip = ResourceCache.openStream(type, resourceId);
			// The MIME type comes from the first argument, which play passes as the high word of
			// the packed id.
			player = Manager.createPlayer(ip, mimeTypeFor(type));
			player.addPlayerListener(instance);
		}
		catch (Exception e) {
			player = null;
		}
		try {
			// If creation failed, player is null here and the NullPointerException is swallowed,
			// so null is returned.
			player.realize();
			VolumeControl vc; 
			if ((vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl")) != null) {
				vc.setLevel(50);
			}
		}
		catch (Exception e2) {}
		
		return player;
	}
	
	// Plays a packed sound id once, unless sound is off or a player is already active.
	public static final synchronized void play(int SoundId, int muster) {
		if (!soundEnabled) {
			return;
		}
		if (SoundId == -1) {
			return;
		}
		// Playback ending does not clear currentPlayer; only stop() or a failed start does, so
		// later sounds are dropped until then.
		if (currentPlayer != null) {
			return;
		}
		stop();
		// Packed id: the high bits are the resource type, the low 16 bits the resource; e.g.
		// 0x2000D is type 2 (.mid), resource 13.
		int resourceId = lowWord(SoundId);
		
		// Sounds other than resources 1 and 2 play only in mode 3 with state 5.
		if (resourceId != 1 && resourceId != 2 && ((GameState.mode != 3 || GameStateManager.state != 5 || GameStateManager.state == 11) 
			|| GameStateManager.state == 9)) {
			return;
		}
		int type = highWord(SoundId);
		Player player = createPlayer(type, resourceId);
		
		try {
			if (player != null) {
				player.setLoopCount(1);
				player.prefetch();
				player.start();
				currentPlayer = player;
			}
		}
		catch (Exception e) {
			currentPlayer = null;
		}
	}
	
	public final void playerUpdate(Player player, String event, Object eventData) {
	}
	
	public static final boolean playEffect(int SoundId) {
		int type = highWord(SoundId);
		int resourceId = lowWord(SoundId);
		ResourceCache.unloadResource(type, resourceId);
		return true;
	}
	
	public static final void vibrate(Display d, int milis) {
		if (vibrationEnabled) {
			try {
				// Errors from the device vibrator are ignored.
				d.vibrate(milis);
			}
			catch (Exception e) {} 
		}
	}
	
	// Closes the current player, if any.
	public static final void stop() {
		if (currentPlayer != null) {
			try {
				currentPlayer.close();
				// Cleared again below so a failing close still drops the player.
				currentPlayer = null;
			}
			catch (Exception e) {}
			currentPlayer = null;
		}
	}	
}
