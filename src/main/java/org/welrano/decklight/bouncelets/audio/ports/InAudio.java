/*
 * Input port for WaveData, passing false and no default value to InputPort.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.ports.InputPort;

/**
 * Audio wave input.
 */
public class InAudio extends InputPort<WaveData> {

	public InAudio(String name, String description) {
		super(false, WaveData.class, name, description, null);
	}
}
