/*
 * Writes compute of the two inputs to the output, but only on cycles where at least one input is
 * marked modified; subclasses supply compute.
 */
package org.welrano.decklight.bouncelets.signal;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.OutDouble;

/**
 * Combines two control values into one, sent whenever either changes.
 */
abstract class Operator extends Bouncelet {

	public InDouble inValue1 = new InDouble("value1", "First operand");
	public InDouble inValue2 = new InDouble("value2", "Second operand");
	public OutDouble outResult = new OutDouble("result", "Result");

	Operator(String id, String description) {
		super(id, description);
	}

	abstract double compute(double value1, double value2);

	@Override
	public void cycle() {
		if (inValue1.isModified() || inValue2.isModified()) {
			// Both operands are read together, so the result always uses the latest value of each.
			outResult.write(compute(inValue1.read(), inValue2.read()));
		}
	}
}
