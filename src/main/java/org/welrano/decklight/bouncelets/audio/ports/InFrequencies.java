/*
 * Input port for FrequenciesData, passing false and no default value to InputPort.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.ports.InputPort;

/**
 * Frequency amplitudes input.
 */
public class InFrequencies extends InputPort<FrequenciesData> {

	public InFrequencies(String name, String description) {
		super(false, FrequenciesData.class, name, description, null);
	}
}
