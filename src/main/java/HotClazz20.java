/*
 * Adds item 29 to the stat frame's items in the first slot that is zero or negative, unless 29
 * already sits before that slot. A full list is left unchanged, and with items {5, 8, 0, 0} the 29
 * goes to index 2.
 */
import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.util.HotClass;

public class HotClazz20 implements HotClass {

    @Override
    public void call() {
        GameSpot g = Client.instance.getGameSpot();
        GameSpot.StatFrame sf = g.getPH().stat();
        int i = 0;
        while (i < sf.items.length && sf.items[i] > 0) {
            if (sf.items[i] == 29) {
                return;
            }
            i++;
        }
        if (i < sf.items.length) {
            sf.items[i] = 29;
        }
    }
}
