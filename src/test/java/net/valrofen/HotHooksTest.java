package net.valrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import net.britenix.util.ByteUtil;
import net.ce.I18N;
import net.ce.gfx.PaddedIcons;
import net.valrofen.common.CSTE;
import net.valrofen.common.Character;
import net.valrofen.ds.Protocol;
import net.valrofen.util.Conf;

/**
 * The server hooks and the game action that reaches them, against the stand-ins: the
 * sale crate, the talent book, and each HotClazz run once in the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HotHooksTest {
	static HeadlessRun run;
	static Client client;

	@BeforeClass
	public static void start() throws Exception {
		run = StartupTest.startInGame("hooker");
		client = run.client;
		assertEquals(25, CharacterHall.hotClasses.length);
	}

	@AfterClass
	public static void stop() throws Exception {
		run.stop();
	}

	static GameSpot game() {
		return client.getGameSpot();
	}

	/** Selects the inventory slot holding the item. */
	static PaddedIcons.Slot select(int id) throws Exception {
		Character c = client.character;
		for (byte i = 0; i < c.inventories.length; i++)
			if (c.inventories[i].itemType == CSTE.SLOT_TYPE_ITEM && c.inventories[i].itemId == id && c.inventories[i].itemCount > 0) {
				PaddedIcons.Slot s = game().controls.inventorySlotBar.slots[i];
				StartupTest.onRender(() -> game().controls.inventorySlotBar.firstSlot = s);
				return s;
			}
		throw new AssertionError("no item " + id);
	}

	/** Presses the first button of the open dialog. */
	static void yes() throws Exception {
		StartupTest.onRender(() -> {
			BrowsableDialog d = (BrowsableDialog) GameSpot.ioCtrller.focus.widget;
			d.currentButton = d.choice1;
			d.action1();
		});
	}

	/**
	 * At the sale crate (game action 70) the server's pstream 2 opens the sale dialog of
	 * the selected slot (hotscript_2.ps, HotClazz13); once confirmed, pstream 3 empties the slot and
	 * credits its gems (HotClazz14). A negative pstream id runs that hook directly.
	 */
	@Test
	public void a_saleCrate() throws Exception {
		StartupTest.pack("hooker");
		PaddedIcons.Slot potions = select(1);
		int count = potions.number, gems = client.character.gems;
		StartupTest.onRender(() -> client.doGameAction((byte) 70));
		run.await("sale dialog", 20, () -> GameSpot.ioCtrller.focus.widget instanceof BrowsableDialog);
		yes();
		run.await("sold", 20, () -> potions.number == 0 && !game().controls.currentSlotBar.lock);
		assertEquals(gems + count, client.character.gems);
		assertEquals(gems + count, ((Character) standin.Accounts.get("hooker").character).gems);

		ByteBuffer b = ByteBuffer.allocate(64);
		Protocol.write(b, Protocol.ToClient.pstream, (byte) -17, new byte[0]);
		client.netPlug.decoder.decode(b.array());
		run.await("jewel", 20, () -> client.character.jewel == 26);
	}

	/** Rule: a new player (five slots, no skill, no experience) is stopped before the actions from 60 on. */
	@Test
	public void a_beginnerStopped() throws Exception {
		assertTrue(client.character.isNoob());
		assertEquals(I18N.getAssetLabel("look.at"), run.onRender(() -> {
			client.doGameAction((byte) 70);
			return ItemJobsTest.announced();
		}));
		Thread.sleep(1000);
		assertFalse(GameSpot.ioCtrller.focus.widget instanceof BrowsableDialog);
	}

	/**
	 * The talent book (hotitem_0.ps) teaches its talent and is used up; then every hook runs
	 * once in the game with data of its own layout.
	 */
	@Test
	public void b_talentBookAndEveryHook() throws Exception {
		PaddedIcons.Slot book = select(30);
		StartupTest.onRender(() -> game().controls.inventorySlotBar.useCurrentSlotContent());
		yes();
		assertEquals(0, book.number);
		assertEquals(1, client.character.talents[client.character.talents.length - 1]);

		select(10);
		short pid = client.getPlayerInfo().id;
		byte[] p = ByteUtil.getShortAsByteArray(pid), w = ByteUtil.getShortAsByteArray((short) -997);
		byte[][] data = new byte[25][0];
		data[1] = new byte[] { 0, 10 };
		data[10] = new byte[] { 0, 0, p[0], p[1], 0, 0, 0, 0, w[0], w[1] };
		data[16] = new byte[] { p[0], p[1], 0, 0, 0 };
		data[18] = new byte[] { 0, 50, 0, 40, 0 };
		data[19] = "bob@  hello".getBytes();
		data[21] = new byte[] { 0, 99, p[0], p[1] };
		data[22] = new byte[] { 0, 0 };
		data[24] = new byte[] { 1 };
		StartupTest.onRender(() -> {
			GameSpot.ValrofenHandler ph = game().getPH();
			int channel = Conf.getChatMode();
			for (int i = 0; i < 25; i++) {
				ph.data = data[i];
				ph.slot = game().controls.inventorySlotBar.firstSlot.idx;
				// map 11 has no telex, so the world line (19) shows nothing there: local channel
				Conf.setChatChannel(i == 19 ? 0 : channel);
				CharacterHall.hotClasses[i].call();
				game().restat = false;
			}
			Conf.setChatChannel(channel);
		});
		assertTrue(GameSpot.ioCtrller.focus.widget instanceof BrowsableDialog);
		assertNotNull(game().getPH().context.get("DP"));
		assertEquals(99, client.getPlayerInfo().maxHP, 0);
		// the effects play out and the pet follows, frame after frame
		Thread.sleep(3000);
		StartupTest.awaitGame();
	}
}
