package org.welrano.decklight.ports;

/**
 * Real valued setting or control signal; the short form has no range and starts at 0.
 */
public class InDouble extends InputPort<Double> {

	private final Double minValue;
	private final Double maxValue;

	public InDouble(String name, String description) {
		super(false, Double.class, name, description, 0.0);
		this.minValue = null;
		this.maxValue = null;
	}

	public InDouble(String name, String description, double defaultValue, double minValue,
			double maxValue) {
		super(false, Double.class, name, description, defaultValue);
		this.minValue = minValue;
		this.maxValue = maxValue;
		// A parameter class's write() sets its ports from the default as from a host value.
		write(defaultValue);
	}

	@Override
	public Double getMinValue() {
		return minValue;
	}

	@Override
	public Double getMaxValue() {
		return maxValue;
	}
}
