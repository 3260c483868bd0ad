/*
 * Sums the two operands.
 */
package org.welrano.decklight.bouncelets.signal;

/**
 * Add two values.
 */
public class Add extends Operator {

	public Add() {
		super("signal.add", "Add two values");
	}

	@Override
	double compute(double value1, double value2) {
		return value1 + value2;
	}
}
