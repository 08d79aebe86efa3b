/*
 * Sets a player's maximum health from the packet: bytes 0-1 give the value and bytes 2-3 the
 * player id. Current health is not changed here.
 */
import net.britenix.util.ByteUtil;
import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.util.HotClass;

public class HotClazz21 implements HotClass {

    @Override
    public void call() {
        GameSpot g = Client.instance.getGameSpot();
        byte[] dat = g.getPH().data;
        short val = ByteUtil.getShortFromByte(dat[0], dat[1]);
        short pid = ByteUtil.getShortFromByte(dat[2], dat[3]);
        Client.instance.getPlayerInfo(pid).maxHP = val;
    }
}
