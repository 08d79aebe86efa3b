/*
 * Appends entry 19 to the stat frame's items at the first non-positive slot, unless 19 already
 * appears before that slot; the array must contain a non-positive entry to stop the scan.
 */
import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.util.HotClass;

public class HotClazz7 implements HotClass {
    GameSpot game;

    @Override
    public void call() {
        game = Client.instance.getGameSpot();
        GameSpot.StatFrame sf = game.getPH().stat();
        int i;
        for (i=0; sf.items[i]>0; i++) {
            if (sf.items[i]==19)
                return;
        }
        sf.items[i]=19;
    }
}
