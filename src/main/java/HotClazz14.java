/*
 * Turns the whole first-slot stack into gems: equipment gives its level and other content gives
 * its count, doubled for talent 4, so five items give ten. Count, type and id are read before the
 * stack is removed. Stats are then refreshed and the slot bar is unlocked.
 */
import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.common.Equipment;
import net.valrofen.util.HotClass;

/**
 * 14 / Give gem
 */
public class HotClazz14 implements HotClass {

	@Override
	public void call() {
		GameSpot gameSpot = Client.instance.getGameSpot();
		byte count = gameSpot.controls.inventorySlotBar.firstSlot.number;
		short type = gameSpot.controls.inventorySlotBar.firstSlot.contentType;
		short id = gameSpot.controls.inventorySlotBar.firstSlot.contentId;
		gameSpot.controls.inventorySlotBar.firstSlot.decreaseStock(count);
		byte multiplier = 1;
		if(Client.instance.character.getTalent()==4) {
			multiplier = 2;
		}
		if(type==3) {
			Client.instance.character.gems += Equipment.getEquipment(id).lvl * multiplier;
		} else {
			Client.instance.character.gems += count * multiplier;
		}
		gameSpot.getPH().stat().refreshStats();
		gameSpot.controls.currentSlotBar.lock = false;
	}

}
