/*
 * Multiplies the two operands.
 */
package org.welrano.decklight.bouncelets.signal;

/**
 * Multiply two values.
 */
public class Mul extends Operator {

	public Mul() {
		super("signal.mul", "Multiply two values");
	}

	@Override
	double compute(double value1, double value2) {
		return value1 * value2;
	}
}
