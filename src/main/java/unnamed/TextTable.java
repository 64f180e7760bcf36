/*
 * Loads the game's strings from a stream and hands them out by id, replacing %U tokens with
 * arguments. loadTexts fills texts, completes a few entries in place by formatting them with
 * formatArgs, and builds labelsA and labelsB. Everything else reads texts, so loading must come
 * first.
 */
package unnamed;

import com.ixvovio.game.GameMIDletMono2;

import java.io.DataInputStream;

/**
 * Handles the string table
 */
public final class TextTable {
	public static String[] texts;
	/**
	 * Shared arguments: in multi-argument formatting every non-null slot fills the next %U, so
	 * callers null their slots after use.
	 */
	public static String[] formatArgs = new String[8];
	public static String[] labelsA;
	public static String[] labelsB;

	/**
	 * Reads an int count and then that many readUTF strings; the direct indexing below needs at
	 * least 440 entries.
	 */
	public static final int loadTexts(DataInputStream stream) throws Exception {
		texts = null;
		int textCount = stream.readInt();
		texts = new String[textCount];

		// ---Text table
		for (int i = 0; i < texts.length; ++i) {
			texts[i] = stream.readUTF();
		}

		// ---Format text
		formatArgs[0] = texts[296];
		formatArgs[1] = GameMIDletMono2.appVersion;
		texts[0] = getFormattedText(0, formatArgs);
		formatArgs[1] = null;

		formatArgs[0] = GameTables.formatNumber(50, true);
		texts[85] = getFormattedText(85, formatArgs);
		formatArgs[0] = null;

		String[] arg = {"2", "4", "6", "8", "5/", "", "*"};
		try {
			for (int i = 0; i < arg.length; ++i) {
				formatArgs[i] = arg[i];
			}
		}
		catch (Exception e) {
			System.out.println(e.toString());
		}
		formatArgs[5] = getText(464);
		texts[20] = getFormattedText(20,
				formatArgs);

		for (int i = 0; i < arg.length; ++i) {
			formatArgs[i] = null;
		}

		// Entries 438 and 439 survive only inside these labels; getText returns null for them
		// afterwards.
		labelsA = new String[]{
				(getText(438) + getText(2)),
				(getText(439) + getText(2))
		};

		labelsB = new String[]{
				(getText(438) + getText(3)),
				(getText(439) + getText(3))
		};

		// Free resources
		texts[439] = texts[438] = null;

		return texts.length;
	}

	/**
	 * Ids past the table give a "No text: id" placeholder instead of throwing.
	 */
	public static final String getText(int id) {
		return id < texts.length ? texts[id] : ("No text: " + id);
	}

	/**
	 * Copies the text, then replaces the first remaining %U once per argument. Example: "%U of %U"
	 * with {"3", "5"} gives "3 of 5".
	 */
	public static final String getFormattedText(int id, String[] args) {
		String result = new String(getText(id));

		if (args.length == 1) {
			result = replaceToken(result, "%U", args[0]);
		}
		else {
			for (int i = 0; i < args.length; ++i) {
				if (args[i] != null) {
					result = replaceToken(result, "%U", args[i]);
				}
			}
		}

		return result;
	}

	public static final String getTextWithArg(int id, String arg) {
		String[] args = new String[1];

		args[0] = arg;

		return getFormattedText(id, args);
	}

	/**
	 * Replaces only the first occurrence; a string without the token is returned unchanged.
	 */
	public static final String replaceToken(String str,
			String oldToken, String newToken) {
		String result = null;
		int index = 0;

		if ((index = str.indexOf(oldToken)) != -1) {
			result = str.substring(0, index) + newToken
					+ str.substring(index + oldToken.length());
		}
		else {
			result = str;
		}

		return result;
	}
}
