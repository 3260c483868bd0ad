/*
 * Holds a PowerOf2 setting within given bounds and writes it to its output whenever the input is
 * marked modified.
 */
package org.welrano.decklight.bouncelets.signal.values;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.ports.OutputPort;

/**
 * A power of two value sent to the ports it is connected to whenever it changes.
 */
public class PowerOfTwo extends Bouncelet {

	public InPowerOf2 inData;
	public OutputPort<PowerOf2> outData;

	public PowerOfTwo(String name, String description, PowerOf2 defaultValue, PowerOf2 minValue,
			PowerOf2 maxValue) {
		super("signal.values.powerOfTwo", description);
		// Passes true as the configuration flag, with the caller's default and bounds.
		inData = new InPowerOf2(true, name, description, defaultValue, minValue, maxValue);
		outData = new OutputPort<PowerOf2>(PowerOf2.class, name, description);
	}

	@Override
	public void cycle() {
		if (inData.isModified()) {
			outData.write(inData.read());
		}
	}
}
