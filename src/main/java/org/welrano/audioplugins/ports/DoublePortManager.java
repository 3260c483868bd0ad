/*
 * Maps a double port to and from a 0–1 host parameter using the port's scale type: logarithmic,
 * cube-root, or linear for any other scale. Every value written is clamped to the port's min and
 * max, and every ratio read is clamped to 0–1. LADSPA access skips the mapping and uses the raw
 * value with the port's bounds.
 */
package org.welrano.audioplugins.ports;

import java.text.DecimalFormat;

import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InputPort;

public class DoublePortManager implements PortManager {

	@Override
	public float getParameter(InputPort<?> port) {
		var value = (double) port.peek();
		var min = (double) port.getMinValue();
		var max = (double) port.getMaxValue();
		var scale = port.getScaleType();
		return switch (scale) {
		case LOG2 -> fromLog(value, min, max);
		case CUBEROOT -> fromCubeRoot(value, min, max);
		default -> fromLinear(value, min, max);
		};
	}

	@Override
	public void setParameter(InputPort<?> port, float value) {
		var inDouble = (InDouble) port;
		var min = inDouble.getMinValue().doubleValue();
		var max = inDouble.getMaxValue().doubleValue();
		var scale = port.getScaleType();
		var val = switch (scale) {
		case LOG2 -> toLog(value, min, max);
		case CUBEROOT -> toCubeRoot(value, min, max);
		default -> toLinear(value, min, max);
		};
		inDouble.write(val);
	}

	@Override
	public String getParameterDisplay(InputPort<?> port) {
		var value = (double) port.peek();
		var min = (double) port.getMinValue();
		var max = (double) port.getMaxValue();
		var range = max - min;
		// Wider ranges get fewer decimals. A range of 100 or more shows 3, a range of 10 or more
		// shows 4, and anything else shows 5, so 0.5 in a 0–1 range displays as 0.50000.
		var format = "#0.00000";
		if (range >= 100) {
			format = "#0.000";
		} else if (range >= 10) {
			format = "#0.0000";
		}
		var text = new DecimalFormat(format);
		return text.format(value);
	}

	@Override
	public boolean string2parameter(InputPort<?> port, String str) {
		var inDouble = (InDouble) port;
		var min = inDouble.getMinValue().doubleValue();
		var max = inDouble.getMaxValue().doubleValue();
		try {
			var value = Double.parseDouble(str);
			// NaN is refused here because crop would pass it through unchanged, since every
			// comparison with NaN is false.
			if (Double.isNaN(value)) {
				return false;
			}
			// Out-of-range text such as "Infinity" is clamped rather than refused and still
			// returns true.
			value = crop(value, min, max);
			inDouble.write(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	public float getLadspaParameter(InputPort<?> port) {
		var value = (double) port.peek();
		return (float) value;
	}

	@Override
	public void setLadspaParameter(InputPort<?> port, float parameterValue) {
		var inDouble = (InDouble) port;
		inDouble.write(crop(parameterValue, inDouble.getMinValue().doubleValue(), inDouble.getMaxValue().doubleValue()));
	}

	@Override
	public float getLadspaParameterMinValue(InputPort<?> port) {
		var minValue = (double) port.getMinValue();
		return (float) minValue;
	}

	@Override
	public float getLadspaParameterMaxValue(InputPort<?> port) {
		var maxValue = (double) port.getMaxValue();
		return (float) maxValue;
	}

	@Override
	public int getLadspaParameterHints(InputPort<?> port) {
		return 0;
	}

	// ============================================================
	// Private tools
	// ============================================================

	private float crop(float ratio) {
		if (ratio < 0) {
			ratio = 0;
		} else if (ratio > 1) {
			ratio = 1;
		}
		return ratio;
	}

	private double crop(double value, double min, double max) {
		if (value < min) {
			value = min;
		} else if (value > max) {
			value = max;
		}
		return value;
	}

    private float fromLinear(double value, double min, double max) {
        var ratio = (float) ((value - min) / (max - min));
        return crop(ratio);
    }

    private double toLinear(float ratio, double min, double max) {
        var value = min  +  (max - min) * ratio;
        return crop(value, min, max);
    }

    private float fromLog(double value, double min, double max) {
        // When min is 0, all three values shift up by 0.01 so that no logarithm of zero is taken.
        // For min 0, max 1 and value 0.5: ln 0.51 = -0.673, ln 0.01 = -4.605 and ln 1.01 = 0.010,
        // giving a ratio of 3.932 / 4.615 ≈ 0.852.
        if (min == 0) {
        	min += 0.01;
        	max += 0.01;
            value += 0.01;
        }
        var logMin = Math.log(Math.abs(min));
        var logMax = Math.log(Math.abs(max));
        var logVal = Math.log(Math.abs(value));
        var ratio = (float) ((logVal - logMin) / (logMax - logMin));
        return crop(ratio);
    }

    private double toLog(float ratio, double min, double max) {
        // Handle min = 0
        double oldMin = min;
        double oldMax = max;

        // Uses the same 0.01 shift as fromLog, undoes it after exponentiation and clamps to the
        // original bounds. A ratio of 0.852 on a 0–1 range comes back to about 0.5.
        if (oldMin == 0) {
        	min += 0.01;
        	max += 0.01;
        }

        var logMin = Math.log(Math.abs(min));
        var logMax = Math.log(Math.abs(max));

        var logVal = logMin + ratio * (logMax - logMin);
        var value = Math.exp(logVal);

        // handle min = 0
        if (oldMin == 0) {
        	value -= 0.01;
        }
        return crop(value, oldMin, oldMax);
    }


    /**
     * Math.cbrt keeps the sign of negative numbers, so this curve also works for ranges that cross
     * zero: with min -1, max 1 and value 0 the ratio is 0.5.
     */
    private float fromCubeRoot(double value, double min, double max) {
        var cbMin = Math.cbrt(min);
        var cbMax = Math.cbrt(max);
        var cbVal = Math.cbrt(value);
        var ratio = (float) ((cbVal - cbMin) / (cbMax - cbMin));
        return crop(ratio);
    }

    private double toCubeRoot(float ratio, double min, double max) {
        var cbMin = Math.cbrt(min);
        var cbMax = Math.cbrt(max);
        var cbVal = cbMin + ratio * (cbMax - cbMin);
        // Cubing undoes the cube root: ratio 0.5 on a 0–8 range gives cbVal 1 and value 1.
        var value = Math.pow(cbVal, 3.0);
        return crop(value, min, max);
    }
}
