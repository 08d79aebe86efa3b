/*
 * Offers to cook the item in the first slot of the inventory bar. It first checks that the
 * inventory bar is the current bar and that the slot holds content type 1, unlocked and non-empty.
 * It also checks that the result has room and that the item's lowercased label contains "potion"
 * or "poci". Each failed check announces a message. On success a yes/no dialog opens, and yes
 * locks the bar and sends the slot index as a game action.
 */
import net.ce.I18N;
import net.valrofen.BrowsableDialog;
import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.util.HotClass;

public class HotClazz5 implements HotClass {

    @Override
    public void call() {

        final GameSpot g = Client.instance.getGameSpot();
        if (g.controls.currentSlotBar == g.controls.inventorySlotBar) {
            if (g.controls.currentSlotBar.firstSlot.contentType == 1 && !g.controls.currentSlotBar.firstSlot.lock && g.controls.currentSlotBar.firstSlot.number > 0) {
                short id = g.controls.currentSlotBar.firstSlot.contentId;
                if (!canStoreIfSuccess (id)) {
                    g.annouce (I18N.getAssetLabel ("msg.announce.0"));
                } else {
                    // The inventory bar is the current bar at this point, so this reads the same
                    // slot as id.
                    String label = I18N.getAssetLabel ("item." + g.controls.inventorySlotBar.firstSlot.contentId).toLowerCase();
                    if (!label.contains ("potion") && !label.contains ("poci")) {
                        g.annouce (I18N.getAssetLabel ("msg.cook.invalid"));
                    } else {
                        BrowsableDialog dlg = new BrowsableDialog (Client.instance.getXCenter(), Client.instance.getYCenter(), g.ui, g.gui, I18N.getGUILabel ("gui.button.yes"), I18N.getGUILabel ("gui.button.no"), I18N.getAssetLabel ("dlg.cook") + label) {
                            protected void do1stChoice() {
                                // Only the yes button locks the bar and sends the action; both
                                // buttons close the dialog.
                                g.controls.currentSlotBar.lock = true;
                                Client.instance.doGameAction (g.controls.currentSlotBar.firstSlot.idx);
                                GameSpot spot = g;
                                show (false, GameSpot.ioCtrller);
                            }

                            protected void do2ndChoice() {
                                GameSpot spot = g;
                                show (false, GameSpot.ioCtrller);
                            }
                        };
                        dlg.show (true, GameSpot.ioCtrller);
                    }
                }
            } else {
                g.annouce (I18N.getAssetLabel ("msg.cook.invalid"));
            }
        } else {
            g.annouce (I18N.getAssetLabel ("msg.cook.invalid"));
        }
    }

    /**
     * Maps ingredient ids 1, 9, 13 and 15 to result items 17, 18, 19 and 20, and returns true for
     * any other id without checking. For id 9 there must be an empty slot, or a type 1 stack of
     * item 18 holding fewer than 99.
     */
    private boolean canStoreIfSuccess (short id) {
        boolean canStore = true;
        int i = 0;
        switch (id) {
            case 1:
                i = 17;
                break;
            case 9:
                i = 18;
                break;
            case 13:
                i = 19;
                break;
            case 15:
                i = 20;
                break;
            default:
                return canStore;
        }
        // an empty slot or a non-full stack of the resulting item is needed
        int slot;
        // The scan stops at the first empty slot or usable stack; reaching the end without finding
        // either means there is no room.
        for (slot = 0; slot < Client.instance.character.inventories.length; slot++) {
            if (Client.instance.character.inventories[slot].itemCount == 0) {
                break;
            } else if (Client.instance.character.inventories[slot].itemCount < 99
                    && Client.instance.character.inventories[slot].itemType == 1
                    && Client.instance.character.inventories[slot].itemId == i) {
                break;
            }
        }
        if (slot == Client.instance.character.inventories.length) {
            canStore = false;
        }
        return canStore;
    }
}
