/*
 * When chat mode is 1, splits the packet payload into a sender and a message and adds them to the
 * game's telex, splitting long messages when the telex is narrow.
 */
import java.io.UnsupportedEncodingException;

import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.util.Conf;
import net.valrofen.util.HotClass;

public class HotClazz19 implements HotClass {

    @Override
    public void call() {

        if (Conf.getChatMode() == 1) {
            GameSpot game = Client.instance.getGameSpot();
            byte[] dat = game.getPH().data;

            try {
                String s = new String(dat, "latin1");
                int i = s.indexOf("@");
                String who = s.substring(0, i);
                // The message starts three characters after the first '@', so "bob@xxhello" gives
                // sender "bob" and message "hello". A payload with no '@' makes substring throw.
                String what = s.substring(i + 3, s.length());

                // When the telex is under 500 wide, a 40-character message becomes lines of 25 and
                // 15 characters; the second part is not cut any further.
                if (game.telex.getWidth() < 500 && what.length() > 25) {
                    game.telex.add(what.substring(0, 25), who);
                    game.telex.add(what.substring(25, what.length()), who);
                } else {
                    game.telex.add(what, who);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

}
