/*
 * Teaches a talent when the item in the packet's inventory slot has an id from 30 to 35; any other
 * item does nothing.
 */
import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.util.HotClass;

public class HotClazz23 implements HotClass {

    @Override
    public void call() {
        GameSpot g = Client.instance.getGameSpot();
        short iid = Client.instance.character.inventories[g.getPH().slot].itemId;
        // The talent numbers don't follow item order: 33 gives talent 5, 34 gives 6 and 35 gives
        // 4.
        switch (iid) {
            case 30:
                Client.instance.character.learnTalent((byte) 1);
                break;
            case 31:
                Client.instance.character.learnTalent((byte) 2);
                break;
            case 32:
                Client.instance.character.learnTalent((byte) 3);
                break;
            case 33:
                Client.instance.character.learnTalent((byte) 5);
                break;
            case 34:
                Client.instance.character.learnTalent((byte) 6);
                break;
            case 35:
                Client.instance.character.learnTalent((byte) 4);
                break;
        }
    }
}
