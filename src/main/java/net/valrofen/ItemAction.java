package net.valrofen;

import net.valrofen.common.CSTE;

/**
 * What an item id does (element of GameSpot.itemAtions): doIt(slot) when the player uses it from
 * an inventory slot, doIt(extra, token) when the server acknowledges its purchase in the credit
 * shop. Item 1 is the health potion and item 10 the experience potion; any other item is used by
 * telling the server, which answers with its effect.
 */
public class ItemAction {

	/**
	 * Item ids below this have an action; the ids from here up to 35 run hotitem_(id - NUM).ps.
	 */
	static final int NUM = 30;

	final GameSpot game;
	final short itemId;

	ItemAction(GameSpot game, short itemId) {
		this.game = game;
		this.itemId = itemId;
	}

	public void doIt(byte slot) {
		Client.instance.useItem(slot);
	}

	/**
	 * The purchased item lands in the inventory.
	 */
	public void doIt(String extra, long token) {
		game.controls.inventorySlotBar.addToBar(itemId, CSTE.SLOT_TYPE_ITEM, (byte) 1);
	}

	static ItemAction[] getAll(final GameSpot game) {
		ItemAction[] all = new ItemAction[NUM];
		for (short i = 0; i < NUM; i++)
			all[i] = new ItemAction(game, i);
		// The health potion's stock is taken when its effect ends (Control.decreaseHPotzStock).
		all[1] = new ItemAction(game, (short) 1) {

			@Override
			public void doIt(byte slot) {
				if (game.controls.useHPPotz(slot))
					Client.instance.useItem(slot);
			}
		};
		all[10] = new ItemAction(game, (short) 10) {

			@Override
			public void doIt(byte slot) {
				game.controls.useXPPotz(slot);
			}
		};
		return all;
	}
}
