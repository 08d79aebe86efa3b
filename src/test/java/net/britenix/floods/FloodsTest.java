/*
 * Writes one Bag into a buffer with Floods and reads it back from that same buffer. The test then
 * checks which fields come back: an @Ignore or transient field returns at its default, while
 * nulls, an empty inner array, nested objects and a null array element come back as written.
 */
package net.britenix.floods;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * Floods' rules on a small class with the kinds of fields the game's FlooDSable classes (Sale,
 * Equipment) have: ignored, static and transient fields, nulls, arrays and nested objects.
 */
public class FloodsTest {

	public static class Item implements FlooDSable {
		public short id;
		public String name;
	}

	public static class Bag implements FlooDSable {
		@Ignore public Bag next;
		public static int shared = 1;
		public transient int cache;
		public int price;
		public boolean sold;
		public String seller;
		public byte[][] grid;
		public Item main;
		public Item[] items;
	}

	@Test
	public void readGivesBackTheWrittenFieldsButNotTheIgnoredOnes() throws FloodsException {
		Bag bag = new Bag();
		bag.next = new Bag();
		bag.cache = 7;
		bag.price = 1500;
		bag.sold = true;
		// A non-ASCII letter checks that strings keep characters beyond ASCII.
		bag.seller = "Zoé";
		bag.grid = new byte[][] { {}, { 1, -2 } };
		bag.items = new Item[] { new Item(), null };
		bag.items[0].id = 42;
		bag.items[0].name = "sword";
		// 256 bytes is taken to be enough for the whole encoded Bag.
		ByteBuffer b = ByteBuffer.allocate(256);
		Floods.write(bag, b);
		// Sets the limit to the bytes written and the position back to 0, so the read starts at
		// the first one.
		b.flip();

		Bag read = Floods.read(Bag.class, b);

		// Nothing left over means read consumed exactly the bytes that write produced.
		assertEquals(0, b.remaining());
		assertNull(read.next);
		// The cache field was set to 7 but is transient, so 0 comes back.
		assertEquals(0, read.cache);
		assertEquals(1500, read.price);
		assertEquals(true, read.sold);
		assertEquals("Zoé", read.seller);
		assertArrayEquals(bag.grid, read.grid);
		assertNull(read.main);
		assertEquals(2, read.items.length);
		assertEquals(42, read.items[0].id);
		assertEquals("sword", read.items[0].name);
		assertNull(read.items[1]);
	}
}
