/*
 * Holds the client's settings in a static string map, loaded from cfg.properties or, on first
 * launch, from the bundled default under ui, and written back as key=value lines by save. load
 * must run first: it fills the map, then derives chat channel, inventory mode, pad side, master
 * volume and the bloom handler from it, writing normalised values back. loadServers merges server
 * entries into the same map, while map names sit in a separate map that getMap loads lazily.
 * Stored passwords pass through a byte-wise salt and unsalt pair keyed by SALT.
 */
package net.valrofen.util;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.logging.Level;

import net.ce.CE;
import net.ce.CESoundHandler;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.Log;
import net.ce.gfx.Fx3D;
import net.britenix.util.FileLineReader;
import net.britenix.util.FileLineWriter;

public class Conf {
	public static final String SERVER_LAST = "server.last";
	public static final String SERVER_DEFAULT = "server.default";
	public static final String SERVER_GAME_PORT = "server.game.port.";
	public static final String SERVER_GAME_DOMAIN = "server.game.domain.";
	public static final String SERVER_SOCIAL_PORT = "server.social.port.";
	public static final String SERVER_SOCIAL_DOMAIN = "server.social.domain.";

	public static final String AUDIO = "audio";
	private static final String CFG_PROPERTIES = "cfg.properties";
	private static final String SRV_PROPERTIES = "server.dat";
	private static final String PASS = "pass";
	// placeholder salt values
	private static final byte[] SALT = {0, 0, 0, 0, 0, 0, 0, 0};
	private static final String USER = "user";

	public static final String CTRL_DOWN = "ctrl.down",CTRL_UP = "ctrl.up",CTRL_RIGHT = "ctrl.right",CTRL_LEFT = "ctrl.left",CTRL_ATTACK = "ctrl.attack",CTRL_CHAT = "ctrl.chat",CTRL_AUTO_SEL = "ctrl.autoSel",
			CTRL_RECAST = "ctrl.recast",CTRL_NEXT_BAR = "ctrl.nextBar",CTRL_PREV_BAR = "ctrl.prevBar",CTRL_PREV_ITEM = "ctrl.prevItem",CTRL_NEXT_ITEM = "ctrl.nextItem";
	public static final String RENDERING = "rendering";
	private static HashMap<String, String> conf;
	private static final String CTRL = "ctrl.";
	private static final String EQUAL = "=";
	private static final String OUYA = ".ouya";
	private static HashMap<String, String> maps;
	static boolean invFarmMode;
	static int chatMode;
	static boolean ctrlLeft;
	public static boolean firstLaunch = false;

	/**
	 * Rewrites the whole file from the map on each call, in HashMap iteration order. Failures are
	 * logged, not thrown.
	 */
	public static void save() {
		try {
			FileLineWriter flw = new FileLineWriter();

			for (String key : conf.keySet()) {
				flw.writeLine(key + EQUAL + conf.get(key));
			}
			CE.getAssetFileHandle(CFG_PROPERTIES).writeBytes(flw.getAppendBuffer(), false);
			flw.close();
		} catch (Exception e) {
			Log.log("Unable to save configuration", e, Level.WARNING);
		}
	}

	/**
	 * 0 gives the map channel, 1 world, and 2 the talent.0 asset label; any other value falls back
	 * to world.
	 */
	public static String getChatLabel(int val) {
		switch (val) {
			case 0 :
				return I18N.getGUILabel("chat.channel.map");
			case 1 :
				return I18N.getGUILabel("chat.channel.world");
			case 2 :
				return I18N.getAssetLabel("talent.0");
			default :
				return I18N.getGUILabel("chat.channel.world");
		}
	}

	/**
	 * Reverses setChatChannel's strings: "local" gives 0, "none" gives 2, and "world", null or
	 * anything unknown gives 1.
	 */
	public static int parseChatMode(String val) {
		int i = 1;
		if (!"world".equals(val)) {
			if ("local".equals(val)) {
				i = 0;
			} else if ("none".equals(val)) {
				i = 2;
			}
		}
		return i;
	}

	/**
	 * Load the configuration file if found, else the default one.
	 * 
	 * @throws IOException
	 */
	public static void load() throws IOException {

		loadConf();

		// Each setter below stores the parsed flag and also writes the normalised string back into
		// conf. So a missing invMode becomes "farm", and a first launch forces the pad to "left".
		String cfgChannel = Conf.getValue("chatchan");
		Conf.setChatChannel(parseChatMode(cfgChannel));
		String invMode = Conf.getValue("invMode");
		Conf.setInvMode(invMode == null || ("farm".equals(invMode)));

		// Determine ctrl pad location
		String ctrl = Conf.getValue("ctrlPad");
		Conf.setCtrlPad(firstLaunch || (ctrl != null && "left".equals(ctrl)));

		// flush map for lazy init
		maps = null;

		CESoundHandler.masterVolume = getVolume();

		// Cheap rendering installs a bloom handler whose methods do nothing; otherwise capture and
		// render go to Fx3D.bloom.
		if (isCheapRendering()) {
			Fx3D.bloomHandler = new Fx3D.BloomHandler() {

				@Override
				public void startCapture() {
				}

				@Override
				public void render() {
				}
			};
		} else {
			Fx3D.bloomHandler = new Fx3D.BloomHandler() {

				@Override
				public void startCapture() {
					Fx3D.bloom.capture();
				}

				@Override
				public void render() {
					Fx3D.bloom.render();
				}
			};
		}
	}

	/**
	 * Sets the ctrl pad location
	 * 
	 * @param left
	 */
	public static void setCtrlPad(boolean left) {
		ctrlLeft = left;
		if (left) {
			conf.put("ctrlPad", "left");
		} else {
			conf.put("ctrlPad", "right");
		}
	}

	/**
	 * Sets INVENTORY FARM MODE or combat mode
	 * 
	 * @param farm
	 */
	public static void setInvMode(boolean farm) {
		invFarmMode = farm;
		if (farm) {
			conf.put("invMode", "farm");
		} else {
			conf.put("invMode", "combat");
		}
	}

	/**
	 * Sets chatmode: 0 for local, 1 for world, anything else for none
	 * 
	 * @param mode
	 */
	public static void setChatChannel(int mode) {
		chatMode = mode;

		switch (mode) {
			case 0 :
				conf.put("chatchan", "local");
				break;
			case 1 :
				conf.put("chatchan", "world");
				break;
			default :
				conf.put("chatchan", "none");
				break;
		}
	}

	public static void loadServers() throws IOException {
		InputStream srvFile = CE.getAssetFileHandle(SRV_PROPERTIES).read();
		try {
			new FileLineReader() {

				@Override
				public void doOnReadLine(String line) throws Exception {
					// Limit -1 keeps trailing empty fields, so "a=" stores an empty value. A line
					// without = throws and surfaces as IOException, and a value containing = is
					// cut at its second =.
					String[] arg = line.split(EQUAL, -1);
					conf.put(arg[0], arg[1]);
				}
			}.parse(srvFile);
		} catch (Exception e) {
			throw new IOException("Unable to load server list from file", e);
		}
	}

	private static void loadConf() throws IOException {
		FileHandle fhcfg = CE.getAssetFileHandle(CFG_PROPERTIES);
		InputStream cfgFile;
		conf = new HashMap<String, String>();
		// On Android with no saved file, rendering is set to cheap first. A rendering line in the
		// default file still overrides it, because that file is read afterwards.
		if (GUI.android && !fhcfg.exists()) {
			Conf.setRendering(true);
		}
		// Falls back to the bundled default and sets firstLaunch, which load uses to put the pad
		// on the left.
		if (CE.getAssetFileHandle(CFG_PROPERTIES).exists()) {
			cfgFile = CE.getAssetFileHandle(CFG_PROPERTIES).read();
		} else {
			cfgFile = Gdx.files.getFileHandle("ui" + File.separator + CFG_PROPERTIES, Files.FileType.Internal).read();
			firstLaunch = true;
		}
		try {
			new FileLineReader() {

				@Override
				public void doOnReadLine(String line) throws Exception {
					// Splits at the first =, so values may themselves contain =; lines without one
					// are skipped.
					int idx = line.indexOf(EQUAL);
					if (idx != -1) {
						String key = line.substring(0, idx);
						String val = line.substring(idx + 1, line.length());
						conf.put(key, val);
					}
				}
			}.parse(cfgFile);
		} catch (Exception e) {
			throw new IOException("Unable to load conf file", e);
		}
	}

	private static void loadMap() throws IOException {
		maps = new HashMap<String, String>();
		try {
			new FileLineReader() {

				@Override
				public void doOnReadLine(String line) throws Exception {
					// Blank lines are skipped. split without a limit drops trailing empty fields,
					// so a line such as "map.3=" throws and fails the whole load.
					if (line.trim().length() > 0) {
						String[] arg = line.split("=");
						maps.put(arg[0], arg[1]);
					}
				}
			}.parse(CE.getAssetFileHandle("map.properties").read());
		} catch (Exception e) {
			throw new IOException("Unable to load map file ", e);
		}
	}

	/**
	 * Builds the key as "map." plus the id, so id 7 reads map.7; returns null if absent.
	 */
	public static String getMap(int id) throws IOException {
		if (maps == null) {
			loadMap();
		}
		return maps.get("map." + String.valueOf(id));
	}

	/**
	 * On OUYA the key gets the .ouya suffix, so ctrl.up becomes ctrl.up.ouya. Throws
	 * NumberFormatException if the key is absent or not numeric.
	 */
	public static int getCharCode(String key) {
		if (GUI.ouya) {
			key += OUYA;
		}
		return Integer.parseInt(conf.get(key));
	}

	/**
	 * Returns true when a salt-then-unsalt round trip does not give the string back, for example
	 * when getBytes replaces characters outside Latin-1.
	 */
	public static boolean invalidEncodedChar(String s) {
		boolean z = true;

		try {

			if (s.equals(unsalt(salt(s)))) {
				z = false;
			}

		} catch (UnsupportedEncodingException e) {}
		return z;
	}

	/**
	 * Encodes the password the same way salt does. If Latin1 is unsupported nothing is stored, not
	 * even the user.
	 */
	public static void setLastAccount(String user, String password) {
		byte[] pass;
		try {
			pass = password.getBytes("Latin1");
		} catch (UnsupportedEncodingException e) {
			return;
		}
		byte[] out = new byte[pass.length];

		for (int i = 0; i < pass.length; i++) {
			// The sum is taken in a short so it cannot overflow a byte, and above 127 it wraps by
			// subtracting 127: 120 + 10 = 130 becomes 3. Each byte indexes SALT, so the input may
			// not be longer than SALT.
			short sum = (short) (pass[i] + SALT[i]);
			if (sum > 127) {
				out[i] = (byte) (sum - (127));
			} else {
				out[i] = (byte) (sum);
			}
		}

		conf.put(USER, user);
		try {
			conf.put(PASS, new String(out, "Latin1"));
		} catch (UnsupportedEncodingException e) {
		}
	}

	public static void clearLastAccount() {
		/* remove stored account */
		conf.remove(USER);
		conf.remove(PASS);
	}

	public static String getLastUser() {
		return conf.get(USER);
	}

	public static String unsalt(String word) throws UnsupportedEncodingException {
		byte[] in = word.getBytes("Latin1");
		byte[] out = new byte[in.length];
		for (int i = 0; i < in.length; i++) {
			// Undoes salt: a byte below its SALT entry was wrapped, so 127 - SALT[i] is added
			// back; 3 with a salt of 10 gives 120.
			if (in[i] < SALT[i]) {
				out[i] = (byte) (in[i] + ((127) - SALT[i]));
			} else {
				out[i] = (byte) (in[i] - SALT[i]);
			}
		}
		return new String(out, "latin1");
	}

	public static String salt(String word) throws UnsupportedEncodingException {
		byte[] in = word.getBytes("latin1");
		byte[] out = new byte[in.length];
		for (int i = 0; i < in.length; i++) {
			short sum = (short) (in[i] + SALT[i]);
			if (sum > 127) {
				out[i] = (byte) (sum - (127));
			} else {
				out[i] = (byte) (sum);
			}
		}
		return new String(out, "latin1");
	}

	/**
	 * Returns null when no password is stored, and an empty string if decoding is unsupported.
	 */
	public static String getLastPassword() {
		String pass = conf.get(PASS);
		String s;
		if (pass != null) {
			s = "";
			try {
				s = unsalt(pass);
			} catch (UnsupportedEncodingException e) {}
		} else {
			s = null;
		}

		return s;
	}

	/**
	 * Collects ctrl.* keys for the current platform: on OUYA only those ending in .ouya, elsewhere
	 * only those without that suffix.
	 */
	public static HashMap<String, String> getAllKeys() {
		HashMap<String, String> keyMap = new HashMap<String, String>();
		for (String key : conf.keySet()) {
			if (key.startsWith(CTRL)) {
				if (GUI.ouya == key.endsWith(OUYA)) {
					keyMap.put(key, conf.get(key));
				}
			}
		}
		return keyMap;
	}

	/**
	 * Deletes the saved file and reloads, so the bundled defaults come back and firstLaunch is
	 * set.
	 */
	public static void reset() {
		try {
			CE.getAssetFileHandle(CFG_PROPERTIES).delete();
			Conf.load();
		} catch (IOException e) {
			Log.log("Unable to reset conf", e, Level.WARNING);
		}
	}

	public static void setCharCode(String key, String code) {
		conf.put(key, code);
	}

	public static void setVolume(float v) {
		conf.put(AUDIO, String.valueOf(v));
	}

	public static void setRendering(boolean cheap) {
		conf.put(RENDERING, cheap ? "cheap" : "best");
	}

	public static float getVolume() {
		String v = conf.get(AUDIO);
		// A missing audio key means full volume 1.
		return (v != null ? Float.parseFloat(v) : 1f);
	}

	public static boolean isCheapRendering() {
		String r = conf.get(RENDERING);
		return (r != null ? r.equals("cheap") : false);
	}

	public static String getValue(String key) {
		return conf.get(key);
	}

	public static String getValue(String key, int idx) {
		return conf.get(key + idx);
	}

	public static void setLastServer(byte idx) {
		conf.put(SERVER_LAST, String.valueOf(idx));
	}

	/**
	 * Appends idx to the key, so SERVER_GAME_PORT with idx 2 reads server.game.port.2; throws if
	 * that entry is absent.
	 */
	public static int getValueAsInt(String key, byte idx) {
		return Integer.parseInt(conf.get(key + idx));
	}

	/**
	 * Falls back to server.default, which must be present and parse as a byte.
	 */
	public static byte getLastServer() {
		String v = getValue(SERVER_LAST);
		return (v != null ? Byte.parseByte(v) : Byte.parseByte(getValue(SERVER_DEFAULT)));
	}

	/**
	 * Reports fullscreen unless a window.mode file exists in the user's home directory.
	 */
	public static boolean isFullScreen() {
		boolean z = true;
		try {
			String usrdir = System.getProperty("user.home");
			File f = new File(usrdir + File.separator + "window.mode");
			if (f.exists()) {
				z = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return z;
	}

	public static boolean isCtrlLeft() {
		return ctrlLeft;
	}

	public static int getChatMode() {
		return chatMode;
	}

	public static boolean isInvFarMode() {
		return invFarmMode;
	}

}
