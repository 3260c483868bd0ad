/*
 * Turns spectra back into a continuous wave by wiring a BackwardFFT into an internal overlap-add
 * stage, and exposes the FFT's spectrum input and the overlap-add window input and audio output as
 * the macro's ports. Each incoming block of size frames is multiplied by the synthesis window and
 * accumulated. The first hop frames then leave, scaled by a precomputed normalization, and the
 * accumulator shifts by hop. The synthesis window and normalization are rebuilt only when the
 * output layout, the hop or either window changes.
 */
package org.welrano.decklight.bouncelets.audio.convert.format;

import java.util.Arrays;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowFactory;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.BackwardFFT;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.InWindowType;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Convert spectrum audio into wave audio: backward FFT, then overlap-add with the synthesis
 * window. The sum is divided by the periodic sum of analysis times synthesis windows at the hop,
 * so an unchanged spectrum gives back the wave delayed by window size minus hop.
 */
public class SpectrumToWave extends MacroBouncelet {

	private final BackwardFFT backFFT = new BackwardFFT();
	private final OverlapAdd overlapAdd = new OverlapAdd();

	public SpectrumToWave() {
		super("audio.convert.format.spectrum2wave", "Convert audio spectrum to audio wave");
		super.setSkillType(SkillType.ADVANCED);
	}

	public InSpectrum inSpectrum() { return backFFT.inSpectrum; }
	public OutAudio outAudio() { return overlapAdd.outAudio; }
	public InWindowType inWindow() { return overlapAdd.inWindow; }

	@Override
	public Bouncelet[] getParts() {
		return new Bouncelet[] { backFFT, overlapAdd };
	}

	@Override
	public void createInternalConnections(Connector connector) {
		connector.connect(backFFT.outAudio, overlapAdd.inAudio);
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		return new InputPort<?>[] { backFFT.inSpectrum, overlapAdd.inWindow };
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort<?>[] { overlapAdd.outAudio };
	}

	private static class OverlapAdd extends Bouncelet {

		public InAudio inAudio = new InAudio("in", "Windowed blocks");
		public InWindowType inWindow = new InWindowType("window", "Synthesis window",
				WindowType.Hann);
		public OutAudio outAudio = new OutAudio("out", "Output audio wave");

		private float[] synthesis;
		private float[] normalization;
		private float[][] sum;
		private int hop;
		private int latency;
		private WindowInfo windowing;

		OverlapAdd() {
			super("audio.convert.format.overlapAdd", "Overlap-add windowed blocks");
		}

		@Override
		protected void reset() {
			super.reset();
			sum = null;
		}

		@Override
		public void cycle() {
			WaveData wave = inAudio.read();
			int size = wave.nbFrames;
			// The hop is the block size divided by the overlapping factor; for example, 2048
			// frames at overlapping 4 give 512 output frames per cycle.
			int newHop = size / wave.windowing.getOverlapping().intValue();
			boolean changes = outAudio.prepare(wave.nbChannels, newHop, windowing);
			if (changes || sum == null || hop != newHop || inWindow.isModified()
					|| wave.windowing.isWindowModified()) {
				hop = newHop;
				synthesis = WindowFactory.getWindow(inWindow.read(), size);
				float[] analysis = wave.windowing.getWindow();
				normalization = new float[hop];
				// Folding analysis times synthesis modulo hop gives the summed window gain that
				// each output position receives from all overlapping blocks; its reciprocal undoes
				// that gain. Sums below 1e-6 give 0 instead of a huge factor.
				for (int i = 0; i < size; i++) {
					normalization[i % hop] += analysis[i] * synthesis[i];
				}
				for (int i = 0; i < hop; i++) {
					normalization[i] = (normalization[i] > 1e-6f ? 1f / normalization[i] : 0f);
				}
				// The accumulator is kept when a rebuild leaves its shape unchanged, so a window
				// change does not drop the pending tail.
				if (sum == null || sum.length != wave.nbChannels || sum[0].length != size) {
					sum = new float[wave.nbChannels][size];
				}
				windowing = WindowInfo.noWindow(hop);
				// An output sample is complete only after size - hop further frames have been
				// added; for example, 2048 - 512 = 1536 frames of latency.
				latency = size - hop;
			}
			WaveData out = outAudio.get();
			out.windowing = windowing;
			for (int chan = 0; chan < wave.nbChannels; chan++) {
				float[] acc = sum[chan];
				float[] in = wave.data[chan];
				for (int i = 0; i < size; i++) {
					acc[i] += in[i] * synthesis[i];
				}
				for (int i = 0; i < hop; i++) {
					out.data[chan][i] = acc[i] * normalization[i];
				}
				// Shift the unfinished tail forward by hop and clear the freed end, so the next
				// block adds onto the matching samples.
				System.arraycopy(acc, hop, acc, 0, size - hop);
				Arrays.fill(acc, size - hop, size, 0f);
			}
		}

		@Override
		public int getLatency() {
			return latency;
		}
	}
}
