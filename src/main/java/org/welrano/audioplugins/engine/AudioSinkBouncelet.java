/*
 * Graph terminal that reads one input wave per cycle and hands its channel-by-sample array to the
 * AudioSink given to setup(). In pass-through, used by SimpleEngine's silent latency cycle, the
 * wave is still read but nothing reaches the sink.
 */
package org.welrano.audioplugins.engine;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.BounceletPriority;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;

public class AudioSinkBouncelet extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	
	private AudioSink sink;
	private boolean passThrough = false;
	

	public AudioSinkBouncelet() {
		super("audio.line.audiosink", "Generic audio sink", true);
	}
	
	
	public void setup(AudioSink sink) {
		this.sink = sink;
	}
	
	void setPassThrough(boolean value) {
		passThrough = value;
	}
	

	@Override
	public void cycle() {
		WaveData audio = inAudio.read();
		// The read above runs in both modes; only the handoff is skipped, and sink stays null
		// until setup() is called.
		if (passThrough == false) {
			sink.processOutput(audio.data);
		}
	}

	@Override
	public boolean isSink() {
		return true;
	}	
	
	@Override
	public BounceletPriority getPriority() {
		return BounceletPriority.SINK;
	}
}
