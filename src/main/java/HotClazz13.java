/*
 * Asks the player to confirm selling the stack in the inventory bar's first slot, showing its name
 * and price. Confirming locks the bar and sends the slot index as a game action. If the inventory
 * bar is not showing, or the slot is locked or empty, an invalid-sale message is shown instead.
 */
import net.ce.I18N;
import net.valrofen.BrowsableDialog;
import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.common.Equipment;
import net.valrofen.util.HotClass;

/**
 * 13 / Sell 1st slot
 */
public class HotClazz13 implements HotClass {

	@Override
	public void call() {
		GameSpot gameSpot = Client.instance.getGameSpot();
		if (gameSpot.controls.currentSlotBar == gameSpot.controls.inventorySlotBar
				&& !gameSpot.controls.currentSlotBar.firstSlot.lock
				&& gameSpot.controls.currentSlotBar.firstSlot.number > 0) {
			
			String label;
			// Content type 1 takes its name from the item labels; every other type takes it from
			// the equipment labels.
			if(gameSpot.controls.inventorySlotBar.firstSlot.contentType == 1) {
				label = (I18N.getAssetLabel("item." + gameSpot.controls.inventorySlotBar.firstSlot.contentId).toLowerCase());
			} else {
				label = (I18N.getAssetLabel("equip." + gameSpot.controls.inventorySlotBar.firstSlot.contentId).toLowerCase());
			}
			
			short type = gameSpot.controls.inventorySlotBar.firstSlot.contentType;
			short id = gameSpot.controls.inventorySlotBar.firstSlot.contentId;
			short price;
			// Equipment sells for its level and anything else for its stack count. Talent 4
			// doubles the price, so a level 12 piece shows 24.
			if(type==3) {
				price = (short) Equipment.getEquipment(id).lvl;
			} else {
				price = gameSpot.controls.inventorySlotBar.firstSlot.number;
			}
			if(Client.instance.character.getTalent()==4) {
				price *=2;
			}
			
			final BrowsableDialog dlg = new BrowsableDialog(Client.instance.getXCenter(), Client.instance.getYCenter(),
					gameSpot.ui, gameSpot.gui, (I18N.getGUILabel("gui.button.yes")), I18N.getGUILabel("gui.button.no"),
					I18N.getAssetLabel("dlg.sale") + label + " (" + price + ")") {

				@Override
				protected void do1stChoice() {
					gameSpot.controls.currentSlotBar.lock = true;
					Client.instance.doGameAction(gameSpot.controls.currentSlotBar.firstSlot.idx);
					this.show(false, GameSpot.ioCtrller);
				}

				@Override
				protected void do2ndChoice() {
					this.show(false, GameSpot.ioCtrller);
				}
			};
			dlg.show(true, GameSpot.ioCtrller);
			
			
		} else {
			gameSpot.annouce(I18N.getAssetLabel("msg.sale.invalid"));
		}
	}

}
