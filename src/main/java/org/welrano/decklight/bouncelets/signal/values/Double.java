package org.welrano.decklight.bouncelets.signal.values;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.OutDouble;

/**
 * A user value sent to the ports it is connected to whenever it changes.
 */
public class Double extends Bouncelet {

	public InDouble inDouble;
	public OutDouble outDouble;

	public Double(String name, String description, double defaultValue, double minValue,
			double maxValue) {
		super("signal.values.double", description);
		inDouble = new InDouble(name, description, defaultValue, minValue, maxValue);
		outDouble = new OutDouble(name, description);
	}

	@Override
	public void cycle() {
		if (inDouble.isModified()) {
			outDouble.write(inDouble.read());
		}
	}
}
