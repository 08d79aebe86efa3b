/*
 * Opens a yes/no reforge dialog for the equipment in the inventory bar's first slot, or shows an
 * invalid-reforge message when the checks fail. Confirming locks the current slot bar and sends
 * the slot index as a game action. The bar stays locked until the result handler in HotClazz1
 * unlocks it.
 */
import net.ce.I18N;
import net.valrofen.BrowsableDialog;
import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.common.Equipment;
import net.valrofen.util.HotClass;

/**
 * 0 / Equip reforge
 */
public class HotClazz0 implements HotClass {

	@Override
	public void call() {
		GameSpot gameSpot = Client.instance.getGameSpot();
		// The inventory bar must be the one showing, and its first slot must hold equipment
		// (content type 3) that is unlocked, non-empty and not a weapon.
		if (gameSpot.controls.currentSlotBar == gameSpot.controls.inventorySlotBar
				&& gameSpot.controls.currentSlotBar.firstSlot.contentType == 3
				&& !gameSpot.controls.currentSlotBar.firstSlot.lock
				&& gameSpot.controls.currentSlotBar.firstSlot.number > 0
				&& !Equipment.isWeapon(gameSpot.controls.inventorySlotBar.firstSlot.contentId)) {
			
			String alabel = (I18N.getAssetLabel("equip." + gameSpot.controls.inventorySlotBar.firstSlot.contentId));
			
			// Labels starting with "Arm" are refused with the same message that failed checks get.
			if(alabel.startsWith("Arm")) {
				gameSpot.annouce(I18N.getAssetLabel("msg.reforge.invalid"));
				return;
			}
			
			final BrowsableDialog dlg = new BrowsableDialog(Client.instance.getXCenter(), Client.instance.getYCenter(),
					gameSpot.ui, gameSpot.gui, (I18N.getGUILabel("gui.button.yes")), I18N.getGUILabel("gui.button.no"),
					I18N.getAssetLabel("dlg.forge") + alabel) {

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
			gameSpot.annouce(I18N.getAssetLabel("msg.reforge.invalid"));
		}
	}

}
