package org.welrano.audioplugins.ports;

import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InputPort;

/**
 * Booleans appear to the host as 0 or 1 on both the normalized and the LADSPA side.
 */
public class BooleanPortManager implements PortManager {

	@Override
	public float getParameter(InputPort<?> port) {
		var value = (boolean) port.peek();
		return (value) ? 1 : 0;
	}

	@Override
	public void setParameter(InputPort<?> port, float ratio) {
		var inBoolean = (InBoolean) port;
		// Only a ratio strictly above 0.5 means true, so exactly 0.5 reads as false.
		inBoolean.write(ratio > 0.5f);
	}

	@Override
	public String getParameterDisplay(InputPort<?> port) {
		var value = (boolean) port.peek();
		return (value) ? "Yes" : "No";
	}

	@Override
	public boolean string2parameter(InputPort<?> port, String str) {
		var inBoolean = (InBoolean) port;
		str = str.toLowerCase();
		// Only the first letter is checked, the first two for "on". Any other text, including an
		// empty string or "off", writes false, and the method never reports failure.
		var value = str.startsWith("y") || str.startsWith("t") || str.startsWith("on") || str.startsWith("1");
		inBoolean.write(value);
		return true;
	}

	@Override
	public float getLadspaParameter(InputPort<?> port) {
		var value = (boolean) port.peek();
		return (value) ? 1.0f : 0.0f;
	}

	@Override
	public void setLadspaParameter(InputPort<?> port, float parameterValue) {
		var inBoolean = (InBoolean) port;
		// On the LADSPA side any positive value means true.
		inBoolean.write(parameterValue > 0);
	}

	@Override
	public float getLadspaParameterMinValue(InputPort<?> port) {
		return 0;
	}

	@Override
	public float getLadspaParameterMaxValue(InputPort<?> port) {
		return 1;
	}

	@Override
	public int getLadspaParameterHints(InputPort<?> port) {
		// LADSPA hints: toggled | integer
		return 36;
	}
}
