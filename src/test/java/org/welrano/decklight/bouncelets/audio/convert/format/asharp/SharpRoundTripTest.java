/*
 * Checks that, for every HqxMode, two paths give back a 440 Hz sine plus noise unchanged apart
 * from a delay. One is the sharp path; the other is a plain spectrum path through FakeLayers. run
 * builds either graph on a SimpleEngine whose block equals the mode's shift, feeds INPUT block by
 * block, collects the output and reports the engine's sample latency. The test expects blockSize -
 * shiftSize for both.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.welrano.audioplugins.PluginHarness;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;

class SharpRoundTripTest {

	private static final int LENGTH = 32768;
	private static final float[] INPUT = PluginHarness.add(PluginHarness.sine(440, LENGTH),
			PluginHarness.noise(0.2, LENGTH, 1));

	/**
	 * WaveToSharp, or a plain WaveToSpectrum at the mode's sizes with FakeLayers, then
	 * SharpToWave, run in blocks of the mode's shift so that no re-blocking adds latency.
	 */
	private static float[] run(HqxMode mode, boolean fake, int[] latency) {
		SharpInfo info = mode.getInfo();
		int block = info.shiftSize;
		SimpleEngine engine = new SimpleEngine(PowerOf2.fromInt(block), -1);
		SharpToWave sharp2wave = new SharpToWave();
		if (fake) {
			WaveToSpectrum wave2spectrum = new WaveToSpectrum();
			FakeLayers fakeLayers = new FakeLayers();
			engine.addBouncelets(wave2spectrum, fakeLayers, sharp2wave);
			engine.connect(wave2spectrum.outSpectrum(), fakeLayers.inAudio);
			engine.connect(fakeLayers.outAudio, sharp2wave.inSpectrum);
			// The window is the mode's block size and the overlap is block size / shift, so each
			// hop is one engine block.
			wave2spectrum.inWindowSize().write(PowerOf2.fromInt(info.blockSize));
			wave2spectrum.inOverlap().write(PowerOf2.fromInt(info.blockSize / block));
			fakeLayers.inMode.write(mode);
			engine.setInOut(wave2spectrum.inAudio(), sharp2wave.outAudio);
		} else {
			WaveToSharp wave2sharp = new WaveToSharp();
			engine.addBouncelets(wave2sharp, sharp2wave);
			engine.connect(wave2sharp.getOutSpectrum(), sharp2wave.inSpectrum);
			wave2sharp.getInMode().write(mode);
			engine.setInOut(wave2sharp.getInAudio(), sharp2wave.outAudio);
		}
		float[] output = new float[LENGTH];
		// position[0] counts samples read and position[1] samples written; both callbacks share
		// them through this array.
		int[] position = new int[2];
		engine.setup(data -> {
			System.arraycopy(INPUT, position[0], data[0], 0, block);
			position[0] += block;
			return block;
		}, data -> {
			System.arraycopy(data[0], 0, output, position[1], block);
			position[1] += block;
		}, 1, block, false);
		// Each cycle reads and writes one whole block, so LENGTH has to be a multiple of the shift
		// for the copies to stay in range.
		while (position[0] < LENGTH) {
			engine.cycle();
		}
		latency[0] = engine.getSampleLatency();
		return output;
	}

	/** The plain path (WaveToSpectrum, SpectrumToWave) gives the input delayed by block - shift. */
	@Test
	void sharpAndFakeLayersGiveTheInputDelayedByBlockMinusShift() {
		int[] latency = new int[1];
		for (HqxMode mode : HqxMode.values()) {
			int delay = mode.getInfo().blockSize - mode.getInfo().shiftSize;
			for (boolean fake : new boolean[] { false, true }) {
				float[] output = run(mode, fake, latency);
				assertEquals(delay, latency[0], mode.name());
				// The first delay samples are startup output and are not compared. After that,
				// each sample must equal the input delay samples earlier, within 1e-4.
				for (int i = delay; i < LENGTH; i++) {
					assertEquals(INPUT[i - delay], output[i], 1e-4, mode + " fake " + fake + ", sample " + i);
				}
			}
		}
	}
}
