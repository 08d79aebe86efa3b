/*
 * Flags the game spot to redo the character's stats.
 */
import net.valrofen.Client;
import net.valrofen.util.HotClass;

/**
 * 15 / Reinitiate stats (new talent)
 */
public class HotClazz15 implements HotClass {

	@Override
	public void call() {
		Client.instance.getGameSpot().restat = true;
	}
	
}
