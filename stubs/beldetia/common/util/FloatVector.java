// Stand-in for the vendor toolkit's FloatVector, written from its callers: a growable float array.
package beldetia.common.util;

import java.util.Arrays;
import java.util.Objects;

public class FloatVector {
	private float[] data;
	private int size;

	public FloatVector(int capacity) {
		data = new float[capacity];
	}

	public void add(float value) {
		if (size == data.length) {
			data = Arrays.copyOf(data, size * 2 + 1);
		}
		data[size++] = value;
	}

	public float get(int i) {
		return data[Objects.checkIndex(i, size)];
	}

	public int size() {
		return size;
	}
}
