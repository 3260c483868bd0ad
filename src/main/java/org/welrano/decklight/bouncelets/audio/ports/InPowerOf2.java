/*
 * Input port for PowerOf2 values that overrides the range getters with bounds fixed at
 * construction; the short constructor takes the full range PowerOf2 offers.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.ports.InputPort;

/**
 * Power of two setting (sizes, factors) within [min, max].
 */
public class InPowerOf2 extends InputPort<PowerOf2> {

	private final PowerOf2 minValue;
	private final PowerOf2 maxValue;

	/**
	 * Without explicit bounds, the range runs from PowerOf2.minValue() to PowerOf2.maxValue().
	 */
	public InPowerOf2(boolean configuration, String name, String description,
			PowerOf2 defaultValue) {
		this(configuration, name, description, defaultValue, PowerOf2.minValue(),
				PowerOf2.maxValue());
	}

	public InPowerOf2(boolean configuration, String name, String description,
			PowerOf2 defaultValue, PowerOf2 minValue, PowerOf2 maxValue) {
		super(configuration, PowerOf2.class, name, description, defaultValue);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public PowerOf2 getMinValue() {
		return minValue;
	}

	@Override
	public PowerOf2 getMaxValue() {
		return maxValue;
	}
}
