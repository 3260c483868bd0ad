package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.ports.OutputPort;

/**
 * Audio wave output. The data object is reused from cycle to cycle while its shape stays.
 */
public class OutAudio extends OutputPort<WaveData> {

	private WaveData data;

	public OutAudio(String name, String description) {
		super(WaveData.class, name, description);
	}

	/**
	 * @return true when new data had to be allocated
	 */
	public boolean prepare(int nbChannels, int nbFrames, WindowInfo windowing) {
		if (data != null && data.nbChannels == nbChannels && data.nbFrames == nbFrames) {
			return false;
		}
		data = new WaveData(nbChannels, nbFrames);
		data.windowing = windowing;
		return true;
	}

	/**
	 * @return the data this cycle fills; it is delivered when the cycle returns
	 */
	public WaveData get() {
		pending = data;
		return data;
	}
}
