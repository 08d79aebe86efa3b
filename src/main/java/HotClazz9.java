/*
 * Finds the first type-1 inventory stack of item 8, 16 or 28 holding at least five units and turns
 * each full group of five into one unit of the paired item. The slot is emptied, then the
 * converted count and any remainder are stored again through storeInInventory. The inventory view
 * is rebuilt and the call ends, so at most one stack changes per call.
 */
import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.common.InventoryItem;
import net.valrofen.util.HotClass;

public class HotClazz9 implements HotClass {
    @Override
    public void call() {
        GameSpot g = Client.instance.getGameSpot();
        InventoryItem[] inv = Client.instance.character.inventories;
        for (byte i=0; i<inv.length; i++) {
            if (inv[i].itemType==1
                    &&(inv[i].itemId==8 || inv[i].itemId==16 || inv[i].itemId==28)) {
                // Float division and the byte cast truncate, for example a count of 13 gives n = 2
                // and left = 3.
                byte n = (byte)(inv[i].itemCount/5f);
                byte left = (byte)(inv[i].itemCount%5f);
                // Stacks with fewer than five units are skipped and the scan goes on to the next
                // slot.
                if (n>0) {
                    byte oldID = (byte)inv[i].itemId;
                    byte targetid;
                    switch (inv[i].itemId) {
                        case 8:
                            targetid = 9;
                            break;
                        case 16:
                            targetid = 15;
                            break;
                        case 28:
                            targetid = 29;
                            break;
                        default:
                            return;
                    }
                    // The whole stack is cleared here, and the remainder is added back by the
                    // second store below rather than kept in place.
                    inv[i].itemId = 0;
                    inv[i].itemType = 0;
                    inv[i].itemCount = 0;
                    Client.instance.character.storeInInventory((byte) 1, (short) targetid,
                            n, (byte) 0, true);
                    if (left>0) {
                        Client.instance.character.storeInInventory((byte) 1, (short) oldID,
                                left, (byte) 0, true);
                    }
                    g.controls.rebuildInventory();
                    return;
                }
            }
        }
    }
}
