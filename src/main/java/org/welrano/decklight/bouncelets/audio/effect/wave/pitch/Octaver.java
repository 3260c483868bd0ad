package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.ports.InDouble;

/**
 * Adds the octave below, as the classic analog octavers do: a flip-flop toggles on every rising
 * zero crossing, and the wave is multiplied by the resulting square wave of half the frequency.
 */
public class Octaver extends AudioStateWaveBouncelet<Octaver.State> {

	// in ports

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InDouble inStrength = new InDouble("strength", "Level of the octave below", 0.5, 0, 1);

	// out ports

	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	private float strength;

	public Octaver() {
		super("audio.effect.wave.pitch.octaver", "Add the octave below", false);
	}

	@Override
	public void cycle() {
		strength = inStrength.read().floatValue();
		super.cycle();
	}

	@Override
	protected State[] createStates(int nbChans) {
		State[] result = new State[nbChans];
		for (int chan = 0; chan < nbChans; chan++) {
			result[chan] = new State();
		}
		return result;
	}

	@Override
	public void process(State state, float[] input, float[] output) {
		for (int i = 0; i < input.length; i++) {
			float x = input[i];
			if (state.previous < 0 && x >= 0) {
				state.sign = -state.sign;
			}
			state.previous = x;
			// With strength 1, every other period is doubled and the ones between are silenced.
			output[i] = x + strength * state.sign * x;
		}
	}

	/**
	 * Flip-flop of one channel.
	 */
	static class State {
		float previous;
		float sign = 1;
	}
}
