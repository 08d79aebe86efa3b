/*
 * Runs a short PScript against a handler whose debug and hot class 1 only record their calls,
 * checking which lines reach a method.
 */
package net.valrofen;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import net.valrofen.util.HotClass;

public class PScriptTest {

	@Test
	public void eachLineCallsAHandlerMethod() {
		final List<Object> calls = new ArrayList<Object>();
		HotClass[] loaded = CharacterHall.hotClasses;
		CharacterHall.hotClasses = new HotClass[] { null, new HotClass() {
			@Override
			public void call() {
				calls.add("hot 1");
			}
		} };
		GameSpot.ValrofenHandler handler = new GameSpot.ValrofenHandler(null, null) {
			@Override
			public void debug(Object msg) {
				calls.add(msg);
			}
		};
		// A failing line (no hot class 5) ends the script.
		try {
			new PScript("# a hook\nhotClass 1\n\ndebug slot  used up\nhotClass 5\ndebug not reached\n").execute(handler);
		} finally {
			// Restoring the static table in finally keeps the recording hot classes out of other
			// tests, even if execute throws.
			CharacterHall.hotClasses = loaded;
		}
		assertEquals(2, calls.size());
		assertEquals("hot 1", calls.get(0));
		// The comment and blank lines add no call, and the debug text keeps its inner double
		// space.
		assertEquals("slot  used up", calls.get(1));
	}
}
