package net.valrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.AudioRecorder;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import net.ce.CE;
import net.ce.I18N;
import net.ce.gfx.GTelex;
import net.valrofen.GameSpot.ChatAndTime;
import net.valrofen.gui.AdvDialog;
import net.valrofen.gui.ClanDialog;
import net.valrofen.gui.MenuDialog;
import net.valrofen.gui.WorldMapDialog;
import net.valrofen.util.Conf;
import net.valrofen.util.VoIP;
import standin.Gateway;
import standin.SocialServer;

/**
 * The jobs in the game against the stand-ins (gateway with HTTPS, game and social servers), as a
 * new user meets them, with a second player (bob, a Peer in its own process) for the party, the
 * clan and the social messages: travel, chat and its commands, the menu items by rank, party,
 * clan, skills, advanced settings, the world map, the 5-VIP limit and quitting.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameTest {
	static HeadlessRun run;
	static Client client;
	static Process peer;
	static final BlockingQueue<String> peerLines = new LinkedBlockingQueue<String>();
	static PrintStream toPeer;

	@BeforeClass
	public static void start() throws Exception {
		run = StartupTest.run = new HeadlessRun();
		client = StartupTest.client = run.client;
		// The social link needs the gateway's HTTPS /token (on a key made here) and the social server.
		File dir = Files.createTempDirectory("tls").toFile();
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=standin", "-ext", "SAN=ip:" + run.address,
				"-keystore", dir + "/server.p12", "-storetype", "PKCS12", "-storepass", "standin").inheritIO().start().waitFor();
		new ProcessBuilder(keytool, "-exportcert", "-alias", "standin", "-keystore", dir + "/server.p12", "-storepass", "standin", "-file", dir + "/server.cer")
				.inheritIO().start().waitFor();
		new ProcessBuilder(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", dir + "/server.cer", "-keystore", dir + "/trust.p12",
				"-storetype", "PKCS12", "-storepass", "standin").inheritIO().start().waitFor();
		System.setProperty("javax.net.ssl.trustStore", dir + "/trust.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		InetAddress lo = InetAddress.getByName(run.address);
		new Gateway(new File("stubs/assets")).start(lo, 0, 443, new File(dir, "server.p12"), "standin".toCharArray());
		new SocialServer(new File("stubs/assets")).start(lo, 9090);
		// bob starts beside alice.
		peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djavax.net.ssl.trustStore=" + dir + "/trust.p12", "-Djavax.net.ssl.trustStorePassword=standin", Peer.class.getName(), run.address, "bob")
				.redirectErrorStream(true).start();
		toPeer = new PrintStream(peer.getOutputStream(), true);
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;)
					if (line.startsWith("PEER "))
						peerLines.add(line.substring(5));
			} catch (Exception e) {}
		});
		reader.setDaemon(true);
		reader.start();
		StartupTest.awaitLogin();
		StartupTest.enter("alice", "pass1234", true);
		StartupTest.awaitHall(Client.Spot.HALL);
		StartupTest.onRender(() -> ((CharacterHall) client.spot()).go.action());
		StartupTest.awaitGame();
		run.await("social link", 30, () -> client.socialPlug != SocialPlug.NONE);
		assertTrue(peerAnswer().startsWith("READY"));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (peer != null)
			peer.destroy();
		run.stop();
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	/** The peer's next answer. */
	static String peerAnswer() throws Exception {
		String s = peerLines.poll(180, TimeUnit.SECONDS);
		assertNotNull("peer answer", s);
		return s;
	}

	static String peer(String command) throws Exception {
		toPeer.println(command);
		return peerAnswer();
	}

	static GameSpot game() {
		return client.getGameSpot();
	}

	static ChatAndTime chat() {
		return game().chatAnTime;
	}

	static void onRender(Runnable r) throws Exception {
		StartupTest.onRender(r);
	}

	/** A click on the actor, as its click listeners take it. */
	static void click(Actor a) {
		for (EventListener l : a.getListeners())
			if (l instanceof ClickListener)
				((ClickListener) l).clicked(new InputEvent(), 0, 0);
	}

	/** The newest dialog of that type on the game's screen. */
	static <T> T shown(Class<T> type) {
		T found = null;
		for (Actor a : game().ui.getActors())
			if (type.isInstance(a))
				found = type.cast(a);
		return found;
	}

	/** Opens the menu (the speak icon) and lets it draw once, which sets its party item. */
	static MenuDialog menu() throws Exception {
		onRender(() -> click(chat().menu));
		run.onRender(() -> null);
		return chat().menuDlg;
	}

	static void closeMenu() throws Exception {
		onRender(() -> chat().menuDlg.selection());
	}

	/** Types the line into the chat field and presses Enter. */
	static void say(String text) throws Exception {
		onRender(() -> {
			chat().setText(text);
			game().ui.setKeyboardFocus(chat());
			game().ui.keyTyped('\r');
		});
	}

	/** The telex's newest line (read on the render thread). */
	static String telexLine() throws Exception {
		Field msg = GTelex.class.getDeclaredField("msg");
		msg.setAccessible(true);
		return ((Label[]) msg.get(game().telex))[0].getText().toString();
	}

	static void awaitMap(int map) throws Exception {
		run.await("map " + map, 60, () -> client.curspot == Client.Spot.GAME && client.fwdSpot == null && game() != null && game().initCompleted
				&& client.currentGame.info.i18nMap == map);
	}

	/** The map dialog takes the player to another map; a spawn of the same map moves it there. */
	@Test
	public void a_travel() throws Exception {
		onRender(() -> {
			game().mapDlg.setMap((byte) 2);
			game().mapDlg.setSpawnSpot((byte) 0);
			game().mapDlg.show(true, GameSpot.ioCtrller);
			game().mapDlg.action1();
		});
		awaitMap(2);
		assertEquals(2, client.character.lastMap);
		onRender(() -> game().goToSpawn((short) 2, (short) 1));
		run.await("at spawn 1", 10, () -> client.getPlayerInfo().anim != null && client.getPlayerInfo().anim.x == 56);
	}

	/**
	 * A line is said and comes back as a telex line; the commands say the position or the
	 * version, or only steer (!go, !lock) and say nothing; an unknown command is said; on the world
	 * channel the line goes out with the world mark.
	 */
	@Test
	public void b_chat() throws Exception {
		say("hello");
		run.await("echo", 10, () -> telexLine().equals("alice:hello"));
		say("!x,y");
		run.await("position", 10, () -> telexLine().equals("alice:56,40"));
		say("!v");
		run.await("version", 10, () -> telexLine().startsWith("alice:v" + Client.version));
		// A point off the map keeps the zone of the map's edge, and the game draws on.
		say("!go-500,-500");
		run.onRender(() -> null);
		assertEquals(1, game().currentZone);
		say("!go60,45");
		assertEquals(60, GameSpot.ioCtrller.pointOfInterest.x, 0);
		assertEquals(45, GameSpot.ioCtrller.pointOfInterest.z, 0);
		say("!lock alice");
		assertTrue(GameSpot.ioCtrller.pointOfInterest == client.getPlayerInfo().anim);
		say("!nothing");
		run.await("unknown command said", 10, () -> telexLine().equals("alice:!nothing"));
		// On the world channel the line goes out with the world mark, which the echo drops.
		Conf.setChatChannel(1);
		say("all of you");
		Conf.setChatChannel(0);
		run.await("world line", 10, () -> telexLine().equals("alice:all of you"));
	}

	/** Without a guild the guild item does nothing; without a target the party item neither. */
	@Test
	public void c_menuWithoutRank() throws Exception {
		MenuDialog m = menu();
		assertFalse(m.canGroup || m.canLeave);
		onRender(() -> m.guild.action1());
		assertNull(shown(ClanDialog.class));
		assertFalse(m.lock);
		closeMenu();
	}

	/**
	 * Alice invites bob by the menu, who accepts; each sees the other as a mate; alice
	 * gets bob's avatar; a message to the message grid's party entry (sent from another map) and a
	 * private message go through SocialPlug and the social server to the other's banner
	 * (GameSpot.Info.message).
	 */
	@Test
	public void d_partyAndMessages() throws Exception {
		// Both are past the town's tutorial, whose challenge banner holds social messages back.
		onRender(() -> client.character.challenges[2][1] = 100);
		assertEquals("joined", peer("join 2"));
		run.await("bob in sight", 30, () -> client.getPlayerByName("bob") != null);
		onRender(() -> game().target.select(client.getPlayerByName("bob")));
		MenuDialog m = menu();
		assertTrue(m.canGroup);
		onRender(() -> m.party.action1());
		assertEquals("yes", peer("yes"));
		run.await("bob a mate", 10, () -> chat().teamMate1 != null && chat().teamMate1.user.equals("bob"));
		assertEquals("|0|alice", peer("state |0|alice"));
		// bob's avatar is asked from the social server.
		onRender(() -> client.socialPlug.getAvatar("bob"));
		run.await("bob's avatar", 10, () -> CharacterHall.avatars.get("bob") != null);
		closeMenu();
		// from the arena, where bob is not: the party spans maps
		onRender(() -> client.joinGame((byte) 3, (byte) 0));
		awaitMap(3);
		String party = I18N.getGUILabel("msg.recipient.party");
		onRender(() -> {
			chat().setText("to the party");
			click(chat().msg);
		});
		run.await("party entry", 20, () -> ((java.util.List<?>) field("accounts").get(RecipientGrid.instance)).contains(party));
		onRender(() -> RecipientGrid.instance.account.tf.setText(party));
		choice(RecipientGrid.instance, "do2ndChoice");
		assertEquals("alice " + party + "|to the party", peer("inbox alice"));
		onRender(() -> client.joinGame((byte) 2, (byte) 0));
		awaitMap(2);
		assertEquals("sent", peer("msg alice hi alice"));
		run.await("bob's message", 20, () -> "bob".equals(game().infoBar.from));
		assertEquals("hi alice", game().infoBar.text.getText().toString());
	}

	/**
	 * G15 voice: alice's voice button records a clip (on a recorder the test makes, as the machine
	 * has none), which VoIP sends through SocialPlug.voip and the social server to her mate bob, whose
	 * VoIP.Player plays it; then the party is disbanded by the menu.
	 */
	@Test
	public void d_voice() throws Exception {
		short[] clip = new short[32000];
		for (int i = 0; i < clip.length; i++)
			clip[i] = (short) (i * 7);
		AudioRecorder recorder = (AudioRecorder) Proxy.newProxyInstance(AudioRecorder.class.getClassLoader(), new Class<?>[] { AudioRecorder.class }, (p, m, a) -> {
			if (m.getName().equals("read")) {
				System.arraycopy(clip, 0, a[0], (Integer) a[1], (Integer) a[2]);
				// A recorder reads for the clip's 4 s; this one until the frame that started it has taken the mates.
				while (chat().talking)
					Thread.sleep(10);
			}
			return null;
		});
		Audio audio = Gdx.audio;
		Gdx.audio = (Audio) Proxy.newProxyInstance(Audio.class.getClassLoader(), new Class<?>[] { Audio.class },
				(p, m, a) -> m.getName().equals("newAudioRecorder") ? recorder : m.invoke(audio, a));
		try {
			assertTrue(VoIP.instance.available);
			// the field holds its placeholder until a click into it empties it, as voice needs
			onRender(() -> {
				chat().setText("");
				chat().chat.action();
			});
			assertEquals(clip.length + "|" + Arrays.hashCode(clip), peer("voice"));
		} finally {
			Gdx.audio = audio;
		}
		MenuDialog m2 = menu();
		assertTrue(m2.canLeave);
		onRender(() -> m2.party.action1());
		assertEquals(0, chat().countTeamMate());
		assertEquals("|0|", peer("state |0|"));
		closeMenu();
	}

	/**
	 * A leader (who founds a clan by the shop; here it is set on the server) invites bob,
	 * who accepts and leaves again by his menu; invited again, he is made leader and kicks alice.
	 */
	@Test
	public void e_clan() throws Exception {
		Object session = method(run.server.getClass(), "byName").invoke(run.server, "alice");
		method(session.getClass(), "setClan").invoke(session, session, "Owls", (byte) 2);
		run.await("alice leads", 10, () -> client.character.rank == 2);
		MenuDialog m = menu();
		onRender(() -> m.guild.action1());
		ClanDialog clan = shown(ClanDialog.class);
		onRender(() -> clan.account.tf.setText("bob"));
		choice(clan, "do3rdChoice");
		assertEquals("yes", peer("yes"));
		assertEquals("Owls|0|", peer("state Owls|0|"));
		assertEquals("left", peer("leave"));
		choice(clan, "do3rdChoice");
		assertEquals("yes", peer("yes"));
		choice(clan, "do2ndChoice");
		assertEquals("Owls|2|", peer("state Owls|2|"));
		run.await("alice no longer leads", 10, () -> client.character.rank == 1);
		assertEquals("kicked", peer("kick alice"));
		run.await("alice out", 10, () -> client.character.guild.isEmpty());
		choice(clan, "do1stChoice");
		closeMenu();
	}

	/** A point (as a level up gives it) is spent in the skill grid and saved: the server learns it. */
	@Test
	public void f_skills() throws Exception {
		onRender(() -> client.character.sp = 1);
		MenuDialog m = menu();
		onRender(() -> m.skills.action1());
		onRender(() -> {
			for (SkillGrid.SkillButton[] column : SkillGrid.instance.skillMatrix)
				for (SkillGrid.SkillButton b : column)
					if (b != null && SkillGrid.instance.dlgSP > 0)
						b.action();
		});
		assertEquals(0, SkillGrid.instance.dlgSP);
		// the right key steps from the skill clicked to the one on its right
		assertSame(SkillGrid.instance.skillMatrix[1][0], run.onRender(() -> SkillGrid.instance.skillMatrix[0][0].goRight()));
		choice(SkillGrid.instance, "do1stChoice");
		assertEquals(0, client.character.sp);
		Object session = method(run.server.getClass(), "byName").invoke(run.server, "alice");
		Field character = session.getClass().getDeclaredField("character");
		character.setAccessible(true);
		run.await("learnt", 10, () -> java.util.Arrays.equals(client.character.skills, ((net.valrofen.common.Character) character.get(session)).skills));
		// the point spent stays spent at the next log-in
		assertEquals(0, ((net.valrofen.common.Character) character.get(session)).sp);
		closeMenu();
	}

	/** The inventory mode and the chat channel are changed in the advanced dialog and saved. */
	@Test
	public void g_advanced() throws Exception {
		MenuDialog m = menu();
		onRender(() -> m.advanced.action1());
		AdvDialog adv = shown(AdvDialog.class);
		boolean farm = Conf.isInvFarMode();
		for (String item : new String[] { "mode", "channel" }) {
			Field f = AdvDialog.class.getDeclaredField(item);
			f.setAccessible(true);
			onRender(() -> {
				try {
					((BrowsableClickableLabel) f.get(adv)).action1();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		}
		String cfg = CE.getAssetFileHandle("cfg.properties").readString();
		assertTrue(cfg.contains("invMode=" + (farm ? "combat" : "farm")));
		assertEquals(1, Conf.getChatMode());
		choice(adv, "do1stChoice");
		onRender(() -> Conf.setChatChannel(0));
		closeMenu();
	}

	/** The map button beside the minimap opens the world map, whose close button closes it. */
	@Test
	public void h_worldMap() throws Exception {
		Actor button = run.onRender(() -> {
			for (Actor a : game().ui.getActors())
				if (a.getClass() == net.ce.CEButton.class)
					return a;
			return null;
		});
		onRender(() -> click(button));
		WorldMapDialog map = shown(WorldMapDialog.class);
		assertNotNull(map);
		onRender(() -> click(map.close));
		assertNull(shown(WorldMapDialog.class));
	}

	/** A sixth VIP is refused: the list stays at five and is not sent. */
	@Test
	public void i_vipLimit() throws Exception {
		onRender(() -> client.socialPlug.updateContact(new String[] { "v1", "v2", "v3", "v4", "v5" }, (byte) 2));
		onRender(() -> click(chat().msg));
		Field accounts = field("accounts"), vips = field("vips");
		run.await("accounts", 10, () -> ((java.util.List<?>) accounts.get(RecipientGrid.instance)).contains("bob"));
		assertEquals(5, ((java.util.List<?>) vips.get(null)).size());
		onRender(() -> {
			try {
				RecipientGrid.instance.account.tf.setText("bob");
				method(RecipientGrid.class, "loadStatus").invoke(RecipientGrid.instance, "bob");
				click((Actor) field("status").get(RecipientGrid.instance));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertFalse(((java.util.List<?>) vips.get(null)).contains("bob"));
		assertEquals(5, ((java.util.List<?>) vips.get(null)).size());
		choice(RecipientGrid.instance, "do1stChoice");
	}

	/**
	 * The minimap marks the player and, where its labels place it, the map's challenge; the
	 * marker lies inside the window, clear of the map button, and a click on it shows the challenge
	 * in the banner again.
	 */
	@Test
	public void j_miniMap() throws Exception {
		java.util.List<Object[]> drawn = new java.util.ArrayList<Object[]>();
		Batch batch = (Batch) Proxy.newProxyInstance(Batch.class.getClassLoader(), new Class<?>[] { Batch.class }, (p, m, a) -> {
			if (m.getName().equals("draw") && a.length == 3)
				drawn.add(a);
			return null;
		});
		GameSpot.MiniMap mini = game().controls.miniMap;
		assertNotNull(game().challengePoint);
		onRender(() -> mini.draw(batch, 1));
		assertTrue(drawn.stream().anyMatch(a -> a[0] == Client.pointTexture));
		assertTrue(drawn.stream().anyMatch(a -> a[0] == Client.here && (float) a[1] == mini.showChal.getX() && (float) a[2] == mini.showChal.getY()));
		assertTrue(mini.showChal.getX() + mini.showChal.getWidth() <= game().ui.getWidth());
		assertTrue(run.onRender(() -> game().ui.hit(mini.showChal.getX() + mini.showChal.getWidth() / 2, mini.showChal.getY() + mini.showChal.getHeight() / 2, true)) == mini.showChal);
		long before = game().infoBar.challengeTime;
		onRender(() -> click(mini.showChal));
		onRender(() -> click(mini.showChal));
		assertTrue(game().infoBar.challengeTime > before);
		// the banner's avatar outlives the banners it was shown in
		assertNotEquals(0, CharacterHall.gritz.getTextureObjectHandle());
		assertEquals(I18N.get1stChallengeLine(client.getDevice().toString(), (short) 2, client.character.getCurrentChallenge4Game((short) 2)),
				game().infoBar.header.getText().toString());
	}

	/**
	 * The website button opens the gateway's page for the player, signed in by the social
	 * token, through java.awt.Desktop (none here), not Client.intent (Android's). The desktop
	 * has no reward or gift button.
	 */
	@Test
	public void k_website() throws Exception {
		assertEquals("https://" + run.address + "/home/sso.html?token=" + SocialPlug.socialToken + "&usr=alice", client.getWWW());
		assertNotNull(SocialPlug.socialToken);
		boolean[] intent = new boolean[1];
		Client.intent = () -> intent[0] = true;
		onRender(() -> chat().www.action());
		Client.intent = null;
		assertFalse(intent[0]);
		assertNull(chat().gift);
		assertNull(chat().reward);
	}

	static Field field(String name) throws Exception {
		Field f = RecipientGrid.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Quit, confirmed, logs out to the login screen (where the program ends) and leaves the world. */
	@Test
	public void z_quit() throws Exception {
		MenuDialog m = menu();
		onRender(() -> {
			m.quit.action1();
			shown(BrowsableDialog.class).action1();
			LoginSpot.shutdown = false;
		});
		StartupTest.awaitLogin();
		assertFalse(run.inZone("alice"));
	}

	/** One of a dialog's buttons (protected: the dialog's own buttons call them). */
	static void choice(Object dialog, String name) throws Exception {
		Method m = method(dialog.getClass(), name);
		onRender(() -> {
			try {
				m.invoke(dialog);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** The named method of the class or its supers. */
	static Method method(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name)) {
					m.setAccessible(true);
					return m;
				}
		return null;
	}
}
