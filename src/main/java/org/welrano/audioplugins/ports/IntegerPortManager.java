/*
 * Maps an int port to a 0–1 host parameter by giving each integer in min..max an equal slice, and
 * clamps every value it writes to those bounds. LADSPA access uses the raw integer.
 */
package org.welrano.audioplugins.ports;

import org.welrano.decklight.ports.InInt;
import org.welrano.decklight.ports.InputPort;

public class IntegerPortManager implements PortManager {

	/**
	 * Converts the internal int value to a float parameter between 0 and 1 such
	 * that each value is represented by a range of values.
	 */
	@Override
	public float getParameter(InputPort<?> port) {
		var value = (int) port.peek();
		var min = (int) port.getMinValue();
		var max = (int) port.getMaxValue();
		// With min 0, max 4 and value 2 this gives 2.5 / 5 = 0.5, the middle of that value's
		// slice.
		return (value - min + 0.5f) / (max - min + 1);
	}

	@Override
	public void setParameter(InputPort<?> port, float ratio) {
		var inInt = (InInt) port;
		var min = inInt.getMinValue().intValue();
		var max = inInt.getMaxValue().intValue();
		// Truncation picks the slice: ratio 0.5 over 0..4 gives (int) 2.5 = 2. Ratio 1.0 gives max
		// + 1, which the clamp below brings back to max.
		var value = (int) ((max - min + 1) * ratio) + min;
		if (value < min) {
			value = min;
		} else if (value > max) {
			value = max;
		}
		inInt.write(value);
	}

	@Override
	public String getParameterDisplay(InputPort<?> port) {
		var value = (int) port.peek();
		return Integer.toString(value);
	}

	@Override
	public boolean string2parameter(InputPort<?> port, String str) {
		var inInt = (InInt) port;
		var min = inInt.getMinValue().intValue();
		var max = inInt.getMaxValue().intValue();
		try {
			// Numbers beyond int's range throw NumberFormatException and return false. In-range
			// numbers past the port's bounds are clamped and accepted.
			var value = Integer.parseInt(str);
			if (value < min) {
				value = min;
			} else if (value > max) {
				value = max;
			}
			inInt.write(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	public float getLadspaParameter(InputPort<?> port) {
		return (int) port.peek();
	}

	@Override
	public void setLadspaParameter(InputPort<?> port, float parameterValue) {
		var inInt = (InInt) port;
		// Adds 0.5 and truncates, so 2.6 becomes 3 before it is clamped to the port's range.
		var value = (int) (parameterValue + 0.5f);
		inInt.write(crop(value, inInt.getMinValue().intValue(), inInt.getMaxValue().intValue()));
	}

	@Override
	public float getLadspaParameterMinValue(InputPort<?> port) {
		return (int) port.getMinValue();
	}

	@Override
	public float getLadspaParameterMaxValue(InputPort<?> port) {
		return (int) port.getMaxValue();
	}

	@Override
	public int getLadspaParameterHints(InputPort<?> port) {
		// LADSPA hint: integer
		return 32;
	}

	// ============================================================
	// Private tools
	// ============================================================

	private int crop(int value, int min, int max) {
		if (value < min) {
			value = min;
		} else if (value > max) {
			value = max;
		}
		return value;
	}
}
