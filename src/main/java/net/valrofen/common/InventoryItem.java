package net.valrofen.common;

import net.britenix.floods.FlooDSable;

/**
 * One inventory slot. itemType is one of the CSTE.SLOT_TYPE_* values, itemCount the stack size
 * (at most 99) and meta the enhancement percent of an equipment. A cleared slot is all zero.
 */
public class InventoryItem implements FlooDSable {
	public short itemId;
	public byte itemType;
	public byte itemCount;
	public byte meta;
}
