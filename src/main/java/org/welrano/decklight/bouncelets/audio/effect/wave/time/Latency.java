/*
 * Copies each block to the output and hands it to a per-channel Buffer whose size is the latency
 * in samples. The size is set again on every block, so a change of inDelay applies at once.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.time;

import org.welrano.decklight.bouncelets.audio.Buffer;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.ports.InDouble;

/**
 * Fixed delay of inDelay seconds, rounded to whole samples, that counts as latency: getLatency()
 * returns it, so the engine's latency sums include it.
 */
public class Latency extends AudioStateWaveBouncelet<Buffer> {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InDouble inDelay = new InDouble("delay", "Latency [s]", 0.0, 0.0, 10.0);
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	public Latency() {
		super("audio.effect.wave.time.latency", "Delay the audio wave by a fixed latency", false);
	}

	@Override
	protected Buffer[] createStates(int nbChans) {
		Buffer[] result = new Buffer[nbChans];
		for (int chan = 0; chan < nbChans; chan++) {
			// Each buffer starts at the latency inDelay holds when the states are created.
			result[chan] = new Buffer(getLatency());
		}
		return result;
	}

	@Override
	public void process(Buffer buffer, float[] input, float[] output) {
		// The input array is left untouched; only the copy in output goes through the buffer.
		System.arraycopy(input, 0, output, 0, input.length);
		buffer.setSize(getLatency());
		buffer.pushArray(output);
	}

	@Override
	public int getLatency() {
		// Negative delays give 0; example: 0.01 s at 44100 Hz rounds to 441 samples.
		return (int) Math.round(Math.max(0.0, inDelay.peek().doubleValue())
				* AudioConfig.getSampleRate());
	}
}
