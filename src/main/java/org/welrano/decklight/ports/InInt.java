/*
 * Integer input port with bounds. The five-argument constructor makes a level port by passing
 * configuration false, and the six-argument one lets the caller mark it as a configuration port.
 */
package org.welrano.decklight.ports;

/**
 * Integer setting within [min, max].
 */
public class InInt extends InputPort<Integer> {

	private final Integer minValue;
	private final Integer maxValue;

	public InInt(String name, String description, int defaultValue, int minValue, int maxValue) {
		this(false, name, description, defaultValue, minValue, maxValue);
	}

	public InInt(boolean configuration, String name, String description, int defaultValue,
			int minValue, int maxValue) {
		// The default is not written again here, unlike the ranged InDouble. The boxed default is
		// never null, so InputPort already marks it as modified.
		super(configuration, Integer.class, name, description, defaultValue);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public Integer getMinValue() {
		return minValue;
	}

	@Override
	public Integer getMaxValue() {
		return maxValue;
	}
}
