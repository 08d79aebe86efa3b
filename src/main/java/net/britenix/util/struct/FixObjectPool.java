package net.britenix.util.struct;

/**
 * Recycles objects: getInstance takes a pooled one or makes one with newInstance, and add gives
 * one back, which is dropped when the pool already keeps size objects. One thread takes and one
 * thread gives back, without locks.
 */
public abstract class FixObjectPool<T> {

	/**
	 * Ring with one slot kept free, so head == tail means empty.
	 */
	private final Object[] items;
	private volatile int head;
	private volatile int tail;

	public FixObjectPool(int size) {
		items = new Object[size + 1];
	}

	protected abstract T newInstance();

	@SuppressWarnings("unchecked")
	public T getInstance() {
		int h = head;
		if (h == tail)
			return newInstance();
		T t = (T) items[h];
		items[h] = null;
		head = (h + 1) % items.length;
		return t;
	}

	public void add(T t) {
		int tl = tail;
		int next = (tl + 1) % items.length;
		if (next != head) {
			items[tl] = t;
			tail = next;
		}
	}
}
