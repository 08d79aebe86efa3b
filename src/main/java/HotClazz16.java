/*
 * Plays a magic effect from one caster to each listed target. Each hit is applied only when its
 * effect ends, so damage shows on arrival.
 */
import net.ce.gfx.Fx3D;
import net.britenix.CallBack;
import net.britenix.util.ByteUtil;
import net.valrofen.CharacterHall;
import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.util.ClientActor;
import net.valrofen.util.HotClass;

public class HotClazz16 implements HotClass {
	
	@Override
	public void call() {
		GameSpot gameSpot = Client.instance.getGameSpot();
		byte[] data = gameSpot.getPH().data;
		// {casterID, casterTYPE, numOfTarget, {targetID, targetType, damage, dead}*}
		short casterID = ByteUtil.getShortFromByte(data[0], data[1]);
		byte casterTYPE = data[2];
		short numOfTarget = ByteUtil.getShortFromByte(data[3], data[4]);
		ClientActor caster = Client.instance.getActorInfo(casterTYPE, casterID);
		// After the 5-byte header each target takes 6 bytes, so target i starts at byte 5 + 6i.
		// Target 2 reads its id from bytes 17-18, type from 19, damage from 20-21 and the dead
		// flag from 22.
		for (int i = 0; i < numOfTarget; i++) {
			try {
				short offset = (short) (i * 6);
				short tid = ByteUtil.getShortFromByte(data[offset + 5], data[offset + 6]);
				byte ttyp = data[offset + 7];
				final short damage = ByteUtil.getShortFromByte(data[offset + 8], data[offset + 9]);
				final boolean dead = data[offset + 10] == 1;
				final ClientActor target = Client.instance.getActorInfo(ttyp, tid);
				Fx3D.FXPlayer p = CharacterHall.fxs[1].createPlayerFromPool(caster.anim, target.anim);
				gameSpot.addFxPlayer(gameSpot.fxMagicPlayers, p, new CallBack() {

					@Override
					public boolean doWhenEnded() {
						Client.instance.netPlug.gameNetEvtCtrller.hit(caster, target, damage, 0, dead);
						return false;
					}
					
				});
			} catch (Exception e) {
				// A failure on one target is printed, and the remaining targets are still
				// processed.
				e.printStackTrace();
			}
		}
	}

}
