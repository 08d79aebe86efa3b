package net.valrofen.common;

import net.britenix.floods.FlooDSable;

/**
 * What the market shows of an item on sale: who sells what. The full offer is a Sale.
 */
public class SaleSummary implements FlooDSable {
	public short sellerId;
	public short itemId;
	public byte itemType;

	/**
	 * A Sale carrying only the summary's seller, item and type; price and count come later with
	 * the seller's full list.
	 */
	public Sale toSale() {
		Sale sale = new Sale();
		sale.sellerId = sellerId;
		sale.itemId = itemId;
		sale.itemType = itemType;
		return sale;
	}
}
