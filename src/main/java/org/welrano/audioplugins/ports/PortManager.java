/*
 * Converts between an input port's value and the forms a plugin host uses: a 0–1 parameter,
 * display text, typed-in text, and a LADSPA value with its range and hint flags.
 */
package org.welrano.audioplugins.ports;

import org.welrano.decklight.ports.InputPort;

public interface PortManager {

	float getParameter(InputPort<?> port);
	
	void setParameter(InputPort<?> port, float value);
	
	String getParameterDisplay(InputPort<?> port);
	
	boolean string2parameter(InputPort<?> port, String str);
	
	float getLadspaParameter(InputPort<?> port);
	
	void setLadspaParameter(InputPort<?> port, float parameterValue);
	
	float getLadspaParameterMinValue(InputPort<?> port);
	
	float getLadspaParameterMaxValue(InputPort<?> port);
	
	int getLadspaParameterHints(InputPort<?> port);
}
