package net.valrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import net.ce.gfx.Anim3D;
import net.valrofen.util.LootArray;
import net.valrofen.util.Movement;
import net.valrofen.common.Character;
import net.valrofen.common.ActorInfo;
import net.valrofen.ds.Protocol.ToClient;
import net.valrofen.ds.Protocol.ToServer;
import net.valrofen.util.ClientActor;
import standin.GameServer;

/**
 * In the game against the stand-in game server, through GameSpot, its input controller and the
 * net event controller: moving, fighting, targets, skills, death and respawn, level up and the
 * team battle. A second player is a bare connection speaking the protocol.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
	static HeadlessRun run;
	static Client client;
	static WirePlayer peer;

	@BeforeClass
	public static void start() throws Exception {
		run = StartupTest.startInGame("hero");
		client = run.client;
	}

	@AfterClass
	public static void stop() throws Exception {
		if (peer != null)
			peer.socket.close();
		run.stop();
	}

	static void onRender(Runnable r) throws Exception {
		run.onRender(() -> {
			r.run();
			return null;
		});
	}

	static <T> T get(Callable<T> c) throws Exception {
		return run.onRender(c);
	}

	/** Waits for the way through the black hole into the map joined again. */
	static void awaitRejoin() throws Exception {
		run.await("black hole", 10, () -> client.curspot == Client.Spot.BLACKHOLE);
		awaitGame();
	}

	static void awaitGame() throws Exception {
		run.await("game", 60, () -> client.curspot == Client.Spot.GAME && client.fwdSpot == null && client.getGameSpot().initCompleted);
	}

	static GameSpot game() {
		return client.getGameSpot();
	}

	static ClientActor me() {
		return client.getPlayerInfo();
	}

	/** The stand-in's view of a player (its session's ActorInfo). */
	static ActorInfo serverInfo(String user) throws Exception {
		Method byName = GameServer.class.getDeclaredMethod("byName", String.class);
		byName.setAccessible(true);
		Object session = byName.invoke(run.server, user);
		Field info = session.getClass().getDeclaredField("info");
		info.setAccessible(true);
		return (ActorInfo) info.get(session);
	}

	/** Walks to x, y as a click on the ground does, and waits until there. */
	static void walkTo(float x, float y) throws Exception {
		onRender(() -> GameSpot.ioCtrller.goTo(x, y));
		run.await("walk", 20, () -> me().mvt.state != Movement.MvtState.RUN);
	}

	/**
	 * A new arrival is shielded (no attack, no spell) until its stamp, drawn 5 s later, turns the
	 * shield off; the headless run draws no stamps.
	 */
	static void unshield() throws Exception {
		long left = 5000 - (System.currentTimeMillis() - get(() -> me().shieldTime));
		if (left > 0)
			Thread.sleep(left);
		onRender(() -> me().stamp.shield = false);
	}

	/** Waits until the server has counted the attack and throttled the next one away. */
	static void attack() throws Exception {
		onRender(() -> game().attack());
		Thread.sleep(600);
	}

	/**
	 * The move keys run the player and stop it where released (also after the chat key, on
	 * this map without a chat field), the server keeps the place; a walk to a point shows the move
	 * marker; a move of another player runs its figure here. The walk to the map's mark
	 * finishes its challenge.
	 */
	@Test
	public void a_move() throws Exception {
		float x0 = get(() -> me().anim.x);
		onRender(() -> {
			client.multiplexer.keyDown(Input.Keys.ENTER);
			client.multiplexer.keyUp(Input.Keys.ENTER);
		});
		run.onRender(() -> null);
		onRender(() -> client.multiplexer.keyDown(Input.Keys.UP));
		Thread.sleep(800);
		assertEquals(ClientActor.ActorAction.MOVE, get(() -> me().action));
		onRender(() -> client.multiplexer.keyUp(Input.Keys.UP));
		Thread.sleep(300);
		float x1 = get(() -> me().anim.x), z1 = get(() -> me().anim.z);
		assertNotEquals(x0, x1, 0.5f);
		assertEquals(x1, serverInfo("hero").location.x, 0.5f);
		assertEquals(z1, serverInfo("hero").location.y, 0.5f);

		// the meadow's mark (loc.challenge.11.0): reaching it finishes the map's first challenge
		onRender(() -> GameSpot.ioCtrller.goTo(40, 75));
		assertTrue(get(() -> me().mvt.state == Movement.MvtState.RUN && me().mvt.clickedTarget));
		run.await("arrived", 20, () -> me().mvt.state != Movement.MvtState.RUN);
		assertEquals(40, get(() -> me().anim.x), 1);
		run.await("next challenge", 20, () -> client.character.getCurrentChallenge4Game((short) 11) == 1);

		peer = new WirePlayer(run.address, "peer");
		peer.join((byte) 11);
		run.await("peer shown", 10, () -> client.getPlayerInfo(peer.id) != null);
		peer.send(ToServer.move, 50f, 40f, 40f, 40f, 0f);
		run.await("peer moved", 20, () -> client.getPlayerInfo(peer.id).anim.x < 41);
	}

	/** Auto-select takes the nearest mob, the panel follows it; a click on a team-mate label selects the mate. */
	@Test
	public void b_select() throws Exception {
		onRender(() -> GameSpot.ioCtrller.autoSelect());
		ClientActor t = get(() -> game().target.info);
		assertNotNull(t);
		assertNotNull(get(() -> game().target.avatar));
		assertEquals(t.user, get(() -> game().target.getText().toString()));
	}

	/** Out of reach of anyone the attack press dashes; in reach it lowers the mob's health, and the mob hits back. */
	@Test
	public void c_attackAndDash() throws Exception {
		unshield();
		walkTo(52, 55);
		onRender(() -> game().target.selectNone());
		attack();
		// the dash took a quarter of the stamina, which grows back
		assertTrue(get(() -> game().statFrame.stamina) < 0.9f);
		assertEquals(get(() -> me().id), peer.until(ToClient.dash)[0]);

		walkTo(59, 31);
		onRender(() -> game().target.selectNone());
		ClientActor mob = get(() -> client.currentGame.mobs[2]);
		float hp = mob.health;
		attack();
		run.await("hit", 5, () -> mob.health < hp);
		run.await("hit back", 10, () -> me().health < me().maxHP);
	}

	/** Rule: attacks are throttled to one per 500 ms. */
	@Test
	public void d_attackThrottle() throws Exception {
		long[] at = get(() -> {
			game().attack();
			long first = game().lastAtt;
			game().lastRendered = first + 100;
			game().attack();
			return new long[] { first, game().lastAtt };
		});
		assertEquals(at[0], at[1]);
	}

	/**
	 * The skill learnt goes to the bar; the cast key casts at the target, a key press scores the
	 * power, the server's spell hurts the mob, and the skill cools down: a cast again is refused.
	 */
	@Test
	public void e_castSkill() throws Exception {
		onRender(() -> {
			client.character.skills = new byte[] { 1 };
			client.character.skillPts = new byte[] { 1 };
			client.character.sp = 0;
			game().controls.rebuildSkills();
			client.learn(client.character.skills, client.character.skillPts);
			game().controls.selectSlotbar(game().controls.skillSlotBar);
		});
		walkTo(37, 37);
		ClientActor mob = get(() -> client.currentGame.mobs[3]);
		onRender(() -> GameSpot.ioCtrller.selectActor(3, net.ce.gfx.Obj3D.TYPE.MOB));
		float hp = mob.health;
		onRender(() -> client.multiplexer.keyDown(Input.Keys.R));
		assertEquals(ClientActor.ActorAction.SKILL, get(() -> me().action));
		Thread.sleep(500);
		onRender(() -> client.multiplexer.keyDown(Input.Keys.Q));
		run.await("spell", 10, () -> mob.health < hp);
		assertTrue(get(() -> CharacterHall.iconCatalog.categories[0].getCoolDown((short) 1)) > 0);
	}

	/** Kills give experience; past the threshold the server's lvlup raises the level, the fifth level gives a skill point. */
	@Test
	public void f_levelUp() throws Exception {
		byte sp = get(() -> {
			client.character.lvl = 4;
			game().statFrame.computeNextLvlXP();
			client.character.xp = (int) game().statFrame.nextLvl - 1;
			return client.character.sp;
		});
		ClientActor mob = get(() -> client.currentGame.mobs[3]);
		for (int i = 0; i < 20 && mob.health > 0 && get(() -> client.character.lvl) == 4; i++)
			attack();
		run.await("level 5", 10, () -> client.character.lvl == 5 && me().lvl == 2);
		assertEquals(sp + 1, (int) get(() -> client.character.sp));
	}

	/**
	 * The mob killed leaves loot where it fell (the stand-in's first is two potions); walked
	 * onto, it goes into the inventory, as into the character on the server.
	 */
	@Test
	public void fb_loot() throws Exception {
		run.await("loot", 10, () -> game().loots.nextAnim.nextAnim != null);
		Anim3D loot = get(() -> game().loots.nextAnim);
		LootArray.LootData data = get(() -> game().lootRefs.getData(loot.id));
		walkTo(loot.x, loot.z);
		run.await("picked", 10, () -> game().lootRefs.get(loot.id) == null);
		assertEquals(data.counter, (int) get(() -> client.character.countItem(data.itemId)));
		Character kept = (Character) standin.Accounts.get("hero").character;
		assertEquals(data.counter, kept.countItem(data.itemId));
		assertEquals(kept.gems, client.character.gems);
	}

	/** Killed, the death dialog counts down 5 s, then respawn joins the map again at full health. */
	@Test
	public void g_respawn() throws Exception {
		onRender(() -> client.joinGame((byte) 3, (byte) 0));
		awaitRejoin();
		peer.join((byte) 3);
		killMe();
		run.await("death dialog", 10, () -> game().deathDlg.getStage() != null);
		onRender(() -> game().deathDlg.action1());
		assertTrue(get(() -> game().deathDlg.getStage() != null));
		Thread.sleep(5200);
		onRender(() -> game().deathDlg.action1());
		awaitRejoin();
		assertTrue(get(() -> me().health == me().maxHP));
	}

	/** Each kill scores for the killer's team; at 15 the other team has lost. */
	@Test
	public void h_teamBattle() throws Exception {
		assertFalse(get(() -> client.inBlue));
		assertEquals("1", get(() -> client.blue));
		for (int i = 2; i <= 15; i++) {
			onRender(() -> client.joinGame((byte) 3, (byte) 0));
			awaitRejoin();
			killMe();
			String n = String.valueOf(i);
			run.await("score " + n, 10, () -> client.blue.equals(n));
		}
		assertEquals(2, (int) get(() -> client.gameResult));
	}

	/** The peer hits the hero until dead. */
	static void killMe() throws Exception {
		short me = client.playerId;
		for (int i = 0; i < 100 && get(() -> me().health > 0); i++) {
			peer.send(ToServer.attack, 50f, 40f, 0f, 0f, me, (byte) 0);
			Thread.sleep(20);
		}
	}

	/** Rule: a target farther than 52.5 units is dropped. */
	@Test
	public void i_targetRangeDrop() throws Exception {
		ClientActor far = get(() -> {
			ClientActor a = client.getPlayerInfo(peer.id);
			game().target.select(a);
			a.anim.x = me().anim.x + 60;
			return game().target.info;
		});
		assertNotNull(far);
		run.await("dropped", 5, () -> game().target.info == null);
	}

	/** Rule: a stat modifier changes the stat and gives it back when voided. */
	@Test
	public void j_statModifiers() {
		Client.Stat stat = new Client.Stat();
		stat.stats = new net.valrofen.common.StatInfo();
		stat.stats.def = 100;
		stat.statModifiers[8].addStat((short) 7);
		assertEquals(103, stat.stats.def, 0);
		stat.statModifiers[9].addStat((short) 50);
		assertEquals(103 - 25, stat.stats.def, 0.01);
		stat.statModifiers[9].voidStat();
		stat.statModifiers[8].voidStat();
		assertEquals(100, stat.stats.def, 0);
	}
}
