package net.valrofen;

import java.lang.reflect.Method;
import java.util.logging.Level;

import net.ce.Log;

/**
 * A hot script (hotscript_N.ps, hotitem_N.ps): one call of a GameSpot.ValrofenHandler method per
 * line, the method name then its arguments separated by spaces, the last argument taking the
 * rest of the line. An int parameter takes a decimal number, any other takes the text. Blank
 * lines and lines starting with # are skipped. For example:
 *
 * <pre>
 * # consume the used slot, then show it
 * hotClass 12
 * debug slot consumed
 * </pre>
 */
public class PScript {

	private final String[] lines;

	public PScript(String source) {
		lines = source.split("\n");
	}

	/**
	 * Runs the lines in order; a line that fails is logged and ends the script.
	 */
	public void execute(GameSpot.ValrofenHandler handler) {
		for (String line : lines) {
			String s = line.trim();
			if (s.length() == 0 || s.startsWith("#"))
				continue;
			try {
				call(handler, s);
			} catch (Exception e) {
				Log.log("Script line failed: " + s, e, Level.WARNING);
				return;
			}
		}
	}

	private static void call(GameSpot.ValrofenHandler handler, String line) throws Exception {
		String name = line.split(" ", 2)[0];
		for (Method m : GameSpot.ValrofenHandler.class.getMethods()) {
			if (m.getName().equals(name) && m.getDeclaringClass() == GameSpot.ValrofenHandler.class) {
				Class<?>[] types = m.getParameterTypes();
				String[] words = line.split(" +", types.length + 1);
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++)
					args[i] = types[i] == int.class ? (Object) Integer.valueOf(words[i + 1]) : words[i + 1];
				m.invoke(handler, args);
				return;
			}
		}
		throw new NoSuchMethodException(name);
	}
}
