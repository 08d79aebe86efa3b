package net.britenix.util.struct;

/**
 * An array indexed by id that grows when set beyond its length.
 */
public abstract class DynamicArray<T> {

	private T[] array;

	public DynamicArray(int initialSize) {
		array = createArray(initialSize);
	}

	/**
	 * A new array of that size; subclasses supply it because T is erased.
	 */
	protected abstract T[] createArray(int size);

	/**
	 * The element at idx, or null when none was set there (idx out of the array included).
	 */
	public T get(int idx) {
		T[] a = array;
		return idx >= 0 && idx < a.length ? a[idx] : null;
	}

	/**
	 * Replaces any element at idx; the array at least doubles when idx is beyond it.
	 */
	public void set(int idx, T value) {
		if (idx >= array.length) {
			T[] a = createArray(Math.max(idx + 1, array.length * 2));
			System.arraycopy(array, 0, a, 0, array.length);
			array = a;
		}
		array[idx] = value;
	}
}
