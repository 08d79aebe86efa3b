/*
 * Runs the pet list's per-frame walk, which moves and renders the pets, between begin and end of
 * the bone shader. Nothing is drawn while no list exists.
 */
import net.britenix.CallBack;
import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.util.HotClass;

/**
 * 11 / Render demon
 */
public class HotClazz11 implements HotClass {

	@Override
	public void call() {
		GameSpot gameSpot = Client.instance.getGameSpot();	
		gameSpot.shaders.begin(gameSpot.shaders.boneShader);	
		CallBack dp = (CallBack)gameSpot.getPH().context.get("DP");
		if(dp!=null) {
			dp.doWhenEnded();
		}
		gameSpot.shaders.end();
	}
	
}
