/*
 * Measures the loudness of an audio stream. Each cycle averages the per-channel energy of one wave
 * block, forces it to zero below a power threshold, and smooths it with a moving average whose
 * length covers the smoothing delay. setup handles the audio input before the delay, so the buffer
 * size uses the current block duration.
 */
package org.welrano.decklight.bouncelets.audio.analysis;

import org.welrano.common.dsp.AverageBuffer;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.OutDouble;

public class Level extends Bouncelet {

	// in ports

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InDouble inThreshold = new InDouble("threshold", "Level threshold [dB]", -40.0, -100.0, 0.0);
	public InDouble inSmoothDelay = new InDouble("smoothing", "Smoothing delay [s]", 1.0, 0.0, 10.0);

	// out ports

	public OutDouble outLevel = new OutDouble("level", "Audio level [rms]");

	// private members

	private double duration;
	private double threshold;
	private AverageBuffer history;

	// CTOR

	public Level() {
		super("audio.analysis.level", "Analyze the audio level");
		super.setSkillType(SkillType.ADVANCED);
	}

	// Bouncelet implementation

	@Override
	public void cycle() {
		setup();
		process();
	}

	// utilities

	private void setup() {
		if (inAudio.isModified()) {
			WaveData wave = inAudio.peek();
			// duration is the time one block advances: frames divided by the overlapping factor,
			// then by the sample rate. With 1024 frames, overlapping 2 and 44100 Hz, that is 512 /
			// 44100 ≈ 0.0116 s, using integer division for the frame count.
			int samplesCount = wave.nbFrames / wave.windowing.getOverlapping().intValue();
			duration = (double) samplesCount / AudioConfig.getSampleRate();
		}
		if (inSmoothDelay.isModified()) {
			// For example, 1.0 s / 0.0116 s gives 86 entries. Delays shorter than one block still
			// keep a single entry.
			int count = (int) (inSmoothDelay.read().doubleValue() / duration);
			if (count < 1) {
				count = 1;
			}
			if (history == null) {
				history = new AverageBuffer(count);
			} else {
				history.setSize(count);
			}
		}
		if (inThreshold.isModified()) {
			// The threshold uses the power conversion because it is compared against energy, not
			// against amplitude.
			threshold = AudioMath.dbToPowerLevel(inThreshold.read().doubleValue());
		}
	}

	private void process() {

		WaveData wave = inAudio.read();

		float energy = 0;

		for (int chan = 0; chan < wave.nbChannels; chan++) {
			energy += AudioMath.energy(wave.data[chan]);
		}
		
		energy /= wave.nbChannels;
		
		if (energy < threshold) {
			energy = 0;
		}

		history.push(energy);

		outLevel.write((double) history.getAverage());
	}
}
