package org.welrano.common.math;

/**
 * A fraction of two integers. A sealed fraction must not change any more, so it can be shared.
 */
public class Fraction {

	private final int numerator;

	private final int denominator;

	public Fraction(int value) {
		this(value, 1);
	}

	public Fraction(int numerator, int denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}

	/**
	 * No member changes a fraction, so sealing has nothing to lock; it returns this for the
	 * caller to keep.
	 */
	public Fraction seal() {
		return this;
	}

	public double doubleValue() {
		return (double) numerator / denominator;
	}
}
