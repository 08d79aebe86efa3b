/*
 * Removes one item from the inventory slot whose index the packet handler reports.
 */
import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.util.HotClass;

/**
 * 12 / Perfectify activation
 */
public class HotClazz12 implements HotClass {

	@Override
	public void call() {
		GameSpot gameSpot = Client.instance.getGameSpot();	
		byte slot = gameSpot.getPH().slot;
		gameSpot.controls.inventorySlotBar.slots[slot].decreaseStock((byte)1);
	}

}
