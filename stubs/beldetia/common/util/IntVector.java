// Stand-in for the vendor toolkit's IntVector, written from its callers: a growable int array.
package beldetia.common.util;

import java.util.Arrays;
import java.util.Objects;

public class IntVector {
	private int[] data;
	private int size;

	public IntVector() {
		this(10);
	}

	public IntVector(int capacity) {
		data = new int[capacity];
	}

	public IntVector(int[] values) {
		data = values.clone();
		size = values.length;
	}

	public IntVector(IntVector v) {
		this(v.toArray());
	}

	public void add(int value) {
		if (size == data.length) {
			data = Arrays.copyOf(data, size * 2 + 1);
		}
		data[size++] = value;
	}

	public void addElement(int value) {
		add(value);
	}

	public void addAll(IntVector v) {
		for (int i = 0; i < v.size; i++) {
			add(v.data[i]);
		}
	}

	public int get(int i) {
		return data[Objects.checkIndex(i, size)];
	}

	public void set(int i, int value) {
		data[Objects.checkIndex(i, size)] = value;
	}

	public int size() {
		return size;
	}

	public void clear() {
		size = 0;
	}

	/** Sorts ascending, in place. */
	public void sort() {
		Arrays.sort(data, 0, size);
	}

	/** Position of the first occurrence, or -1. */
	public int indexOf(int value) {
		for (int i = 0; i < size; i++) {
			if (data[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/** Like {@link #indexOf(int)} on a sorted vector. */
	public int indexOfWithBinarySearch(int value) {
		int i = Arrays.binarySearch(data, 0, size, value);
		return i < 0 ? -1 : i;
	}

	public boolean contains(int value) {
		return indexOf(value) >= 0;
	}

	/** Removes the first occurrence of the value (not of a position). */
	public boolean removeElement(int value) {
		int i = indexOf(value);
		if (i < 0) {
			return false;
		}
		System.arraycopy(data, i + 1, data, i, --size - i);
		return true;
	}

	public IntVector cloneIntVector() {
		return new IntVector(this);
	}

	public int[] toArray() {
		return Arrays.copyOf(data, size);
	}

	@Override
	public String toString() {
		return Arrays.toString(toArray());
	}
}
