/*
 * A macro that cuts a wave into Hann-windowed blocks and turns each block into a layered spectrum.
 * The mode enters Sizes, which writes the block and shift sizes of the mode and forwards the mode
 * itself whenever it changes. The shift size goes to the BlockSize part and the block size to
 * SplitWindows as its window size. Audio then flows from BlockSize through SplitWindows to Layers.
 * Layers cuts each windowed block into equal time segments and transforms each segment alone.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

import java.util.Arrays;

import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bouncelets.audio.convert.format.advanced.SplitWindows;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Convert wave audio into sharp (layered) spectrum audio: Hann windows of the mode's block size,
 * one per shift. The layers cut the window into equal time segments, layer l being the spectrum
 * of segment l alone, so the layers of a channel sum to its plain spectrum.
 */
public class WaveToSharp extends MacroBouncelet {

	private final Sizes sizes = new Sizes();
	private final BlockSize blockSize = new BlockSize();
	private final SplitWindows split = new SplitWindows();
	private final Layers layers = new Layers();

	public WaveToSharp() {
		super("audio.convert.format.wave2sharp", "Convert audio wave to sharp audio spectrum");
		super.setSkillType(SkillType.ADVANCED);
	}

	public InAudio getInAudio() {
		return blockSize.inAudio;
	}

	public OutSpectrum getOutSpectrum() {
		return layers.outSpectrum;
	}

	public InputPort<HqxMode> getInMode() {
		return sizes.inMode;
	}

	@Override
	public Bouncelet[] getParts() {
		return new Bouncelet[] { sizes, blockSize, split, layers };
	}

	@Override
	public void createInternalConnections(Connector connector) {
		connector.connect(sizes.outShiftSize, blockSize.inBlockSize);
		connector.connect(sizes.outBlockSize, split.inWindowSize);
		connector.connect(sizes.outMode, layers.inMode);
		connector.connect(blockSize.outAudio, split.inAudio);
		connector.connect(split.outAudio, layers.inAudio);
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		// Audio first, then mode; the macro's inputs are the parts' own ports.
		return new InputPort<?>[] { blockSize.inAudio, sizes.inMode };
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort<?>[] { layers.outSpectrum };
	}

	/**
	 * Sends the block and shift sizes of the mode to the splitting parts whenever it changes.
	 */
	private static class Sizes extends Bouncelet {

		public InputPort<HqxMode> inMode = new InputPort<HqxMode>(true, HqxMode.class, "mode",
				"Sharp spectrum mode", HqxMode.DOUBLE_LOW);
		public OutputPort<PowerOf2> outBlockSize = new OutputPort<PowerOf2>(PowerOf2.class,
				"blockSize", "Window size [frames]");
		public OutputPort<PowerOf2> outShiftSize = new OutputPort<PowerOf2>(PowerOf2.class,
				"shiftSize", "Shift between windows [frames]");
		public OutputPort<HqxMode> outMode = new OutputPort<HqxMode>(HqxMode.class, "mode",
				"Sharp spectrum mode");

		Sizes() {
			super("audio.convert.format.sharpSizes", "Sizes of a sharp spectrum mode");
		}

		@Override
		public void cycle() {
			// Nothing is written unless the mode input is modified, so the sizes and mode go out
			// only after a change.
			if (inMode.isModified()) {
				HqxMode mode = inMode.read();
				SharpInfo info = mode.getInfo();
				// For DOUBLE_LOW the enum gives a block of 4096 and a shift of 512 frames at 44100
				// Hz, scaled by AudioConfig.forSampleRate to the current rate.
				outBlockSize.write(PowerOf2.fromInt(info.blockSize));
				outShiftSize.write(PowerOf2.fromInt(info.shiftSize));
				outMode.write(mode);
			}
		}
	}

	/**
	 * Transforms each segment of the windowed block into its own layer.
	 */
	private static class Layers extends Bouncelet {

		public InAudio inAudio = new InAudio("in", "Windowed blocks");
		public InputPort<HqxMode> inMode = new InputPort<HqxMode>(true, HqxMode.class, "mode",
				"Sharp spectrum mode", HqxMode.DOUBLE_LOW);
		public OutSpectrum outSpectrum = new OutSpectrum("out", "Sharp audio spectrum");

		/**
		 * The FFT, segment buffer and windowing copy are kept between cycles and rebuilt only when
		 * the shape or the window changes.
		 */
		private BooFFT fft;
		private float[] segment;
		private WindowInfo windowing;

		Layers() {
			super("audio.convert.format.sharpLayers", "Split windowed blocks into layers");
		}

		@Override
		public void cycle() {
			WaveData wave = inAudio.read();
			HqxMode mode = inMode.peek();
			int nbLayers = mode.getNbLayers();
			// The block length in frames sets the FFT size. A 4096-frame block gives 4096 / 2 + 1
			// = 2049 bins.
			int size = wave.nbFrames;
			boolean changes = outSpectrum.prepare(wave.nbChannels * nbLayers, size / 2 + 1, nbLayers,
					mode, windowing);
			// A rebuild happens on the first cycle, after prepare reports a new layout, after a
			// change of block length, or when the input window is marked modified.
			if (changes || segment == null || segment.length != size
					|| wave.windowing.isWindowModified()) {
				fft = new BooFFT(size / 2);
				segment = new float[size];
				// A copy, so changes to its modified flag stay out of the input's windowing.
				windowing = new WindowInfo(wave.windowing);
			} else {
				// Cycles without a rebuild mark the kept windowing unmodified, so later parts see
				// a window change only in the cycle it happened.
				windowing.setWindowModified(false);
			}
			SpectrumData spectrum = outSpectrum.get();
			spectrum.windowing = windowing;
			for (int chan = 0; chan < wave.nbChannels; chan++) {
				for (int layer = 0; layer < nbLayers; layer++) {
					// Integer bounds make the segments contiguous and cover every frame exactly
					// once. With 4096 frames and 3 layers: 0 to 1365, 1365 to 2730, and 2730 to
					// 4096.
					int from = layer * size / nbLayers;
					int to = (layer + 1) * size / nbLayers;
					// Zeroing is needed because the buffer still holds the previous layer's
					// segment.
					Arrays.fill(segment, 0f);
					// The segment is copied to its own offset, not to the start. Because the FFT
					// is linear, the layers of a channel then sum to the spectrum of the whole
					// block.
					System.arraycopy(wave.data[chan], from, segment, from, to - from);
					// The layers of a channel take adjacent rows. For example, channel 1, layer 0
					// of 2 layers is row 2.
					fft.forwR2C(segment, spectrum.data[nbLayers * chan + layer]);
				}
			}
		}
	}
}
