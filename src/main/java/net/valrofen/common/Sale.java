/*
 * One market listing: the SaleSummary identity fields plus price, slot index, quantity and item
 * meta. Listings can be chained through next, which carries @Ignore like the registry fields in
 * Equipment.
 */
package net.valrofen.common;

import net.britenix.floods.FlooDSable;
import net.britenix.floods.Ignore;

public class Sale extends SaleSummary implements FlooDSable {
	@Ignore public Sale next;
	public byte meta = 0;
	public int price;
	public byte slotIdx;
	public byte itemCount;
	
	/**
	 * Item id, type and meta come from the inventory item, and the count comes from qty.
	 */
	public Sale(InventoryItem item, int price, short sellerId, byte slotIdx, byte qty) {
		this.price = price;
		this.sellerId = sellerId;
		this.slotIdx = slotIdx;
		this.itemId = item.itemId;
		this.itemType = item.itemType;
		this.itemCount = qty;
		meta = item.meta;
	}
	
	public Sale() {		
	}
	
	/**
	 * Builds a type-1 listing. The short price widens into the int field.
	 */
	public Sale(byte itemId, short price) {
		this.price = price;
		this.itemId = itemId;
		this.itemType = 1;
	}

	/**
	 * Only itemId is set; every other field keeps its default.
	 */
	public Sale(byte skillId) {
		this.itemId = skillId;
	}

	@Override
	public String toString() {
		// Each field goes on its own line that begins with a newline, which makes the output
		// suitable for logging.
		StringBuilder sb = new StringBuilder();
		sb.append("\nseller id : ").append(sellerId);
		sb.append("\nitem id   : ").append(itemId);
		sb.append("\nitem type : ").append(itemType);
		sb.append("\nslotIdx   : ").append(slotIdx);
		sb.append("\ncount     : ").append(itemCount);
		sb.append("\nprice     : ").append(price);
		sb.append("\nmeta      : ").append(meta);
		return sb.toString();
	}
}
