/*
 * Starts a headless libGDX application once, initialises I18N and reads every .java file under
 * src/main/java into one string. Each test scans that string with regular expressions for literal
 * asset names, skin lookups or label keys. It calls the program's own loader on each name through
 * check, which records any exception in missing. Each test ends by comparing missing with an empty
 * list, so one failure message names every absent file, style or key.
 */
package net.valrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.mock.audio.MockMusic;
import com.badlogic.gdx.backends.headless.mock.audio.MockSound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

import net.ce.CE;
import net.ce.GUI;
import net.ce.I18N;
import net.valrofen.common.Character;
import net.valrofen.common.SkillCfg;
import net.valrofen.util.GameHelper;
import net.valrofen.util.SoundHandler;

/**
 * Every ui file, skin style and label that src/main/java names by a literal loads through the
 * program's own loaders, headless. Each failure is listed, not only the first.
 */
public class UiAssetsTest {

	private static String sources;
	/**
	 * JUnit 4 builds a new instance for each test method, so every test starts with an empty list.
	 */
	private final List<String> missing = new ArrayList<>();

	@BeforeClass
	public static void headless() throws Exception {
		new HeadlessApplication(new ApplicationAdapter() {
		});
		// Assigned after the application is built, so this GL replaces whatever the backend set.
		Gdx.gl = Gdx.gl20 = HeadlessRun.gl();
		I18N.init("valrofen");
		StringBuilder sb = new StringBuilder();
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			// The method reference cast to Iterable lets a for-each loop walk the stream, which
			// the try block closes.
			for (Path p : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator)
				sb.append(new String(Files.readAllBytes(p), "UTF-8"));
		}
		sources = sb.toString();
	}

	/** The non-null groups of every match of regex in the main sources. */
	private static TreeSet<String> named(String regex) {
		// A TreeSet loads a name used at several call sites only once, and in a fixed order.
		TreeSet<String> names = new TreeSet<>();
		Matcher m = Pattern.compile(regex).matcher(sources);
		// Groups that took no part in a match are null and skipped; getGUILabel("ok") fills only
		// the first group of the label pattern.
		while (m.find())
			for (int g = 1; g <= m.groupCount(); g++)
				if (m.group(g) != null)
					names.add(m.group(g));
		// Fails when a pattern matches nothing, so rewritten call sites cannot leave a loop
		// silently empty.
		assertTrue(regex, names.size() > 0);
		return names;
	}

	/**
	 * Only Exception is caught; an Error from a loader still ends the test at once.
	 */
	private void check(String what, Callable<?> load) {
		try {
			load.call();
		} catch (Exception e) {
			missing.add(what + ": " + e.getMessage());
		}
	}

	@Test
	public void uiFilesLoad() {
		// Matches only a lone string-literal argument; names built at run time are not checked
		// here.
		for (String n : named("\\bloadTexture\\(\\s*\"([^\"]+)\"\\s*\\)"))
			check(n, () -> GUI.loadTexture(n));
		for (String n : named("\\bloadPixmap\\(\\s*\"([^\"]+)\"\\s*\\)"))
			check(n, () -> GUI.loadPixmap(n));
		for (String n : named("\\bloadBiggestTexture\\(\\s*\"([^\"]+)\""))
			check(n, () -> GUI.loadBiggestTexture(n, FileType.Internal));
		// Any "ui/...png" literal, whatever call receives it, is loaded straight as an internal
		// texture.
		for (String n : named("\"(ui/[\\w.]+\\.png)\""))
			check(n, () -> new Texture(Gdx.files.internal(n)));
		for (String n : named("\"ui\" \\+ File\\.separator \\+ \"([^\"]+\\.pe)\""))
			check(n, () -> {
				new ParticleEffect().load(Gdx.files.internal("ui/" + n), Gdx.files.internal("ui"));
				return null;
			});
		for (String n : named("\\bloadUIObj\\(\"([^\"]+)\"\\)"))
			check(n, () -> GameHelper.loadUIObj(n));

		// the sounds SoundHandler loads, and the music of the maps a new character reaches
		Audio audio = Gdx.audio;
		// Each Audio call takes its first argument as a FileHandle, records the path when that
		// file does not exist and returns a mock, so nothing is decoded.
		Gdx.audio = (Audio) Proxy.newProxyInstance(Audio.class.getClassLoader(), new Class<?>[] { Audio.class }, (proxy, m, args) -> {
			if (!((FileHandle) args[0]).exists())
				missing.add(args[0].toString());
			return m.getName().equals("newMusic") ? new MockMusic() : new MockSound();
		});
		// Built while the proxy is installed, so each sound it requests through Gdx.audio gets the
		// existence check.
		new SoundHandler();
		for (String map : new String[] { "map_2", "map_11" })
			Gdx.audio.newMusic(GUI.getUIFileHandler(map, CE.AssetType.SOUND));
		Gdx.audio = audio;
		assertEquals(new ArrayList<String>(), missing);
	}

	@Test
	public void skinHasTheStylesAndFontsTheCodeAsks() throws Exception {
		// GUI's own loader, without building a GUI (the first one built fixes the static scaling)
		Method loadSkin = GUI.class.getDeclaredMethod("loadSkin", String.class);
		loadSkin.setAccessible(true);
		Skin skin = (Skin) loadSkin.invoke(null, "uiskin");
		Map<String, Class<?>> styles = new HashMap<>();
		styles.put("Label.LabelStyle", Label.LabelStyle.class);
		styles.put("TextButtonStyle", TextButton.TextButtonStyle.class);
		// Matches skin.get(X.class) and skin.get("name", X.class); without a name the lookup uses
		// "default", so skin.get(TextButtonStyle.class) checks the default TextButtonStyle.
		Matcher m = Pattern.compile("skin\\.get\\((?:\"([^\"]+)\", *)?([\\w.]+)\\.class\\)").matcher(sources);
		while (m.find()) {
			String name = m.group(1) == null ? "default" : m.group(1);
			Class<?> type = styles.get(m.group(2));
			check(name + " " + m.group(2), () -> skin.get(name, type));
		}
		// BasicTextField's style
		check("fixedlen text field", () -> skin.get("fixedlen", TextField.TextFieldStyle.class));
		for (String n : named("skin\\.getFont\\(\"([^\"]+)\"\\)"))
			check(n, () -> skin.getFont(n));
		assertEquals(new ArrayList<String>(), missing);
	}

	@Test
	public void everyLiteralLabelKeyResolves() {
		// a literal argument, or the two literals of a conditional one
		String literal = "Label\\((?:[^;\"]*\\?\\s*)?\"([^\"]+)\"(?:\\s*:\\s*\"([^\"]+)\")?\\s*\\)";
		// For getGUILabel(win ? "won" : "lost") the two groups give won and lost; the condition
		// may hold no quote or semicolon.
		for (String key : named("getGUI" + literal))
			check(key, () -> I18N.getGUILabel(key));
		for (String key : named("getAsset" + literal))
			check(key, () -> I18N.getAssetLabel(key));
		assertEquals(new ArrayList<String>(), missing);
	}

	/** Each skill of the grid and each challenge of the maps the stand-in serves has its labels. */
	@Test
	public void everySkillAndChallengeHasItsLabels() throws Exception {
		try (InputStream in = new FileInputStream("stubs/assets/skill.cfg")) {
			SkillCfg.loadAllFromCfgFile(in);
		}
		// the skill bar's info line reads rune.<skill id - 1>
		for (int rid = 0; rid <= SkillCfg.numOfSkills; rid++)
			for (String part : new String[] { ".title", ".info" }) {
				// Ids run from 0 to numOfSkills inclusive: with numOfSkills 3 that is rune.0 to
				// rune.3, eight keys in all.
				String key = "rune." + rid + part;
				check(key, () -> I18N.getAssetLabel(key));
			}
		byte[][] challenges = new Character(10, 50, 10, (short) 0, (short) 0, (byte) 1).challenges;
		for (short map : new short[] { 2, 3, 11 })
			for (byte n = 0; n < challenges[map].length; n++) {
				// A copy, since the lambda cannot capture the changing loop variable n.
				byte c = n;
				check("challenge." + map + "." + n, () -> I18N.get1stChallengeLine("", map, c));
			}
		assertEquals(new ArrayList<String>(), missing);
	}
}
