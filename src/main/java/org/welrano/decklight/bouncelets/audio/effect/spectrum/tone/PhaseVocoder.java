/*
 * Chains a wave-to-spectrum converter, the BinCenters stage and a spectrum-to-wave converter into
 * one macro. The wave enters at the analysis side with its window size, its spectrum goes through
 * BinCenters, and the result is turned back into a wave at the synthesis side's output. BinCenters
 * keeps one running phase per channel and bin across cycles, which reset discards.
 */
package org.welrano.decklight.bouncelets.audio.effect.spectrum.tone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.welrano.common.math.Cmplx;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Robotizes a wave with a phase vocoder: every bin keeps its magnitude but turns at its own
 * center frequency, so the voice becomes a steady tone at the bin spacing, sample rate divided by
 * the block size.
 */
public class PhaseVocoder extends MacroBouncelet {

	private final WaveToSpectrum wave2spectrum = new WaveToSpectrum();
	private final BinCenters binCenters = new BinCenters();
	private final SpectrumToWave spectrum2wave = new SpectrumToWave();

	public PhaseVocoder() {
		super("audio.effect.spectrum.tone.phaseVocoder", "Robotize with a phase vocoder");
	}

	/**
	 * The block size is the analysis converter's window size port, which is also a macro input.
	 */
	public InPowerOf2 inBlockSize() { return wave2spectrum.inWindowSize(); }

	@Override
	public Bouncelet[] getParts() {
		List<Bouncelet> parts = new ArrayList<Bouncelet>();
		// The converters add their own inner parts rather than themselves, with BinCenters listed
		// between the two groups.
		parts.addAll(Arrays.asList(wave2spectrum.getParts()));
		parts.add(binCenters);
		parts.addAll(Arrays.asList(spectrum2wave.getParts()));
		return parts.toArray(new Bouncelet[0]);
	}

	@Override
	public void createInternalConnections(Connector connector) {
		// The converters' inner wiring must be created here too, since their parts are flattened
		// into this macro.
		wave2spectrum.createInternalConnections(connector);
		connector.connect(wave2spectrum.outSpectrum(), binCenters.inAudio);
		connector.connect(binCenters.outAudio, spectrum2wave.inSpectrum());
		spectrum2wave.createInternalConnections(connector);
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		return new InputPort<?>[] { wave2spectrum.inAudio(), wave2spectrum.inWindowSize() };
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort<?>[] { spectrum2wave.outAudio() };
	}

	/**
	 * Replaces the phase of every bin by one that advances at the bin's center frequency.
	 */
	private static class BinCenters extends Bouncelet {

		public InSpectrum inAudio = new InSpectrum("in", "Input audio spectrum");
		public OutSpectrum outAudio = new OutSpectrum("out", "Output audio spectrum");

		private double[][] phases;

		BinCenters() {
			super("audio.effect.spectrum.tone.binCenters", "Turn every bin at its center frequency");
		}

		@Override
		protected void reset() {
			super.reset();
			phases = null;
		}

		@Override
		public void cycle() {
			SpectrumData input = inAudio.read();
			outAudio.prepare(input.nbChannels, input.nbBins, input.nbLayers, input.hqxMode,
					input.windowing);
			SpectrumData output = outAudio.get();
			output.windowing = input.windowing;
			if (phases == null || phases.length != input.nbChannels
					|| phases[0].length != input.nbBins) {
				// Fresh arrays are all zero, so after a reset or a change of channels or bins
				// every bin restarts at phase 0.
				phases = new double[input.nbChannels][input.nbBins];
			}
			// Bin i turns by 2 pi i per block, so by 2 pi i / overlap per hop.
			double step = 2 * Math.PI / input.windowing.getOverlapping().intValue();
			for (int chan = 0; chan < input.nbChannels; chan++) {
				Cmplx[] source = input.data[chan];
				Cmplx[] target = output.data[chan];
				double[] phase = phases[chan];
				for (int i = 0; i < input.nbBins; i++) {
					// Only the magnitude of the input is kept; the set takes magnitude and angle,
					// and toCartesian turns them into real and imaginary parts.
					target[i].set(source[i].mag(), (float) phase[i]);
					target[i].toCartesian();
					// With overlap 4 the step is pi/2, so bin 3 advances 3pi/2 per hop and bin 0
					// never leaves 0. The modulo keeps the phase below 2pi, so it does not grow
					// without bound before the float cast.
					phase[i] = (phase[i] + step * i) % (2 * Math.PI);
				}
			}
		}
	}
}
