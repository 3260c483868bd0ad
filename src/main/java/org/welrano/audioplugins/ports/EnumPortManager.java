/*
 * Maps an enum port to a 0–1 host parameter by giving each constant an equal slice of the range,
 * and maps it to LADSPA by ordinal. Text input must match a constant's name exactly.
 */
package org.welrano.audioplugins.ports;

import org.welrano.decklight.ports.InputPort;

public class EnumPortManager implements PortManager {

	@Override
	public float getParameter(InputPort<?> port) {
		var value = (Enum) port.peek();
		var index = value.ordinal();
		var max = port.getDataType().getEnumConstants().length - 1;
		// Returns the middle of the constant's slice: with 3 constants, ordinal 1 gives 1.5 / 3 =
		// 0.5.
		return (index + 0.5f) / (max + 1);
	}

	@Override
	public void setParameter(InputPort<?> port, float parameterValue) {
		var max = port.getDataType().getEnumConstants().length - 1;
		// Truncation picks the slice the ratio falls in. Ratio 1.0 would give the constant count,
		// so it is pulled back to the last index.
		var index = (int) ((max + 1) * parameterValue);
		if (index > max) {
			index = max;
		}
		var value = port.getDataType().getEnumConstants()[index];
		InputPort inputPort = port;
		inputPort.write(value);
	}

	@Override
	public String getParameterDisplay(InputPort<?> port) {
		var value = (Enum) port.peek();
		return String.valueOf(value);
	}

	@Override
	public boolean string2parameter(InputPort<?> port, String str) {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		var cls = (Class<? extends Enum>) port.getDataType();
		try {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Enum<?> value = Enum.valueOf(cls, str);
			@SuppressWarnings("unchecked")
			var inPort = (InputPort<Enum<?>>) port;
			inPort.write(value);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public float getLadspaParameter(InputPort<?> port) {
		var value = (Enum) port.peek();
		return value.ordinal();
	}

	@Override
	public void setLadspaParameter(InputPort<?> port, float parameterValue) {
		// Adding 0.5 before truncating rounds non-negative values to the nearest ordinal. Only the
		// upper bound is clamped.
		var index = (int) (parameterValue + 0.5f);
		var max = port.getDataType().getEnumConstants().length - 1;
		if (index > max) {
			index = max;
		}
		var value = port.getDataType().getEnumConstants()[index];
		InputPort inputPort = port;
		inputPort.write(value);
	}

	@Override
	public float getLadspaParameterMinValue(InputPort<?> port) {
		return 0;
	}

	@Override
	public float getLadspaParameterMaxValue(InputPort<?> port) {
		return port.getDataType().getEnumConstants().length - 1;
	}

	@Override
	public int getLadspaParameterHints(InputPort<?> port) {
		// LADSPA hint: integer
		return 32;
	}
}
