/*
 * Loads the "valrofen" texts once, then checks key lookups and the counter that a challenge line
 * fills in.
 */
package net.ce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.MissingResourceException;

import org.junit.BeforeClass;
import org.junit.Test;

public class I18NTest {

	@BeforeClass
	public static void init() {
		I18N.init("valrofen");
	}

	@Test
	public void missingKeyThrowsExceptThroughGetIfAny() {
		assertEquals("Close", I18N.getGUILabel("gui.button.close"));
		// getIfAny answers an absent key with null, while getAssetLabel throws
		// MissingResourceException.
		assertNull(I18N.getIfAny("loc.challenge.2.99"));
		try {
			I18N.getAssetLabel("game.map.12");
			fail();
		} catch (MissingResourceException e) {
		}
	}

	@Test
	public void challengeLineSetsTheCounter() {
		I18N.Counter counter = new I18N.Counter();
		String line = I18N.get1stChallengeLine("mr", (short) 11, (byte) 1);
		I18N.setCounterIfAny(line, counter);
		// The total 3 comes from the line and the count is set by hand, so the string reads
		// count/total.
		counter.count = 1;
		assertEquals("Zombie 1/3", I18N.getCountString(counter));
		assertEquals("", I18N.get2ndChallengeLine("mr", (short) 11, (byte) 1));
		// The line for challenge 2 leaves counter.what null, clearing what the earlier line set.
		I18N.setCounterIfAny(I18N.get1stChallengeLine("mr", (short) 2, (byte) 1), counter);
		assertNull(counter.what);
	}
}
