package net.ce;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Labels of the program. init(name) loads two bundles from the class path: "<name>.gui" (texts
 * of the interface) and "<name>.asset" (names and texts of the game data: maps, items, runes,
 * challenges...). A key missing from its bundle throws MissingResourceException, except through
 * getIfAny. isFR, isES and getZone read the default locale and work before init.
 */
public class I18N {

	/**
	 * The on-screen keyboard layout: LATIN is QWERTY, EU_LATIN is AZERTY.
	 */
	public enum Zone {
		LATIN, EU_LATIN
	}

	/**
	 * Progress of the current challenge: count of howMany things named what (an item label or a
	 * mob name). what is null when the challenge counts nothing.
	 */
	public static class Counter {
		public String what;
		public short count;
		public short howMany;

		public void reset() {
			what = null;
			count = 0;
			howMany = 0;
		}
	}

	/**
	 * A count at the end of a challenge line: a number, then the name of what is counted up to
	 * the end of the line (a final '.' or '!' aside), e.g. "Bring back 3 Potion".
	 */
	private static final Pattern COUNT = Pattern.compile("(\\d+) +([^\\d]+?) *[.!]?$");

	private static ResourceBundle gui;
	private static ResourceBundle asset;

	public static void init(String name) {
		gui = ResourceBundle.getBundle(name + ".gui");
		asset = ResourceBundle.getBundle(name + ".asset");
	}

	public static String getGUILabel(String key) {
		return gui.getString(key);
	}

	public static String getAssetLabel(String key) {
		return asset.getString(key);
	}

	/**
	 * The asset label of key, or null when there is none.
	 */
	public static String getIfAny(String key) {
		return asset.containsKey(key) ? asset.getString(key) : null;
	}

	public static boolean isFR() {
		return "fr".equals(Locale.getDefault().getLanguage());
	}

	public static boolean isES() {
		return "es".equals(Locale.getDefault().getLanguage());
	}

	public static Zone getZone() {
		return isFR() ? Zone.EU_LATIN : Zone.LATIN;
	}

	/**
	 * The first line of challenge n of a map: asset key "challenge.<map>.<n>.1", or its variant
	 * for the device ("challenge.<map>.<n>.1.<device>", device sr, mr or wr) when there is one.
	 */
	public static String get1stChallengeLine(String device, short map, byte challenge) {
		return getChallengeLine(device, map, challenge, 1);
	}

	/**
	 * The second line, as the first with ".2"; empty when the challenge has none.
	 */
	public static String get2ndChallengeLine(String device, short map, byte challenge) {
		String line = getChallengeLine(device, map, challenge, 2);
		return line != null ? line : "";
	}

	private static String getChallengeLine(String device, short map, byte challenge, int line) {
		String key = "challenge." + map + "." + challenge + "." + line;
		String text = getIfAny(key + "." + device);
		if (text == null)
			text = line == 1 ? getAssetLabel(key) : getIfAny(key);
		return text;
	}

	/**
	 * Sets what and howMany from the count at the end of the line (see COUNT); a line without
	 * one resets the counter.
	 */
	public static void setCounterIfAny(String line, Counter counter) {
		Matcher m = COUNT.matcher(line);
		if (m.find()) {
			counter.what = m.group(2);
			counter.howMany = Short.parseShort(m.group(1));
		} else {
			counter.reset();
		}
	}

	/**
	 * "what count/howMany", e.g. "Potion 2/3".
	 */
	public static String getCountString(Counter counter) {
		return counter.what + " " + counter.count + "/" + counter.howMany;
	}
}
