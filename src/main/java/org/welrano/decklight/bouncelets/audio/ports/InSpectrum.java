/*
 * Input port for SpectrumData, passing false and no default value to InputPort.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.ports.InputPort;

/**
 * Audio spectrum input.
 */
public class InSpectrum extends InputPort<SpectrumData> {

	public InSpectrum(String name, String description) {
		super(false, SpectrumData.class, name, description, null);
	}
}
