package net.valrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import net.ce.I18N;
import net.ce.gfx.Browsable;
import net.ce.gfx.GAnnounce;
import net.ce.gfx.PaddedIcons;
import net.valrofen.common.CSTE;
import net.valrofen.common.Character;
import net.valrofen.ds.Protocol.ToServer;

/**
 * The inventory, the stalls, the NPC shop, the card table and the credit shop, as a new player
 * reaches them against the stand-ins: a new account (class 0) given items to try (StartupTest.pack).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemJobsTest {
	static HeadlessRun run;
	static Client client;
	/** The slot whose last experience potion a_inventory drank. */
	static byte freed;

	@BeforeClass
	public static void start() throws Exception {
		run = StartupTest.startInGame("buyer");
		client = run.client;
		StartupTest.pack("buyer");
	}

	@AfterClass
	public static void stop() throws Exception {
		run.stop();
	}

	static GameSpot game() {
		return client.getGameSpot();
	}

	static Character character() {
		return client.character;
	}

	/** The first inventory slot holding the item (type and id). */
	static byte slotOf(int type, int id) {
		for (byte i = 0; i < character().inventories.length; i++)
			if (character().inventories[i].itemType == type && character().inventories[i].itemId == id && character().inventories[i].itemCount > 0)
				return i;
		throw new AssertionError("no item " + id);
	}

	static PaddedIcons.Slot slot(int idx) {
		return game().controls.inventorySlotBar.slots[idx];
	}

	/** Selects the inventory slot and presses use, as the use key does: a dialog asks what to do. */
	static void use(int idx) throws Exception {
		StartupTest.onRender(() -> {
			game().controls.inventorySlotBar.firstSlot = slot(idx);
			game().controls.inventorySlotBar.useCurrentSlotContent();
		});
	}

	/** Uses the slot and answers the dialog's first choice (use or equip). */
	static void useAndConfirm(int idx) throws Exception {
		use(idx);
		choose(dialog(), true);
	}

	/** The open dialog (the one with the focus); on the render thread. */
	static BrowsableDialog focused() {
		Browsable w = GameSpot.ioCtrller.focus.widget;
		return w instanceof BrowsableDialog && ((BrowsableDialog) w).getStage() != null ? (BrowsableDialog) w : null;
	}

	static BrowsableDialog dialog() throws Exception {
		return run.onRender(ItemJobsTest::focused);
	}

	/** Presses the dialog's first or second button. */
	static void choose(BrowsableDialog d, boolean first) throws Exception {
		StartupTest.onRender(() -> {
			d.currentButton = first ? d.choice1 : d.choice2;
			d.action1();
		});
	}

	/** The announce line last shown. */
	static String announced() throws Exception {
		GAnnounce announce = Client.instance.getGameSpot().annouce;
		Field ls = GAnnounce.class.getDeclaredField("ls");
		ls.setAccessible(true);
		Object line = ls.get(announce);
		Field text = line.getClass().getDeclaredField("text");
		text.setAccessible(true);
		return (String) text.get(line);
	}

	static void awaitStock(int idx, int n) throws Exception {
		run.await("stock " + n, 20, () -> slot(idx).number == n);
	}

	/**
	 * Equipment is worn with its model and stats, refused for the wrong class or level; the
	 * potions, the quest letter, the moon stone and the faith stone do what they say; a stack is trashed.
	 */
	@Test
	public void a_inventory() throws Exception {
		byte armour = slotOf(CSTE.SLOT_TYPE_EQUIPMENT, 2);
		float health = character().equipmentStats.health;
		useAndConfirm(armour);
		assertEquals(2, character().equipments[CSTE.ARMOR].id);
		assertEquals(armour, character().equipmentLocations[CSTE.ARMOR]);
		assertNotNull(client.getPlayerInfo().anim.getExtensions()[CSTE.ARMOR]);
		assertTrue(client.getPlayerInfo().anim.extVisibility[CSTE.ARMOR]);
		assertEquals(health + 3, character().equipmentStats.health, 0.01);
		assertTrue(slot(armour).lock);

		useAndConfirm(slotOf(CSTE.SLOT_TYPE_EQUIPMENT, 3));
		assertEquals(I18N.getGUILabel("msg.badGender"), announced());
		useAndConfirm(slotOf(CSTE.SLOT_TYPE_EQUIPMENT, 4));
		assertEquals(I18N.getGUILabel("msg.badLvl"), announced());
		assertEquals(2, character().equipments[CSTE.ARMOR].id);

		byte potion = slotOf(CSTE.SLOT_TYPE_ITEM, 1);
		useAndConfirm(potion);
		awaitStock(potion, 2);
		assertFalse(slot(potion).lock);

		byte xpPotion = slotOf(CSTE.SLOT_TYPE_ITEM, 10);
		int xp = character().xp;
		useAndConfirm(xpPotion);
		awaitStock(xpPotion, 1);
		run.await("xp", 20, () -> character().xp > xp);
		// the last one, a second later, gives its experience too and frees its slot (b_shops buys into it)
		Thread.sleep(1100);
		int more = character().xp;
		useAndConfirm(xpPotion);
		run.await("last xp", 20, () -> character().xp > more);
		freed = xpPotion;

		useAndConfirm(slotOf(CSTE.SLOT_TYPE_ITEM, 38));
		assertEquals(I18N.getAssetLabel("msg.quest.item"), announced());

		byte stone = slotOf(CSTE.SLOT_TYPE_ITEM, 39);
		useAndConfirm(stone);
		awaitStock(stone, 1);
		assertEquals(10, character().inventories[armour].meta);

		byte faith = slotOf(CSTE.SLOT_TYPE_ITEM, 40);
		useAndConfirm(faith);
		assertEquals(I18N.getAssetLabel("msg.faith.lvl"), announced());
		character().challenges[23][0] = 100;
		// a second use within 500 ms is ignored
		Thread.sleep(600);
		float maxHP = client.getPlayerInfo().maxHP;
		useAndConfirm(faith);
		awaitStock(faith, 0);
		assertEquals(maxHP + 5, client.getPlayerInfo().maxHP, 0.01);
		assertEquals(1, character().challenges[23][1]);
		run.await("faith kept", 20, () -> serverCharacter("buyer").challenges[23][1] == 1);

	}

	/** Stands the player at x, z and presses attack: the actionable there takes the press. */
	static void actAt(float x, float z, int target) throws Exception {
		Thread.sleep(600); // one action each 500 ms
		StartupTest.onRender(() -> {
			client.getPlayerInfo().anim.x = x;
			client.getPlayerInfo().anim.z = z;
		});
		run.await("near " + target, 20, () -> game().pendingActionnable != null && game().pendingActionnable.getActionnablePrimayTarget() == target);
		StartupTest.onRender(() -> game().attack());
	}

	/**
	 * The worn armour's stats come along to the town, where a second player's stall (a
	 * bot on the stand-in's wire) shows over it; a look at it opens BuyDialog and a purchase moves
	 * the item and the gems. The player's own stall (TradeDialog) sells to a bot once its full bag
	 * has room, a trash through that dialog, then the NPC's shop.
	 */
	@Test
	public void b_shops() throws Exception {
		GameSpot meadow = game();
		float def = client.stat.stats.def + character().equipmentStats.health;
		StartupTest.onRender(() -> client.joinGame((byte) 2, (byte) 0));
		run.await("town", 120, () -> client.curspot == Client.Spot.GAME && game() != null && game() != meadow && game().initCompleted);
		assertEquals(2, client.currentGame.info.i18nMap);
		assertEquals(def, client.stat.stats.def + character().equipmentStats.health, 0.01);

		WirePlayer seller = new WirePlayer(run.address, "seller");
		seller.join((byte) 2);
		seller.drain();
		// the seller's experience potions (test code: its last slot) go on sale, two at 5 gems
		serverCharacter("seller").storeInInventory(CSTE.SLOT_TYPE_ITEM, (short) 10, (byte) 3, (byte) 0, true);
		seller.send(ToServer.forSale, (byte) 4, (byte) 2, 5);
		short sellerId = seller.id;
		run.await("stall", 20, () -> client.getPlayerInfo(sellerId) != null && client.getPlayerInfo(sellerId).shop.open);
		int gems = character().gems;
		byte potion = slotOf(CSTE.SLOT_TYPE_ITEM, 1);
		int potions = slot(potion).number;
		actAt(50, 40, 0);
		run.await("buy dialog", 20, () -> focused() instanceof BuyDialog);
		BuyDialog buy = (BuyDialog) dialog();
		StartupTest.onRender(() -> buy.itemPanels[0].buy1.action());
		run.await("bought", 20, () -> slot(freed).number == 1 && slot(freed).contentId == 10);
		assertEquals(gems - 5, character().gems);
		assertEquals(50 + 5, serverCharacter("seller").gems);
		assertEquals(2, serverCharacter("seller").inventories[4].itemCount);
		StartupTest.onRender(() -> buy.itemPanels[0].buy10.action());
		assertEquals(I18N.getGUILabel("gui.msg.brokenIG"), announced());
		choose(buy, false);
		seller.socket.close();
		// gone, the seller's stall no longer takes the use key
		run.await("seller gone", 20, () -> game().pendingActionnable == null);

		// own stall: one experience potion at 7 gems
		byte xpPotion = slotOf(CSTE.SLOT_TYPE_ITEM, 10);
		use(xpPotion);
		choose(dialog(), false);
		TradeDialog trade = (TradeDialog) dialog();
		StartupTest.onRender(() -> {
			trade.unitPricePanel.value.setText("7");
			trade.itemCountPanel.value.setText("1");
		});
		choose(trade, false);
		assertTrue(client.getPlayerInfo().shop.open);
		assertTrue(slot(xpPotion).lock);
		// a bot whose five slots are full (test code) pays nothing and gets nothing; with one free it buys
		WirePlayer shopper = new WirePlayer(run.address, "shopper");
		Character bag = serverCharacter("shopper");
		for (short id : new short[] { 1, 30, 38, 39, 40 })
			bag.storeInInventory(CSTE.SLOT_TYPE_ITEM, id, (byte) 1, (byte) 0, true);
		shopper.join((byte) 2);
		shopper.drain();
		int purse = bag.gems, mine = character().gems;
		shopper.send(ToServer.buy, client.playerId, (byte) 1, xpPotion);
		Thread.sleep(1000);
		assertEquals(purse, bag.gems);
		assertEquals(mine, serverCharacter("buyer").gems);
		bag.removeFromInventory((byte) 4, (byte) 1);
		shopper.send(ToServer.buy, client.playerId, (byte) 1, xpPotion);
		run.await("sold", 20, () -> character().gems == mine + 7);
		assertEquals(10, bag.inventories[4].itemId);
		shopper.socket.close();

		// trash: the price lowered below zero turns the dialog into a trash
		byte letter = slotOf(CSTE.SLOT_TYPE_ITEM, 38);
		use(letter);
		choose(dialog(), false);
		TradeDialog trash = (TradeDialog) dialog();
		StartupTest.onRender(() -> trash.unitPricePanel.doDecrease());
		assertTrue(trash.trashMode);
		choose(trash, false);
		awaitStock(letter, 0);
		assertEquals(0, serverCharacter("buyer").inventories[letter].itemCount);

		// the NPC (actionable 90) sells a health potion for 10 gems
		actAt(50, 62, 90);
		NPCDialog npc = (NPCDialog) dialog();
		StartupTest.onRender(() -> npc.itemPanels[0].buy1.action());
		assertEquals(mine - 3, character().gems);
		assertEquals(potions + 1, slot(potion).number);
		run.await("npc sale", 20, () -> serverCharacter("buyer").gems == mine - 3);
		choose(npc, true);
		// that talk was the town's challenge 0, which opens its portals to other maps: the arena's
		run.await("challenge", 20, () -> client.character.getCurrentChallenge4Game((short) 2) == 1);
		actAt(80, 20, 3);
		run.await("map dialog", 20, () -> game().mapDlg.getStage() != null);
		choose(game().mapDlg, false);
	}

	/** The town's card table (action 61) deals after the rules; a turned card costs 10 gems and shows the server's value. */
	@Test
	public void c_cards() throws Exception {
		actAt(70, 62, 61);
		run.await("rules", 20, () -> focused() instanceof net.valrofen.util.GHelp);
		choose(dialog(), true);
		run.await("table", 20, () -> focused() instanceof CardDlg);
		CardDlg table = (CardDlg) dialog();
		// the right key steps from the first card to the one on its right
		assertSame(table.cardMatrix[1][0], run.onRender(() -> table.goUp().goRight()));
		int gems = character().gems;
		StartupTest.onRender(() -> table.cardMatrix[0][0].action());
		assertEquals(gems - 10, character().gems);
		run.await("card", 20, () -> table.cardMatrix[0][0].valNum > 0);
		assertEquals(gems - 10, serverCharacter("buyer").gems);
		// short of 10 gems a card stays down
		character().gems = 5;
		StartupTest.onRender(() -> table.cardMatrix[1][0].action());
		assertEquals(I18N.getGUILabel("gui.msg.brokenIG"), announced());
		assertEquals(5, character().gems);
		choose(table, true);
	}

	/**
	 * The menu's shop lists shop.dat; the clan item asks its name, and the stand-in gateway's
	 * /shop answers unpaid, so the purchase shows its refusal and the credits stay.
	 */
	@Test
	public void d_creditShop() throws Exception {
		// the gateway's HTTPS side on this address, with a key the client trusts
		File keys = File.createTempFile("standin", ".p12");
		keys.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:" + run.address, "-keystore", keys.getPath(),
				"-storetype", "PKCS12", "-storepass", "standin", "-keypass", "standin").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		new standin.Gateway(new File("stubs/assets")).start(java.net.InetAddress.getByName(run.address), 0, 443, keys, "standin".toCharArray());
		System.setProperty("javax.net.ssl.trustStore", keys.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		try {
			int credits = (int) client.account.credits;
			assertEquals(20, credits);
			StartupTest.onRender(() -> {
				click(game().chatAnTime.menu);
				((net.valrofen.gui.MenuDialog.MenuItem) game().chatAnTime.menuDlg.shop).action();
			});
			ShopGrid shop = ShopGrid.instance;
			assertNotNull(shop);
			// the right key steps from the first button of a row to the one on its right
			assertSame(shop.shopMAtrix[1][1], run.onRender(() -> shop.msg2.goDown().goRight()));
			ShopGrid.PurchaseButton clanItem = null;
			for (ShopGrid.PurchaseButton[] row : shop.shopMAtrix)
				for (ShopGrid.PurchaseButton b : row)
					if (b != null && b.itemId == 3)
						clanItem = b;
			ShopGrid.PurchaseButton item = clanItem;
			// the first press selects, the second buys
			StartupTest.onRender(() -> {
				item.action();
				item.action();
			});
			run.await("clan name", 20, () -> GameSpot.ioCtrller.focus.widget instanceof net.valrofen.gui.CreateClanDialog);
			net.valrofen.gui.CreateClanDialog name = (net.valrofen.gui.CreateClanDialog) GameSpot.ioCtrller.focus.widget;
			StartupTest.onRender(() -> {
				name.clan.tf.setText("Owls");
				click(name.choice1);
			});
			assertEquals(I18N.getGUILabel("errmsg.shop.oow"), announced());
			assertEquals(credits, (int) client.account.credits);
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	/** Clicks the actor through its click listeners. */
	static void click(com.badlogic.gdx.scenes.scene2d.Actor a) {
		com.badlogic.gdx.scenes.scene2d.InputEvent e = new com.badlogic.gdx.scenes.scene2d.InputEvent();
		e.setTarget(a);
		for (com.badlogic.gdx.scenes.scene2d.EventListener l : a.getListeners())
			if (l instanceof com.badlogic.gdx.scenes.scene2d.utils.ClickListener)
				((com.badlogic.gdx.scenes.scene2d.utils.ClickListener) l).clicked(e, 0, 0);
	}

	/** Stacks stop at 99, the rest goes to an empty slot; equipment never stacks; armour fits its class only. */
	@Test
	public void e_inventoryRules() throws Exception {
		Character c = new Character();
		assertEquals(0, c.storeInInventory(CSTE.SLOT_TYPE_ITEM, (short) 1, (byte) 98, (byte) 0, true));
		assertEquals(0, c.storeInInventory(CSTE.SLOT_TYPE_ITEM, (short) 1, (byte) 3, (byte) 0, true));
		assertEquals(99, c.inventories[4].itemCount);
		assertEquals(2, c.inventories[3].itemCount);
		c.storeInInventory(CSTE.SLOT_TYPE_EQUIPMENT, (short) 2, (byte) 1, (byte) 0, true);
		c.storeInInventory(CSTE.SLOT_TYPE_EQUIPMENT, (short) 2, (byte) 1, (byte) 0, true);
		assertEquals(1, c.inventories[2].itemCount);
		assertEquals(1, c.inventories[1].itemCount);
		assertTrue(net.valrofen.common.Equipment.isEquippable((short) 2, (short) 0));
		assertFalse(net.valrofen.common.Equipment.isEquippable((short) 3, (short) 0));
	}

	/** The kept character of an account on the stand-in. */
	static Character serverCharacter(String user) {
		return (Character) standin.Accounts.get(user).character;
	}
}
