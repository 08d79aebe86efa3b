/*
 * For ids below 4, asks the player with a yes/no dialog whether to take the choice named by
 * payload byte 0.
 */
import net.ce.I18N;
import net.valrofen.BrowsableDialog;
import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.util.HotClass;

public class HotClazz24 implements HotClass {
    @Override
    public void call() {
        final GameSpot g = Client.instance.getGameSpot();
        final byte id = g.getPH().data[0];

        if (id < 4) {
            BrowsableDialog dlg = new BrowsableDialog (Client.instance.getXCenter(), Client.instance.getYCenter(), g.ui, g.gui, I18N.getGUILabel ("gui.button.yes"), I18N.getGUILabel ("gui.button.no"), I18N.getAssetLabel ("dlg.elem." +id)) {
                protected void do1stChoice() {
                    // Yes sends game action id plus 63, so id 2 sends 65, and stores the id as the
                    // speciality. Both buttons close the dialog.
                    Client.instance.doGameAction ((byte) (id + 60 + 3));
                    Client.instance.character.speciality = id;
                    GameSpot spot = g;
                    show(false, GameSpot.ioCtrller);
                }

                protected void do2ndChoice() {
                    GameSpot spot = g;
                    show(false, GameSpot.ioCtrller);
                }
            };
            dlg.show (true, GameSpot.ioCtrller);
        }
    }
}
