/*
 * Checks three containers by their outcomes: a bounded queue's order and capacity, a fixed-size
 * pool's reuse of returned objects, and a dynamic array's growth on set and its reads outside what
 * was set.
 */
package net.britenix.util.struct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StructTest {

	@Test
	public void queueKeepsOrderAndDropsBeyondItsCapacity() {
		FastBoundedQueue<Integer> q = new FastBoundedQueue<Integer>(2);
		assertTrue(q.add(1));
		assertTrue(q.add(2));
		// The queue holds 1 and 2 at capacity 2, so the third add is refused with false and the
		// head is still 1.
		assertFalse(q.add(3));
		assertEquals(Integer.valueOf(1), q.getFirst());
		q.removeFirst();
		// One removal frees a slot again, so 4 is accepted behind 2.
		assertTrue(q.add(4));
		assertEquals(Integer.valueOf(2), q.getFirst());
		q.removeFirst();
		assertEquals(Integer.valueOf(4), q.getFirst());
		q.removeFirst();
		// An emptied queue answers getFirst with null rather than throwing.
		assertNull(q.getFirst());
	}

	@Test
	public void poolReusesWhatWasGivenBackUpToItsSize() {
		FixObjectPool<Object> pool = new FixObjectPool<Object>(1) {
			@Override
			protected Object newInstance() {
				return new Object();
			}
		};
		Object a = pool.getInstance();
		Object b = pool.getInstance();
		pool.add(a);
		pool.add(b);
		assertSame(a, pool.getInstance());
		// The pool keeps one object: a went back first and is handed out again, while b, beyond
		// the size, is not.
		assertNotSame(b, pool.getInstance());
	}

	@Test
	public void dynamicArrayGrowsOnSetAndGivesNullWhereNothingIsSet() {
		DynamicArray<String> da = new DynamicArray<String>(2) {
			@Override
			protected String[] createArray(int size) {
				return new String[size];
			}
		};
		// Index 40 is far past the initial size 2, yet set succeeds; unset, past-the-end and
		// negative indices all read as null.
		da.set(40, "x");
		assertEquals("x", da.get(40));
		assertNull(da.get(3));
		assertNull(da.get(41));
		assertNull(da.get(-1));
	}
}
