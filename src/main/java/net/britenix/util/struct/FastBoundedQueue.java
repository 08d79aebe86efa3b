package net.britenix.util.struct;

/**
 * A first-in first-out queue of at most capacity elements, handed between threads: any thread may
 * add, and one thread reads and removes the first element. No lock is taken on the reading side.
 */
public class FastBoundedQueue<T> {

	/**
	 * Ring with one slot kept free, so head == tail means empty.
	 */
	private final Object[] items;
	private volatile int head;
	private volatile int tail;

	public FastBoundedQueue(int capacity) {
		items = new Object[capacity + 1];
	}

	/**
	 * Appends t; when the queue is full t is dropped and false returned.
	 */
	public synchronized boolean add(T t) {
		int tl = tail;
		int next = (tl + 1) % items.length;
		if (next == head)
			return false;
		items[tl] = t;
		tail = next;
		return true;
	}

	/**
	 * The first element without removing it, or null when the queue is empty.
	 */
	@SuppressWarnings("unchecked")
	public T getFirst() {
		int h = head;
		return h == tail ? null : (T) items[h];
	}

	/**
	 * Removes the first element, if any.
	 */
	public void removeFirst() {
		int h = head;
		if (h != tail) {
			items[h] = null;
			head = (h + 1) % items.length;
		}
	}
}
