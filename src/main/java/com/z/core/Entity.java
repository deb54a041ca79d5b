package com.z.core;

import android.util.SparseArray;

/** A record of values by field index. */
public final class Entity {
	private final SparseArray<Object> values = new SparseArray<Object>();

	public Object get(int index) {
		return values.get(index);
	}

	public void put(int index, Object value) {
		values.put(index, value);
	}
}
