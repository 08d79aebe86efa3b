package net.valrofen.util;

import net.ce.gfx.PaddedIcons;
import net.valrofen.CharacterHall;
import net.valrofen.common.CSTE;
import net.valrofen.common.Sale;

/**
 * A player's stall: the sales on offer, kept as a list linked through Sale.next.
 */
public class IGShop {

	public boolean open;
	private Sale first;
	private int count;

	/**
	 * Opens the stall and adds the sale. slotIdx is the seller's inventory slot, or -1 for a sale
	 * learned from a summary, whose slot is not known.
	 */
	public void sell(byte slotIdx, Sale sale) {
		if (slotIdx >= 0)
			sale.slotIdx = slotIdx;
		sale.next = null;
		if (first == null) {
			first = sale;
		} else {
			Sale s = first;
			while (s.next != null)
				s = s.next;
			s.next = sale;
		}
		count++;
		open = true;
	}

	/**
	 * Replaces the sales with the seller's full list.
	 */
	public void upt(Sale[] sales) {
		first = null;
		count = 0;
		for (Sale sale : sales)
			sell((byte) -1, sale);
	}

	/**
	 * Takes quantity from the sale of that slot; a sale sold out leaves the stall. Returns the sale,
	 * or null when this stall does not list that slot.
	 */
	public Sale buy(short slotIdx, byte quantity) {
		Sale previous = null;
		for (Sale s = first; s != null; previous = s, s = s.next) {
			if (s.slotIdx == slotIdx) {
				s.itemCount -= quantity;
				if (s.itemCount <= 0) {
					if (previous == null)
						first = s.next;
					else
						previous.next = s.next;
					count--;
				}
				return s;
			}
		}
		return null;
	}

	public void close() {
		open = false;
		first = null;
		count = 0;
	}

	public Sale[] getSales() {
		Sale[] sales = new Sale[count];
		int i = 0;
		for (Sale s = first; s != null; s = s.next)
			sales[i++] = s;
		return sales;
	}

	public boolean isNotFull() {
		return count < CSTE.MAX_SALE_SIZE;
	}

	public int itemCount() {
		return count;
	}

	/**
	 * The i-th sale.
	 */
	public Sale getItemId(int i) {
		Sale s = first;
		while (i-- > 0)
			s = s.next;
		return s;
	}

	public PaddedIcons.IconCatalog.IconCategory getIconCategory(Sale sale) {
		return CharacterHall.iconCatalog.categories[sale.itemType];
	}
}
