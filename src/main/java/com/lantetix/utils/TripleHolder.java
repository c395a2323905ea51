/*
 * Holds three objects of any type, set once by the constructor in private fields.
 */
package com.lantetix.utils;

public final class TripleHolder {
	private Object first;
	private Object second;
	private Object third;

	public TripleHolder(Object first, Object second, Object third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
