package org.welrano.decklight.bouncelets.audio.effect.spectrum.time;

import org.welrano.decklight.ports.InputPort;

/**
 * Splits a spectrum as BeatExtract does and outputs, by preset, the beats (BeatExtract) or
 * everything but the beats (BeatFilter); the two outputs sum to the input.
 */
public class BeatBox extends BeatExtract {

	public enum Preset {
		BeatFilter, BeatExtract
	}

	// in ports

	public InputPort<Preset> inPreset = new InputPort<Preset>(true, Preset.class, "preset",
			"Keep the steady part (BeatFilter) or the beats (BeatExtract)", Preset.BeatFilter);

	// CTOR

	public BeatBox() {
		super("audio.effect.spectrum.time.beatBox", "Filter or extract the beats");
	}

	@Override
	protected boolean isShortKept() {
		return inPreset.peek() == Preset.BeatExtract;
	}
}
