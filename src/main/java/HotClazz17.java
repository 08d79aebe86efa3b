/*
 * Sets the character's jewel value to 26 and redraws the stat frame.
 */
import net.valrofen.Client;
import net.valrofen.util.HotClass;

public class HotClazz17 implements HotClass {

	@Override
	public void call() {
		Client.instance.character.jewel = 26;
		Client.instance.getGameSpot().statFrame.refreshStats();
	}

}
