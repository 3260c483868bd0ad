/*
 * Divides powers of two by subtracting their exponents, clamping at 2^0.
 */
package org.welrano.decklight.bouncelets.signal;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.ports.OutputPort;

/**
 * Divides a power of two by another, e.g. a window size by an overlapping factor gives the hop.
 */
public class PowerOf2Div extends Bouncelet {

	public InPowerOf2 inValue1 = new InPowerOf2(true, "value1", "Dividend", PowerOf2.p1);
	public InPowerOf2 inValue2 = new InPowerOf2(true, "value2", "Divisor", PowerOf2.p1);
	public OutputPort<PowerOf2> outResult = new OutputPort<PowerOf2>(PowerOf2.class, "result",
			"Quotient");

	public PowerOf2Div() {
		super("signal.powerOf2Div", "Divide a power of two by another");
	}

	@Override
	public void cycle() {
		if (inValue1.isModified() || inValue2.isModified()) {
			// Example: 2048 (log2 11) over 4 (log2 2) gives log2 9, so 512.
			int log2 = inValue1.read().getLog2() - inValue2.read().getLog2();
			// A divisor larger than the dividend gives 1 rather than a fraction.
			outResult.write(PowerOf2.fromPowerOf2(Math.max(0, log2)));
		}
	}
}
