/*
 * Keeps one ring buffer per channel whose length is a power of two: each block is written into the
 * ring first, then read back at a fractional position behind the write point. cycle turns inDelay
 * into samples in the shared field target before super.cycle() runs process for each channel, and
 * each Line keeps the delay it ended on, so the next block glides from there to the new target.
 */
package org.welrano.decklight.bouncelets.audio.effect.wave.time;

import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioStateWaveBouncelet;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.ports.InDouble;

/**
 * Variable delay of inDelay seconds (0 to MAX_DELAY), read with linear interpolation. A change of
 * delay glides linearly over one block instead of jumping. It is an effect, not latency.
 */
public class Delay extends AudioStateWaveBouncelet<Delay.Line> {

	/**
	 * Longest delay [s].
	 */
	public static final double MAX_DELAY = 2.0;

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InDouble inDelay = new InDouble("delay", "Delay [s]", 0.0, 0.0, MAX_DELAY);
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	/**
	 * Delay of this block [samples].
	 */
	private double target;

	/**
	 * One channel's delay line.
	 */
	static class Line {
		float[] ring;
		int position;
		double delay = Double.NaN;
	}

	public Delay() {
		super("audio.effect.wave.time.delay", "Delay the audio wave", false);
	}

	@Override
	public void cycle() {
		double rate = AudioConfig.getSampleRate();
		// Target must be set before super.cycle(), because process reads it; example: 0.5 s at
		// 48000 Hz gives 24000 samples.
		target = Math.max(0.0, Math.min(MAX_DELAY, inDelay.read().doubleValue())) * rate;
		super.cycle();
	}

	@Override
	protected Line[] createStates(int nbChans) {
		Line[] result = new Line[nbChans];
		for (int chan = 0; chan < nbChans; chan++) {
			result[chan] = new Line();
		}
		return result;
	}

	@Override
	public void process(Line line, float[] input, float[] output) {
		int frames = input.length;
		// Example at 48000 Hz with 512 frames: 96000 + 512 + 2 = 96514, highestOneBit gives 65536,
		// doubled to 131072, always above needed, so the mask can wrap indices.
		int needed = (int) (MAX_DELAY * AudioConfig.getSampleRate()) + frames + 2;
		if (line.ring == null || line.ring.length < needed) {
			line.ring = new float[Integer.highestOneBit(needed) * 2];
			line.position = 0;
		}
		float[] ring = line.ring;
		int mask = ring.length - 1;
		for (int i = 0; i < frames; i++) {
			// Writing first lets a zero delay read the current sample.
			ring[(line.position + i) & mask] = input[i];
		}
		// NaN marks a fresh line, which starts at target so there is no glide.
		double start = (Double.isNaN(line.delay) ? target : line.delay);
		double step = (target - start) / frames;
		for (int i = 0; i < frames; i++) {
			// The delay reaches target exactly at the last frame (i + 1 = frames); floor rather
			// than a cast keeps negative positions correct before masking.
			double read = line.position + i - (start + step * (i + 1));
			int index = (int) Math.floor(read);
			float frac = (float) (read - index);
			output[i] = ring[index & mask] * (1f - frac) + ring[(index + 1) & mask] * frac;
		}
		line.position = (line.position + frames) & mask;
		line.delay = target;
	}
}
