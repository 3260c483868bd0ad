/*
 * Forwards the input port's data to the output port on each cycle via Port.transfer, so one input
 * can fan out to several consumers.
 */
package org.welrano.decklight.bouncelets.audio.flow;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.Port;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;

/**
 * Passes the wave on unchanged: one entry point that feeds several consumers.
 */
public class WavePipe extends Bouncelet {

	public InAudio inAudio = new InAudio("in", "Input audio wave");
	public OutAudio outAudio = new OutAudio("out", "Output audio wave");

	public WavePipe() {
		super("audio.flow.wavePipe", "Pass the audio wave on");
	}

	@Override
	public void cycle() {
		Port.transfer(inAudio, outAudio);
	}
}
