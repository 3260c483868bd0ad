/*
 * Graph entry point that, each cycle, prepares an output wave of nbChans channels by frameSize
 * samples with no windowing, then fills it from the external AudioSource, or with zeros in
 * pass-through. setup() must run before reset(), which refuses zero channels and clears the
 * terminated flag. A fill count of zero or less marks the stream terminated, and SimpleEngine
 * polls that flag to stop cycling.
 */
package org.welrano.audioplugins.engine;

import java.util.Arrays;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.BounceletPriority;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

public class AudioSourceBouncelet extends Bouncelet {
	
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");
	
	private int nbChans;
	private int frameSize;
	private AudioSource source;
	private WindowInfo windowing;
	
	/**
	 * Starts true, so the source reads as terminated until reset() clears it.
	 */
	private boolean terminated = true;
	private boolean passThrough = false;

	

	public AudioSourceBouncelet() {
		super("audio.line.datasource", "Generic audio source", true);
	}
	

	public void setup(AudioSource source, int nbChans, int frameSize) {
		this.source = source;
		this.nbChans = nbChans; 
		this.frameSize = frameSize;
		this.windowing = WindowInfo.noWindow(frameSize);
	}
	
	@Override
	protected void reset() {
		// nbChans is 0 until setup() runs, so this rejects a reset before setup and also a setup
		// with zero channels.
		if (nbChans == 0) {
			throw new IllegalStateException("Number of channels / frameSize have not been set");
		}
		super.reset();		
		terminated = false;
	}
	

	void setPassThrough(boolean value) {
		passThrough = value;
	}
	

	@Override
	public void cycle() {
		outAudio.prepare(nbChans, frameSize, windowing);
		WaveData audio = outAudio.get();
		// amount is only compared with zero; a short fill does not shrink the frameSize-long wave.
		int amount = frameSize;
		if (passThrough == true) {
			for (int chan = 0; chan < audio.data.length; chan++) { 
				Arrays.fill(audio.data[chan], 0);
			}
		} else {
			amount = source.fillInput(audio.data);
			if (amount <= 0) {
				terminated = true;
			}
		}
	}
	
	@Override
	public BounceletPriority getPriority() {
		return BounceletPriority.SOURCE;
	}	
	
	@Override
	public boolean isSource() {
		return true;
	}


	public boolean isTerminated() {
		return terminated;
	}
}
