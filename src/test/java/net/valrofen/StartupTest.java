package net.valrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import net.ce.CE;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Browsable;
import net.valrofen.common.CSTE;
import net.valrofen.common.Character;
import net.valrofen.common.InventoryItem;
import net.valrofen.util.Conf;

/**
 * The desktop start, one screen after the other as the program joins them: boot, update, the
 * login screen and its options, a new account with its character, the game, and back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
	static HeadlessRun run;
	static Client client;

	@BeforeClass
	public static void start() throws Exception {
		run = new HeadlessRun();
		client = run.client;
		awaitLogin();
	}

	@AfterClass
	public static void stop() throws Exception {
		run.stop();
	}

	/** For the in-game tests: a new run whose new account's character stands in map 11. */
	static HeadlessRun startInGame(String user) throws Exception {
		start();
		enter(user, "pass1234", true);
		awaitHall(Client.Spot.HALL);
		onRender(() -> hall().go.action());
		awaitGame();
		return run;
	}

	/**
	 * For the item jobs: in test code the account's character on the stand-in gets ten slots
	 * holding the items to try (a new account has five and finds items as loot) and the account
	 * 20 credits (none is paid here); logged in again, the client takes them as the server sends them.
	 */
	static void pack(String user) throws Exception {
		quit();
		standin.Accounts.Entry account = standin.Accounts.get(user);
		Character c = (Character) account.character;
		c.inventories = java.util.Arrays.copyOf(c.inventories, 10);
		for (int i = 5; i < 10; i++)
			c.inventories[i] = new InventoryItem();
		// the last free slot first: health potions in slot 9
		c.storeInInventory(CSTE.SLOT_TYPE_ITEM, (short) 1, (byte) 3, (byte) 0, true);
		c.storeInInventory(CSTE.SLOT_TYPE_ITEM, (short) 10, (byte) 2, (byte) 0, true);
		for (short id = 2; id <= 4; id++)
			c.storeInInventory(CSTE.SLOT_TYPE_EQUIPMENT, id, (byte) 1, (byte) 0, true);
		c.storeInInventory(CSTE.SLOT_TYPE_ITEM, (short) 38, (byte) 1, (byte) 0, true);
		c.storeInInventory(CSTE.SLOT_TYPE_ITEM, (short) 39, (byte) 2, (byte) 0, true);
		c.storeInInventory(CSTE.SLOT_TYPE_ITEM, (short) 40, (byte) 1, (byte) 0, true);
		c.storeInInventory(CSTE.SLOT_TYPE_ITEM, (short) 30, (byte) 1, (byte) 0, true);
		account.credits = 20;
		enter(user, "pass1234", false);
		awaitGame();
	}

	static LoginSpot login() {
		return (LoginSpot) client.spot();
	}

	static CharacterHall hall() {
		return (CharacterHall) client.spot();
	}

	static void onRender(Runnable r) throws Exception {
		run.onRender(() -> {
			r.run();
			return null;
		});
	}

	static void awaitSpot(Client.Spot spot, Callable<Boolean> loaded) throws Exception {
		run.await(spot.name(), 120, () -> client.curspot == spot && client.fwdSpot == null && loaded.call());
	}

	/** Waits until the login screen has updated and set up the server. */
	static void awaitLogin() throws Exception {
		awaitSpot(Client.Spot.LOGIN, () -> login().splugInit);
	}

	static void awaitHall(Client.Spot spot) throws Exception {
		awaitSpot(spot, () -> hall().loadingStep == CharacterHall.COMPLETE);
	}

	/** Waits until the zone is entered (zoneState taken, input enabled). */
	static void awaitGame() throws Exception {
		awaitSpot(Client.Spot.GAME, () -> client.getGameSpot().initCompleted);
	}

	/** Types user and password and presses login or register. */
	static void enter(String user, String pass, boolean register) throws Exception {
		onRender(() -> {
			LoginSpot l = login();
			l.lastAttempt = 0;
			l.user.setText(user);
			l.password.setText(pass);
			(register ? l.register : l.login).action();
		});
	}

	/** Waits for the login screen's popup with the label, and closes it. */
	static void assertPopup(String label) throws Exception {
		run.await(label, 20, () -> login().popUp.show);
		assertEquals(I18N.getGUILabel(label), login().popUp.txt);
		onRender(() -> login().popUp.show(false));
	}

	/** Quits from the game menu's way out; the program would end at the login screen, here it stays. */
	static void quit() throws Exception {
		onRender(() -> {
			client.logout();
			LoginSpot.shutdown = false;
		});
		awaitLogin();
	}

	/** Boot loads the UI, the update fetches the data, the server is set and picked. */
	@Test
	public void a_bootUpdateAndServer() throws Exception {
		assertNotNull(Client.repair);
		assertTrue(CE.getAssetFileHandle("map.properties").exists());
		assertTrue(CE.getAssetFileHandle("upt.dat").exists());
		// the fresh home had no shadow blob at the start; the update fetched it and it was loaded
		assertNotNull(net.ce.gfx.Anim3D.shadowSingleton);
		assertEquals(run.address, SPLUG.GAME_SERV);
		onRender(() -> login().server.action1());
		assertEquals("[ " + run.address + " ]", login().server.getText().toString());
		assertEquals("0", Conf.getValue("server.last"));
	}

	/** Each key shows beside its own direction; a key, the volume and the rendering are changed and saved, then reset. */
	@Test
	public void b_options() throws Exception {
		onRender(() -> {
			login().optionLabel.action1();
			OptionSpot o = (OptionSpot) client.spot();
			for (OptionSpot.KeyMapper[] column : o.keyMatrix)
				for (OptionSpot.KeyMapper k : column)
					if (k.key.equals(Conf.CTRL_UP))
						assertEquals("Up", k.label.getText().toString());
			o.keyMatrix[0][0].button.action();
			client.multiplexer.keyDown(Input.Keys.T);
			o.sound.setValue(0.5f);
			o.minRendering.setChecked(false);
			o.save.action();
		});
		String cfg = CE.getAssetFileHandle("cfg.properties").readString();
		assertTrue(cfg.contains("=" + Input.Keys.T + "\n"));
		assertTrue(cfg.contains("audio=0.5"));
		assertTrue(cfg.contains("rendering=cheap"));
		awaitLogin();
		onRender(() -> {
			login().optionLabel.action1();
			((OptionSpot) client.spot()).defaut.action();
		});
		assertFalse(CE.getAssetFileHandle("cfg.properties").exists());
		assertEquals(1f, Conf.getVolume(), 0);
		awaitLogin();
	}

	/** On a television's first launch the twelve pad buttons are asked for and stored. */
	@Test
	public void c_gamePadMapping() throws Exception {
		GUI.tv = true;
		try {
			Conf.firstLaunch = true;
			run.await("pad mapper", 10, () -> LoginSpot.mapMode);
			// Asked first: the left key's text, whose answer is stored as right.
			Object mapper = run.onRender(() -> login().ui.getActors().select(a -> a.getClass().getSimpleName().equals("GamePadMapper")).iterator().next());
			Field actions = mapper.getClass().getDeclaredField("actions");
			actions.setAccessible(true);
			Object first = ((Object[]) actions.get(mapper))[0];
			Field label = first.getClass().getDeclaredField("label");
			label.setAccessible(true);
			assertEquals("Right", label.get(first));
			for (int i = 0; i < 12; i++) {
				int key = 100 + i;
				onRender(() -> client.multiplexer.keyDown(key));
			}
			run.await("pad saved", 10, () -> !LoginSpot.mapMode);
		} finally {
			GUI.tv = false;
		}
		assertEquals(100, Conf.getCharCode("ctrl.right.ouya"));
		assertEquals(102, Conf.getCharCode("ctrl.down.ouya"));
		assertTrue(CE.getAssetFileHandle("cfg.properties").readString().contains("ctrl.chat.ouya=111"));
	}

	/** A too short password and an unknown account are refused with their messages. */
	@Test
	public void d_refusedLogins() throws Exception {
		enter("tester", "12", false);
		assertPopup("errmsg.password.length");
		enter("nobody", "secret1", false);
		assertPopup("errmsg.account.unknown");
		// The remember box was not ticked, so no account is kept.
		assertNull(Conf.getLastUser());
	}

	/** A new account makes its character and stands in map 11. */
	@Test
	public void e_registerCreateAndEnter() throws Exception {
		// On a touch screen's keyboard the right key steps from "0" to "1", which is typed.
		assertEquals("1", run.onRender(() -> {
			login().user.setText("");
			net.valrofen.gui.VKeyBoard.setup(login().user.tf);
			Browsable key = (Browsable) login().ui.getActors().select(a -> a.getClass().getSimpleName().equals("VKey")).iterator().next();
			key.goRight().action1();
			key.action2();
			return login().user.getText();
		}));
		onRender(() -> login().remember.setChecked(true));
		enter("tester", "pass1234", true);
		awaitHall(Client.Spot.HALL);
		assertEquals("tester", Conf.getLastUser());
		onRender(() -> {
			hall().clazzLabel.action2();
			hall().random.action();
			hall().go.action();
		});
		assertEquals(1, client.character.model);
		assertEquals(70, client.character.speed + client.character.health + client.character.mental, 0.01);
		awaitGame();
		assertEquals(11, client.currentGame.info.i18nMap);
	}

	/** A re-stat goes through the hall with the class kept and comes back to the map. */
	@Test
	public void f_restat() throws Exception {
		onRender(() -> client.getGameSpot().restat = true);
		awaitHall(Client.Spot.HALL);
		assertEquals("tester", CharacterHall.restatUSR);
		onRender(() -> {
			hall().clazzLabel.action2();
			hall().go.action();
		});
		assertEquals(1, client.character.model);
		awaitGame();
	}

	/** A join from the map is forwarded by the server: the black hole, then the game start enters the game. */
	@Test
	public void g_forward() throws Exception {
		onRender(() -> client.joinGame((byte) 11, (byte) 0));
		awaitSpot(Client.Spot.BLACKHOLE, () -> true);
		awaitGame();
	}

	/** Quit from the game; a wrong password is refused, the right one enters the world at once. */
	@Test
	public void h_quitAndLoginAgain() throws Exception {
		assertTrue(run.inZone("tester"));
		quit();
		assertFalse(run.inZone("tester"));
		enter("tester", "wrongpw", false);
		assertPopup("errmsg.password.bad");
		enter("tester", "pass1234", false);
		awaitGame();
		assertEquals(11, client.character.lastMap);
	}

	/** After an ad the program starts again with Client.resume; the login screen logs in with the saved account. */
	@Test
	public void ha_loginAgainAfterAd() throws Exception {
		quit();
		Client.adUSR = "tester";
		Client.adPASS = "pass1234";
		Client.resume = true;
		onRender(() -> {
			login().lastAttempt = 0;
			client.goSpot(Client.Spot.LOGIN);
		});
		awaitGame();
		assertFalse(Client.resume);
	}

	/** Repair deletes the data files and downloads them again. */
	@Test
	public void i_repair() throws Exception {
		quit();
		File map = CE.getAssetFileHandle("map.properties").file();
		boolean[] deleted = new boolean[1];
		onRender(() -> {
			login().repairLabel.action1();
			for (Actor a : login().ui.getActors())
				if (a instanceof Table)
					for (Actor c : ((Table) a).getChildren())
						if (c instanceof BrowsableButton && ((BrowsableButton) c).getText().toString().equals(I18N.getGUILabel("gui.label.fullupt")))
							((BrowsableButton) c).action();
			deleted[0] = !map.exists();
		});
		assertTrue(deleted[0]);
		run.await("repaired", 120, () -> LoginSpot.upter.step == 1 && map.exists());
	}

	/** Leaving the program tells the game server the player is off and stops the link. */
	@Test
	public void z_exit() throws Exception {
		enter("tester", "pass1234", false);
		awaitGame();
		NetPlug plug = client.netPlug;
		run.app.exit();
		plug.join(10000);
		assertFalse(plug.isAlive());
		for (int i = 0; i < 50 && run.inZone("tester"); i++)
			Thread.sleep(100);
		assertFalse(run.inZone("tester"));
	}
}
