/*
 * A sparse int-keyed map held in two parallel arrays, with the first size slots in use. A removed
 * slot is marked with a shared marker object and sets the garbage flag. Every size or index
 * accessor compacts first, so positions only have meaning after that pass.
 */
package app.util;

public class GcSparseArray<E> {
	// Marks removed slots until compact() runs
	private static final Object deletedMarker = new Object();
	private boolean garbage;
	private int[] keys;
	private int size;
	private Object[] values;

	public GcSparseArray() {
		// With the default of 10, idealCapacity computes idealArraySize(40) = 52 and divides by 4,
		// giving 13 slots.
		this(10);
	}

	public GcSparseArray(int capacity) {
		this.garbage = false;
		capacity = idealCapacity(capacity);
		this.keys = new int[capacity];
		this.values = new Object[capacity];
		this.size = 0;
	}

	// Smallest (2^n - 12) not below the required size, else the size itself
	static int idealArraySize(int requireSize) {
		for (int exp = 4; exp < 32; exp++) {
			int idealSize = (1 << exp) - 12;
			if (requireSize <= idealSize) {
				return idealSize;
			}
		}
		return requireSize;
	}

	static int idealCapacity(int requireSize) {
		return idealArraySize(requireSize * 4) / 4;
	}

	private void compact() {
		int n = this.size;
		int[] keys = this.keys;
		Object[] values = this.values;
		int o = 0;
		// Slides live entries down over marked ones while keeping their order; o is the next write
		// position and ends up as the new size.
		for (int i = 0; i < n; i++) {
			Object val = values[i];
			if (val != deletedMarker) {
				if (i != o) {
					keys[o] = keys[i];
					values[o] = val;
				}
				o++;
			}
		}
		this.size = o;
		this.garbage = false;
	}

	public void clear() {
		int n = this.size;
		Object[] values = this.values;
		int i = 0;
		while (i < n) {
			// Nulls each used value so the stored objects are no longer referenced; keys are left
			// in place because size 0 hides them.
			values[i] = null;
			i++;
		}
		this.size = 0;
		this.garbage = false;
	}

	public int size() {
		if (this.garbage) {
			compact();
		}
		return this.size;
	}

	public int keyAt(int index) {
		if (this.garbage) {
			compact();
		}
		// Callers must keep index below size(); only an index past the array length throws.
		return this.keys[index];
	}

	@SuppressWarnings("unchecked")
	public E valueAt(int index) {
		if (this.garbage) {
			compact();
		}
		return (E) this.values[index];
	}
}
