package org.welrano.decklight.bouncelets.audio.effect.base;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.ports.InDouble;

/**
 * Multiplies the wave by inVolume (a gain factor, negative values invert the polarity). A change
 * of gain ramps linearly over one block, so that it does not click.
 */
public class Volume extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InDouble inVolume;
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	/**
	 * Gain applied at the end of the last block; NaN before the first block.
	 */
	private double gain = Double.NaN;

	public Volume() {
		this("volume", 1.0);
	}

	/**
	 * @param name name of the gain port, shown as the plug-in parameter name; range 0..2
	 */
	public Volume(String name, double defaultValue) {
		this(name, defaultValue, 0.0, 2.0);
	}

	public Volume(String name, double defaultValue, double minValue, double maxValue) {
		super("audio.effect.base.volume", "Change the volume of the audio wave");
		inVolume = new InDouble(name, "Volume", defaultValue, minValue, maxValue);
	}

	@Override
	protected void reset() {
		super.reset();
		gain = Double.NaN;
	}

	@Override
	public void cycle() {
		WaveData in = inAudio.read();
		double target = inVolume.read().doubleValue();
		double start = (Double.isNaN(gain) ? target : gain);
		gain = target;
		outAudio.prepare(in.nbChannels, in.nbFrames, in.windowing);
		WaveData out = outAudio.get();
		out.windowing = in.windowing;
		double step = (target - start) / in.nbFrames;
		for (int chan = 0; chan < in.nbChannels; chan++) {
			float[] src = in.data[chan];
			float[] dst = out.data[chan];
			for (int i = 0; i < in.nbFrames; i++) {
				dst[i] = (float) ((start + step * (i + 1)) * src[i]);
			}
		}
	}
}
