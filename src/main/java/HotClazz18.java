/*
 * Handles a packet that plays effect 15 and sound 15 at a ground point and then puts each listed
 * player into the dead state. The point comes from the first four payload bytes and the player ids
 * from the rest. Each player gets zero health, its cleanup, a death entry if its type is 0, and a
 * death animation whose end callback holds the final pose and clears buffs.
 */
import net.ce.gfx.Fx3D;
import net.ce.gfx.Obj3D;
import net.britenix.CallBack;
import net.britenix.util.ByteUtil;
import net.valrofen.CharacterHall;
import net.valrofen.Client;
import net.valrofen.GameNetEventCtrller;
import net.valrofen.GameSpot;
import net.valrofen.util.ClientActor;
import net.valrofen.util.HotClass;

public class HotClazz18 implements HotClass {

    /**
     * Reused on every call and passed as both position arguments to the effect pool, so each call
     * overwrites the previous point.
     */
    Obj3D where = new Obj3D();

    @Override
    public void call() {
        GameSpot game = Client.instance.getGameSpot();
        byte[] dat = game.getPH().data;

        // Payload x goes to the model's x and payload y goes to z; height is 1, or 7 on map 24.
        short X = ByteUtil.getShortFromByte(dat[0], dat[1]);
        short Y = ByteUtil.getShortFromByte(dat[2], dat[3]);

        where.x = X;
        where.z = Y;
        where.y = 1;
        if (Client.instance.currentGame.info.i18nMap == 24) {
            where.y = 7;
        }

        Fx3D.FXPlayer fxp = CharacterHall.fxs[15].createPlayerFromPool(where, where);
        fxp.anim.alpha = 0;
        game.addFxPlayer(game.fxDiscardPlayers, fxp);

        CharacterHall.soundHandler.fxSounds[15].play();

        byte numOfKill = dat[4];
        for (int i = 0; i < numOfKill; i++) {
            // Ids are two bytes each from byte 5 on, so with a count of 2 they sit in bytes 5-6
            // and 7-8. As a Java byte, a count above 127 is negative and no ids are read.
            short playerToKIllId = ByteUtil.getShortFromByte(dat[i * 2 + 5], dat[i * 2 + 6]);
            final ClientActor target = Client.instance.getPlayerInfo(playerToKIllId);
            // Actors that are already dead are skipped, so their cleanup and death animation don't
            // run twice.
            if (target.action == ClientActor.ActorAction.DEAD) {
                continue;
            }
            target.health = 0;

            GameNetEventCtrller.cleanActor(game, target);

            if (target.type == 0) {
                game.death(target.id);
            }

            target.action = ClientActor.ActorAction.DEAD;
            target.anim.lock = false;
            target.anim.lockRun(2, new CallBack() {
                @Override
                public boolean doWhenEnded() {
                    target.anim.setPose(target.anim.getLastPose((byte) 2));
                    target.removeAllBuff();
                    return false;
                }
            });
        }
    }

}
