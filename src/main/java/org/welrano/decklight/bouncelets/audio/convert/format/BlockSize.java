package org.welrano.decklight.bouncelets.audio.convert.format;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bridge.SkillType;

/**
 * Cuts the incoming wave into blocks of inBlockSize frames. When it first sees input blocks of N
 * frames (and after a reset or a change of either size) it puts max(0, M - N) silent frames ahead
 * of the data, M being the output size, so that an output block is ready as soon as the first
 * input arrives; those frames are its latency. It stores input even while its output waits.
 */
public class BlockSize extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public InPowerOf2 inBlockSize = new InPowerOf2(true, "blockSize", "Output block size [frames]",
			AudioConfig.getBlockSize());
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	private float[][] buffer;
	private int count;
	private int inFrames;
	private int outFrames;
	private int latency;
	private WindowInfo windowing;

	public BlockSize() {
		super("audio.convert.format.blockSize", "Change the size of the audio blocks");
		super.setSkillType(SkillType.EXPERT);
	}

	public void setInAudio(String name, String description) {
		inAudio = new InAudio(name, description);
	}

	@Override
	protected boolean isReady(boolean inputsUnread, boolean outputsFree) {
		return inputsUnread || (buffer != null && count >= outFrames && outputsFree);
	}

	@Override
	protected void reset() {
		super.reset();
		buffer = null;
	}

	@Override
	public void cycle() {
		if (inAudio.isModified() && inAudio.peek() != null) {
			store(inAudio.read());
		}
		if (buffer != null && count >= outFrames && outAudio.isFree()) {
			outAudio.prepare(buffer.length, outFrames, windowing);
			WaveData wave = outAudio.get();
			wave.windowing = windowing;
			for (int chan = 0; chan < buffer.length; chan++) {
				System.arraycopy(buffer[chan], 0, wave.data[chan], 0, outFrames);
				System.arraycopy(buffer[chan], outFrames, buffer[chan], 0, count - outFrames);
			}
			count -= outFrames;
		}
	}

	private void store(WaveData wave) {
		int size = inBlockSize.read().intValue();
		if (buffer == null || buffer.length != wave.nbChannels || wave.nbFrames != inFrames
				|| size != outFrames) {
			inFrames = wave.nbFrames;
			outFrames = size;
			latency = Math.max(0, outFrames - inFrames);
			buffer = new float[wave.nbChannels][latency + inFrames + outFrames];
			count = latency;
			windowing = WindowInfo.noWindow(outFrames);
		}
		if (count + inFrames > buffer[0].length) {
			for (int chan = 0; chan < buffer.length; chan++) {
				float[] larger = new float[2 * (count + inFrames)];
				System.arraycopy(buffer[chan], 0, larger, 0, count);
				buffer[chan] = larger;
			}
		}
		for (int chan = 0; chan < buffer.length; chan++) {
			System.arraycopy(wave.data[chan], 0, buffer[chan], count, inFrames);
		}
		count += inFrames;
	}

	@Override
	public int getLatency() {
		return latency;
	}
}
