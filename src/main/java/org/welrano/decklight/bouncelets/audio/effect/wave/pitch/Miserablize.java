package org.welrano.decklight.bouncelets.audio.effect.wave.pitch;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.effect.wave.time.Delay;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Makes the sound miserable: it sinks by a semitone, and comes back about every tenth of a second
 * another semitone lower and 6 dB softer, so that it has faded within a second. The output is the
 * sinking sound alone.
 */
public class Miserablize extends MacroBouncelet {

	/**
	 * A semitone down.
	 */
	private static final double RATIO = Math.pow(2, -1.0 / 12);
	private static final double ECHO_DELAY = 0.08;

	private final Mixer mixer = new Mixer();
	private final PitchShiftRollers rollers = new PitchShiftRollers();
	private final Delay delay = new Delay();

	public Miserablize() {
		super("audio.effect.wave.pitch.miserablize", "Make the sound sink and fade");
		// The normalized mixer halves the input and the echo: the echo falls by 6 dB a turn.
		mixer.inNormalized.write(true);
		rollers.inRatio.write(RATIO);
		delay.inDelay.write(ECHO_DELAY);
	}

	public InAudio inAudio() { return mixer.inAudio0; }
	public OutAudio outAudio() { return rollers.outAudio; }

	/**
	 * Primes the echo loop with one silent block of the shape the input will have, so that the
	 * mixer can cycle on the first input block.
	 */
	public void setAudioBlockType(PowerOf2 blockSize, int nbChans) {
		WaveData silence = new WaveData(nbChans, blockSize.intValue());
		silence.windowing = WindowInfo.noWindow(blockSize.intValue());
		mixer.inAudio1.write(silence);
	}

	@Override
	public Bouncelet[] getParts() {
		return new Bouncelet[] { mixer, rollers, delay };
	}

	@Override
	public void createInternalConnections(Connector connector) {
		connector.connect(mixer.outAudio, rollers.inAudio);
		connector.connect(rollers.outAudio, delay.inAudio);
		connector.connect(delay.outAudio, mixer.inAudio1);
	}

	@Override
	protected InputPort<?>[] getMacroInputPorts() {
		return new InputPort<?>[] { mixer.inAudio0 };
	}

	@Override
	protected OutputPort<?>[] getMacroOutputPorts() {
		return new OutputPort<?>[] { rollers.outAudio };
	}
}
