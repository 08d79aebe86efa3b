/*
 * Checks that a level-125 character's nextlvl() is 2048383, which is 127 cubed.
 */
package net.valrofen.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CharacterTest {

	@Test
	public void nextLevelNeedsTheCubeOfLevelPlusTwo() {
		Character c = new Character();
		c.lvl = 125;
		assertEquals(2048383, c.nextlvl());
	}
}
