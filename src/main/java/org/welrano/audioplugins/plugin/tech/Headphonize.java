/*
 * Gives stereo input depth by expanding it to four channels with StereoToQuad in surround mode,
 * either incarnated (quality 0) or between WaveToSharp and SharpToWave converters. The quad is
 * split: channels 2 and 3 pass straight to the merger, while channels 0 and 1 are each mixed with
 * a delayed copy of the opposite channel. One aperture value times a constant sets both delays,
 * and InDistance sets the dry and wet volumes together. The quad is then merged, folded to stereo
 * and doubled in level. createProcessingGraph must run before registerParameters or any InDistance
 * write, since both use fields it assigns.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.channels.MergeChannels;
import org.welrano.decklight.bouncelets.audio.convert.channels.QuadToStereo;
import org.welrano.decklight.bouncelets.audio.convert.channels.SplitChannels;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.SharpToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.WaveToSharp;
import org.welrano.decklight.bouncelets.audio.effect.base.AddWaves;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.channels.StereoToQuad;
import org.welrano.decklight.bouncelets.audio.effect.wave.time.Delay;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bouncelets.signal.Mul;
import org.welrano.decklight.macro.IncarnatedBouncelet;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.InputPort;

/**
 *
 * Gives frontal stereo tracks backside depth.
 *
 */
public class Headphonize extends PitchTechPlugin {

	/**
	 * Modes 0 to 2; any mode of 2 or above gets the TRIPLE_HIGH converter setting.
	 */
	private static final int NB_QUALITIES = 3;
	private static final int MAX_LATENCY = 8928;

	/**
	 * The four Volume fields are kept so InDistance can set their levels after the graph is built.
	 */
	private Volume dryLeft;
	private Volume dryRight;
	private Volume wetLeft;
	private Volume wetRight;
	/**
	 * Value bouncelet holding the aperture in degrees, 0 to 120 with a default of 90; its input
	 * port is registered as a parameter.
	 */
	private org.welrano.decklight.bouncelets.signal.values.Double aperture;

	private int quality;

	public Headphonize(long wrapper) {
		super(wrapper, "P#hp", MAX_LATENCY, true);
	}

	@Override
	protected String getName() {
		return "Headphonize";
	}

	@Override
	protected void init() {
		quality = 0;
	}

	@Override
	protected boolean setMode(int paramIndex, int mode) {
		if (mode != quality) {
			quality = mode;
			return true;
		}
		return false;
	}

	@Override
	protected void createProcessingGraph(SimpleEngine engine) {

		InAudio input;
		OutAudio output;

		// main adapter

		StereoToQuad stereo2quad;

		// Both branches yield the same pair of audio ports, so the rest of the graph does not
		// depend on the mode.
		if (quality == 0) {
			stereo2quad = new StereoToQuad();
			IncarnatedBouncelet incarnation = new IncarnatedBouncelet(stereo2quad, PowerOf2.p4096.forSampleRate());
			engine.addBouncelet(incarnation);
			input = incarnation.getInAudio(0);
			output = incarnation.getOutAudio(0);
		} else {
			WaveToSharp wave2sharp = new WaveToSharp();
			stereo2quad = new StereoToQuad();
			SharpToWave sharp2wave = new SharpToWave();
			engine.addBouncelets(wave2sharp, stereo2quad, sharp2wave);
			engine.connect(wave2sharp.getOutSpectrum(), stereo2quad.inAudio);
			engine.connect(stereo2quad.outAudio, sharp2wave.inSpectrum);
			input = wave2sharp.getInAudio();
			output = sharp2wave.outAudio;
			InputPort<HqxMode> inMode = wave2sharp.getInMode();
			if (quality == 1) {
				inMode.write(HqxMode.DOUBLE_LOW);
			} else if (quality >= 2) {
				inMode.write(HqxMode.TRIPLE_HIGH);
			}
		}

		// setup

		stereo2quad.inSurround.write(true);

		// distribute quad to left and right

		SplitChannels splitChannels = new SplitChannels();

		// aperture angle drives the delay of the wet signal

		aperture = new org.welrano.decklight.bouncelets.signal.values.Double("Aperture", "Aperture angle [deg]", 90, 0, 120);
		// Converts the aperture angle into a delay value that both Delay bouncelets share.
		Mul mul = new Mul();

		Delay delayLeft = new Delay();
		Delay delayRight = new Delay();

		dryLeft = new Volume();
		dryRight = new Volume();

		wetLeft = new Volume();
		wetRight = new Volume();

		AddWaves addLeft = new AddWaves();
		AddWaves addRight = new AddWaves();

		// downsample quad to stereo:

		MergeChannels mergeChannels = new MergeChannels();
		QuadToStereo quad2stereo = new QuadToStereo();

		// final correction
		Volume correction = new Volume();

		// All fourteen remaining bouncelets are registered in one call before any of them is
		// connected.
		engine.addBouncelets(splitChannels, aperture, mul, delayLeft, delayRight, dryLeft, dryRight, wetLeft, wetRight,
				addLeft, addRight, mergeChannels, quad2stereo, correction);
		// The adapter's quad output is split into four single channels.
		engine.connect(output, splitChannels.inAudio);
		// passthrough rear channels

		engine.connect(splitChannels.outAudio2, mergeChannels.inAudio2);
		// Rear channels skip the delay and volume stages entirely.
		engine.connect(splitChannels.outAudio3, mergeChannels.inAudio3);

		// create wetness

		engine.connect(splitChannels.outAudio0, delayRight.inAudio);
		// Channel 0 feeds delayRight and channel 1 feeds delayLeft, so each side's wet part is the
		// other front channel, delayed.
		engine.connect(splitChannels.outAudio1, delayLeft.inAudio);

		// calculate delay derived from aperture

		engine.connect(aperture.outDouble, mul.inValue1);
		// For the default 90 degrees this gives 90 × 7.777777777777777e-06 = 0.0007; at 120
		// degrees it is about 0.00093, and at 0 there is no delay.
		mul.inValue2.write(7.777777777777777e-06);

		// One product drives both delays, so the left and right sides stay symmetric.
		engine.connect(mul.outResult, delayLeft.inDelay);
		engine.connect(mul.outResult, delayRight.inDelay);

		// mix dry and wet signals

		engine.connect(splitChannels.outAudio0, dryLeft.inAudio);
		// The undelayed front channels form the dry parts of the same sides.
		engine.connect(splitChannels.outAudio1, dryRight.inAudio);

		engine.connect(delayLeft.outAudio, wetLeft.inAudio);
		engine.connect(delayRight.outAudio, wetRight.inAudio);

		engine.connect(dryLeft.outAudio, addLeft.inAudio1);
		engine.connect(wetLeft.outAudio, addLeft.inAudio2);

		engine.connect(dryRight.outAudio, addRight.inAudio1);
		engine.connect(wetRight.outAudio, addRight.inAudio2);

		// down-mix new quad

		engine.connect(addLeft.outAudio, mergeChannels.inAudio0);
		// The two new front mixes replace channels 0 and 1 of the quad, next to the passed-through
		// rear channels.
		engine.connect(addRight.outAudio, mergeChannels.inAudio1);

		// make stereo

		engine.connect(mergeChannels.outAudio, quad2stereo.inAudio);

		// correction

		engine.connect(quad2stereo.outAudio, correction.inAudio);
		// Applies a fixed gain of 2 after the quad-to-stereo fold.
		correction.inVolume.write(2.0);

		// delivery
		engine.setInOut(input, correction.outAudio);

	}

	@Override
	protected void registerParameters() {
		// Registers the aperture value's input port, so host changes drive the delay through the
		// Mul.
		super.addParameter(aperture.inDouble);

		// Each registration makes a new InDistance, whose writes go straight to the four Volume
		// fields.
		super.addParameter(new InDistance());

		// quality

		super.addModeParameter("Quality", quality, NB_QUALITIES);
	}

	/**
	 * Maps a distance of 0 to 1 onto the wet level with dry fixed at 1, scaled so that dry² + wet²
	 * stays 4. Example: distance 1 gives correction 2 / √2 ≈ 1.414, so both levels are about
	 * 1.414; distance 0 gives correction 2, so dry is 2 and wet is 0.
	 */
	private class InDistance extends InDouble {

		public InDistance() {
			super("Distance", "Distance", 1, 0, 1);
		}

		@Override
		public void write(Double data) {
			// The value is stored through the base port before the derived volumes are written.
			super.write(data);

			double dry = 1.0;
			double wet = data;

			// normalize

			double correction = 1.0 / Math.sqrt(dry * dry + wet * wet) * 2.0;

			// Both levels take the same factor, so their ratio still equals the distance.
			dry *= correction;
			wet *= correction;

			// Needs the Volume fields from createProcessingGraph; both sides always receive equal
			// levels.
			dryLeft.inVolume.write(dry);
			dryRight.inVolume.write(dry);
			wetLeft.inVolume.write(wet);
			wetRight.inVolume.write(wet);
		}

	}

}
