/*
 * Holds application-wide state in static fields and runs startup. start binds the Display and
 * GameCanvas, loads the text table for the current page unless paused, restores options and high
 * scores from record store "c", and makes the canvas current. Options are saved as record 1 and
 * five high scores as record 2, each as consecutive ints. Failed reads and failed writes delete
 * store "c"; the exception path of saveScores is the one case that does not. In debug builds a
 * failure also records debugMessage and switches to state 2.
 */
package unnamed;

import com.ixvovio.game.GameMIDletMono2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * 应用核心 — 显示管理、声音/振动、选项存档
 */
public final class GameApp
{
	public static GameCanvas gameScreen;
	public static GameMIDletMono2 midlet;
	public static Display display;


	/**
	 * Parallel arrays: shownFlags[i] records whether menuIds[i] has been shown, and
	 * checkAndMarkShown reads and sets it.
	 */
	public static int[] menuIds;
	public static boolean[] shownFlags;
	public static Displayable currentDisplayable;

	/**
	 * options[0] gates sound and options[1] gates vibration; 1 means on, 0 means off, and both
	 * default to on.
	 */
	public static int[] options;
	public static int[] highScores;

	static
	{
		gameScreen = null;
		midlet = null;
		display = null;
		menuIds = new int[] { 34, 41, 42, 55, 116, 117 };
		shownFlags = new boolean[] { false, false, false, false, false, false };
		currentDisplayable = null;
		options = new int[] { 1, 1 };
		highScores = new int[5];
	}

	/** 应用初始化 — 创建GameCanvas、加载选项/存档/图片缓存 */
	public static final void start(GameMIDletMono2 app)
	{
		midlet = app;
		display = Display.getDisplay(midlet);
		GameState.mode = -1;
		gameScreen = new GameCanvas();
		TextPainter.reset();
		KeyInput.flushKeys();
		TextPainter.init(false);
		if (!GameStateManager.paused)
		{
			try
			{
				InputStream resource = null;
				DataInputStream input = null;
				// The resource path is "/" followed by pageFiles[pageIndex]; this text load is
				// skipped while GameStateManager.paused is set.
				resource = midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(GameStateManager.pageFiles[GameStateManager.pageIndex]).toString());
				TextTable.loadTexts(input = new DataInputStream(resource));
				input.close();
			}
			catch (Exception e)
			{
				if (GameMIDletMono2.enableDebug == true)
				{
					GameMIDletMono2.debugMessage = new StringBuffer().append("AppInterface.init()\n").append(e.toString()).append("\n").append(e.getMessage()).toString();
					GameStateManager.setState(2);
				}
			}
		}
		SoftKeys.initCommands();
		// Options load before scores and before the canvas is shown, so SoundPlayer's sound and
		// vibration flags are set before anything can play.
		loadOptions();
		loadScores();
		ImageLoader.initCache();
		// Recording currentDisplayable here lets setDisplayable's identity check skip a redundant
		// switch back to the canvas.
		display.setCurrent(currentDisplayable = gameScreen);
		SoftKeys.bindCommands(-1, -1);
	}

	public static final void setDisplayable(Displayable target)
	{
		// Soft-key commands are unbound only on a real change, so setting the same screen again
		// leaves them bound.
		if (currentDisplayable != target)
		{
			SoftKeys.unbindCommands();
			Display shown = display;
			currentDisplayable = target;
			shown.setCurrent(target);
		}
	}

	public static final void startAt(int soundId, int loops)
	{
		// Negative ids are ignored; otherwise the current sound is stopped first, so a new sound
		// replaces the old one.
		if (soundId >= 0)
		{
			SoundPlayer.stop();
			SoundPlayer.play(soundId, loops);
		}
	}

	public static final void stopSound()
	{
		SoundPlayer.stop();
	}

	/** 振动 — 仅在振动选项开启时 */
	public static final void vibrate(int duration)
	{
		// This vibrates for the given duration. It does nothing when noVibration is set or the
		// vibration option is off.
		if (GameMIDletMono2.noVibration)
		{
			return;
		}
		if (options[1] != 0)
		{
			SoundPlayer.vibrate(display, duration);
		}
	}

	public static final String getOptionLabel(int index)
	{
		String label = null;
		// Returns null for an index past labelsA; otherwise labelsA when the option is exactly 1,
		// else labelsB.
		if (index < TextTable.labelsA.length)
		{
			boolean enabled = options[index] == 1;
			label = TextTable.labelsB[index];
			if (enabled)
			{
				label = TextTable.labelsA[index];
			}
		}
		return label;
	}

	/** 切换选项 — 涉及声音/振动开关 */
	public static final void toggleOption(int index, int ignored, boolean preview)
	{
		// A 0 becomes 1 and any other value becomes 0. Both flags are then pushed to SoundPlayer,
		// and a preview plays sound 131075 or a 350 ms vibration only for the option just switched
		// on.
		options[index] = options[index] == 0 ? 1 : 0;
		if (options[0] == 0)
		{
			SoundPlayer.stop();
		}
		SoundPlayer.setSoundEnabled(options[0] != 0);
		SoundPlayer.setVibrationEnabled(options[1] != 0);
		if (preview)
		{
			if (index == 0 && options[0] == 1)
			{
				startAt(131075, 0);
			}
			if (index == 1 && options[1] == 1)
			{
				vibrate(350);
			}
		}
		saveOptions();
	}

	public static final boolean saveOptions()
	{
		boolean saved = false;
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(buffer);
			for (int i = 0; i < options.length; i++)
			{
				output.writeInt(options[i]);
			}
			// writeRecord turns every exception into false; on false the whole store is deleted
			// rather than left half written.
			if (!(saved = RecordStoreUtil.writeRecord("c", 1, buffer.toByteArray())))
			{
				RecordStoreUtil.deleteStore("c");
			}
		}
		catch (Exception e)
		{
			if (GameMIDletMono2.enableDebug == true)
			{
				GameMIDletMono2.debugMessage = new StringBuffer().append("AppInterface.optionsSave()\n").append(e.toString()).append("\n").append(e.getMessage()).toString();
				GameStateManager.setState(2);
			}
			RecordStoreUtil.deleteStore("c");
		}
		return saved;
	}

	public static final void loadOptions()
	{
		try
		{
			DataInputStream input;
			// A null stream means no saved options, so the defaults stay. saveOptions then writes
			// record 1 either way; writeRecord pads missing records, so this works on a fresh
			// store.
			if ((input = RecordStoreUtil.openInputRecord("c", 1)) != null)
			{
				for (int i = 0; i < options.length; i++)
				{
					options[i] = input.readInt();
				}
				input.close();
			}
		}
		catch (Exception e)
		{
			if (GameMIDletMono2.enableDebug == true)
			{
				GameMIDletMono2.debugMessage = new StringBuffer().append("AppInterface.optionsLoad()\n").append(e.toString()).append("\n").append(e.getMessage()).toString();
				GameStateManager.setState(2);
			}
			RecordStoreUtil.deleteStore("c");
		}
		saveOptions();
		SoundPlayer.setSoundEnabled(options[0] != 0);
		SoundPlayer.setVibrationEnabled(options[1] != 0);
	}

	public static final void loadScores()
	{
		try
		{
			DataInputStream input;
			// With no scores record, saveScores(true) zeroes all five scores and writes them as
			// record 2.
			if ((input = RecordStoreUtil.openInputRecord("c", 2)) == null)
			{
				saveScores(true);
			}
			else
			{
				// Exactly five ints are read; a shorter record throws partway through, leaving
				// earlier entries updated, and the catch deletes the store.
				for (int i = 0; i < 5; i++)
				{
					highScores[i] = input.readInt();
				}
				input.close();
			}
		}
		catch (Exception e)
		{
			if (GameMIDletMono2.enableDebug == true)
			{
				GameMIDletMono2.debugMessage = new StringBuffer().append("AppInterface.loadScores()\n").append(e.toString()).append("\n").append(e.getMessage()).toString();
				GameStateManager.setState(2);
			}
			RecordStoreUtil.deleteStore("c");
		}
	}

	public static final boolean saveScores(boolean reset)
	{
		if (reset)
		{
			for (int i = 0; i < 5; i++)
			{
				highScores[i] = 0;
			}
		}
		boolean saved = false;
		try
		{
			ByteArrayOutputStream buffer = null;
			DataOutputStream output = null;
			buffer = new ByteArrayOutputStream();
			output = new DataOutputStream(buffer);
			for (int i = 0; i < 5; i++)
			{
				output.writeInt(highScores[i]);
			}
			if (!(saved = RecordStoreUtil.writeRecord("c", 2, buffer.toByteArray())))
			{
				RecordStoreUtil.deleteStore("c");
			}
		}
		catch (Exception e)
		{
			if (GameMIDletMono2.enableDebug == true)
			{
				GameMIDletMono2.debugMessage = new StringBuffer().append("AppInterface.saveScores()\n").append(e.toString()).append("\n").append(e.getMessage()).toString();
				GameStateManager.setState(2);
			}
		}
		return saved;
	}

	public static final boolean checkAndMarkShown(int menuId)
	{
		int index = 0;
		// A linear scan stops at the first matching id.
		for (index = 0; index < menuIds.length && menuId != menuIds[index]; index++)
		{
		}
		// The first call for an id marks it and returns false, because the assignment yields true
		// and is negated; every later call returns true.
		if (!shownFlags[index])
		{
			return !(shownFlags[index] = true);
		}
		return true;
	}
}
