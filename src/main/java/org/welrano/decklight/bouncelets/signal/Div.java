package org.welrano.decklight.bouncelets.signal;

/**
 * Divide the first value by the second.
 */
public class Div extends Operator {

	public Div() {
		super("signal.div", "Divide the first value by the second");
	}

	@Override
	double compute(double value1, double value2) {
		return value1 / value2;
	}
}
