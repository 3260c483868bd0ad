package org.welrano.decklight.bouncelets.signal;

/**
 * Subtract the second value from the first.
 */
public class Sub extends Operator {

	public Sub() {
		super("signal.sub", "Subtract the second value from the first");
	}

	@Override
	double compute(double value1, double value2) {
		return value1 - value2;
	}
}
