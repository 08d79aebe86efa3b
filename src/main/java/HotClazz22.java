/*
 * Applies damage from a packet to a list of actors, passing each one to the net event controller's
 * hit with no attacker.
 */
import net.britenix.util.ByteUtil;
import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.NetPlug;
import net.valrofen.util.ClientActor;
import net.valrofen.util.HotClass;

public class HotClazz22 implements HotClass {

    @Override
    public void call() {
        GameSpot g = Client.instance.getGameSpot();
        byte[] dat = g.getPH().data;
        short numOfTarget = ByteUtil.getShortFromByte(dat[0], dat[1]);
        for (int i = 0; i < numOfTarget; i++) {
            // After a 2-byte count, each record is 6 bytes: a 2-byte id, a type byte, 2-byte
            // damage and a flag byte. For i = 1 the id is in bytes 8-9, the type in byte 10, the
            // damage in bytes 11-12 and the flag in byte 13.
            short offset = (short) (i * 6);
            int tidPos = offset + 2;
            try {
                short tid = ByteUtil.getShortFromByte(dat[tidPos], dat[offset + 3]);
                byte ttyp = dat[offset + 4];
                short damage = ByteUtil.getShortFromByte(dat[offset + 5], dat[offset + 6]);
                boolean flag = dat[offset + 7] == 1;

                ClientActor target = Client.instance.getActorInfo(ttyp, tid);
                NetPlug netPlug = Client.instance.netPlug;
                NetPlug.gameNetEvtCtrller.hit(null, target, damage, 0, flag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
