package org.welrano.decklight.bouncelets.audio.flow;

import java.util.Arrays;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.Buffer;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

/**
 * Delays each input so that every output carries the latency of the most delayed input; output k
 * carries input k. Inputs not fed by the audio source pass undelayed. Its own latency is the
 * spread between the most and the least delayed input, so that latency sums taken downstream
 * (from the least delayed input) come out right.
 */
public class Synchronize extends Bouncelet {

	public InAudio inAudio0 = new InAudio("in0", "First input audio wave");
	public InAudio inAudio1 = new InAudio("in1", "Second input audio wave");
	public InAudio inAudio2 = new InAudio("in2", "Third input audio wave");
	public OutAudio outAudio0 = new OutAudio("out0", "First output audio wave");
	public OutAudio outAudio1 = new OutAudio("out1", "Second output audio wave");
	public OutAudio outAudio2 = new OutAudio("out2", "Third output audio wave");

	private final InAudio[] inputs = { inAudio0, inAudio1, inAudio2 };
	private final OutAudio[] outputs = { outAudio0, outAudio1, outAudio2 };
	private final Buffer[][] buffers = new Buffer[3][];

	public Synchronize() {
		super("audio.flow.synchronize", "Align the latencies of several audio waves");
	}

	@Override
	protected void reset() {
		super.reset();
		Arrays.fill(buffers, null);
	}

	@Override
	public void cycle() {
		int[] latencies = inputLatencies();
		int max = 0;
		for (int latency : latencies) {
			max = Math.max(max, latency);
		}
		for (int k = 0; k < inputs.length; k++) {
			WaveData in = inputs[k].read();
			if (in == null) {
				continue;
			}
			int delay = (latencies[k] < 0 ? 0 : max - latencies[k]);
			if (buffers[k] == null || buffers[k].length != in.nbChannels) {
				buffers[k] = new Buffer[in.nbChannels];
				for (int chan = 0; chan < in.nbChannels; chan++) {
					buffers[k][chan] = new Buffer(delay);
				}
			}
			outputs[k].prepare(in.nbChannels, in.nbFrames, in.windowing);
			WaveData out = outputs[k].get();
			out.windowing = in.windowing;
			for (int chan = 0; chan < in.nbChannels; chan++) {
				System.arraycopy(in.data[chan], 0, out.data[chan], 0, in.nbFrames);
				buffers[k][chan].setSize(delay);
				buffers[k][chan].pushArray(out.data[chan]);
			}
		}
	}

	/**
	 * @return per input, the latency of its data, -1 for inputs not fed by the source
	 */
	private int[] inputLatencies() {
		int[] result = new int[inputs.length];
		for (int k = 0; k < inputs.length; k++) {
			result[k] = getInputLatency(inputs[k]);
		}
		return result;
	}

	@Override
	public int getLatency() {
		int min = Integer.MAX_VALUE;
		int max = 0;
		for (int latency : inputLatencies()) {
			if (latency >= 0) {
				min = Math.min(min, latency);
				max = Math.max(max, latency);
			}
		}
		return (min == Integer.MAX_VALUE ? 0 : max - min);
	}
}
