/*
 * Turns a stream of hop-sized blocks into overlapping analysis windows. For each channel, a
 * history of window-size frames drops its oldest hop frames, appends the new block, and is copied
 * out multiplied by the analysis window. The overlapping factor stored in the WindowInfo is the
 * window size divided by the incoming block size. Window, WindowInfo and history are rebuilt when
 * the output shape, window size, window type or overlapping changes. Otherwise the WindowInfo is
 * marked unmodified, so later stages can keep the tables they derive from it.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.advanced;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowFactory;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.InWindowType;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;

/**
 * Builds, from each incoming hop block, the window of the last inWindowSize frames, multiplied by
 * the analysis window. The overlapping factor is window size / hop size.
 */
public class SplitWindows extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave (hop blocks)");
	public InPowerOf2 inWindowSize = new InPowerOf2(true, "windowSize", "Window size [frames]",
			PowerOf2.p2048.forSampleRate());
	public InWindowType inWindowType = new InWindowType("windowType", "Analysis window",
			WindowType.Hann);
	public OutAudio outAudio = new OutAudio("out", "Output windowed blocks");

	private float[][] history;
	private WindowInfo windowing;

	public SplitWindows() {
		super("audio.convert.format.advanced.splitWindows", "Split audio into overlapping windows");
		super.setSkillType(SkillType.EXPERT);
	}

	@Override
	protected void reset() {
		super.reset();
		history = null;
	}

	@Override
	public void cycle() {
		WaveData wave = inAudio.read();
		// The size is peeked here, and inWindowSize.isModified() is still tested below; the value
		// is read only when rebuilding.
		int size = inWindowSize.peek().intValue();
		boolean changes = outAudio.prepare(wave.nbChannels, size, windowing);
		if (changes || history == null || inWindowSize.isModified() || inWindowType.isModified()
				|| windowing.getOverlapping().intValue() != size / wave.nbFrames) {
			float[] window = WindowFactory.getWindow(inWindowType.read(), inWindowSize.read().intValue());
			windowing = new WindowInfo(window, PowerOf2.fromInt(size / wave.nbFrames));
			// A new history starts from silence, so the first windows after a rebuild hold zeros
			// ahead of the data.
			history = new float[wave.nbChannels][size];
		} else {
			windowing.setWindowModified(false);
		}
		WaveData out = outAudio.get();
		out.windowing = windowing;
		float[] window = windowing.getWindow();
		int hop = wave.nbFrames;
		for (int chan = 0; chan < wave.nbChannels; chan++) {
			float[] past = history[chan];
			// Example: with size 2048 and hop 512, frames 512..2047 move to 0..1535, and the new
			// block lands at 1536..2047.
			System.arraycopy(past, hop, past, 0, size - hop);
			System.arraycopy(wave.data[chan], 0, past, size - hop, hop);
			for (int i = 0; i < size; i++) {
				out.data[chan][i] = past[i] * window[i];
			}
		}
	}
}
