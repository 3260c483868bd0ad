/*
 * Filters the input through a Comb spectral bouncelet whose ratio input is driven by amount × 0.5
 * + 0.5. Mode 0 incarnates the Comb sized by PowerOf2.p4096.forSampleRate(); other modes place it
 * between WaveToSharp and SharpToWave. The ratio connection is made after the branch, so it
 * reaches whichever Comb was built. The amount value bouncelet is created in
 * createProcessingGraph, and registerParameters registers its input port.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.SharpToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.WaveToSharp;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.Comb;
import org.welrano.decklight.bouncelets.signal.Add;
import org.welrano.decklight.bouncelets.signal.Mul;
import org.welrano.decklight.macro.IncarnatedBouncelet;
import org.welrano.decklight.ports.InputPort;

/**
 *
 * This distorter outputs a metallic sound.
 *
 */
public class Metallization extends PitchTechPlugin {

	/**
	 * Modes 0 to 2; mode 1 gets DOUBLE_LOW and any other nonzero mode gets TRIPLE_HIGH.
	 */
	private static final int NB_QUALITIES = 3;
	private static final int MAX_LATENCY = 8928;

	private int quality;

	/**
	 * Amount control in the range 0 to 1, default 0.5, rebuilt with the graph.
	 */
	private org.welrano.decklight.bouncelets.signal.values.Double amountParam;
	/**
	 * Assigned in both branches, which the ratio connection at the end of the graph build relies
	 * on.
	 */
	private Comb comb;

	public Metallization(long wrapper) {
		super(wrapper, "P#mt", MAX_LATENCY, true);
	}

	@Override
	public String getName() {
		return "Metallization";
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

		// amount and scale to 0.5..1.0

		amountParam = new org.welrano.decklight.bouncelets.signal.values.Double("Amount", "Amount", 0.5, 0, 1);
		Mul mul = new Mul();
		Add add = new Add();

		engine.addBouncelets(amountParam, mul, add);
		engine.connect(amountParam.outDouble, mul.inValue1);
		// Worked example: the default amount 0.5 becomes 0.25 here, then 0.75 after the Add;
		// amount 0 gives 0.5 and amount 1 gives 1.0.
		mul.inValue2.write(0.5);
		engine.connect(mul.outResult, add.inValue1);
		add.inValue2.write(0.5);

		// conversion

		if (quality == 0) {
			// prepare for fast spectral processor

			comb = new Comb();
			// The fast path has no HqxMode to set.
			IncarnatedBouncelet incarnation = new IncarnatedBouncelet(comb, PowerOf2.p4096.forSampleRate());
			engine.addBouncelets(incarnation);
			// connect input and output exterior
			engine.setInOut(incarnation.getInAudio(0), incarnation.getOutAudio(0));

		} else {
			WaveToSharp wave2sharp = new WaveToSharp();
			engine.addBouncelet(wave2sharp);
			comb = new Comb();
			engine.addBouncelet(comb);
			SharpToWave sharp2wave = new SharpToWave();
			engine.addBouncelet(sharp2wave);
			engine.connect(wave2sharp.getOutSpectrum(), comb.inAudio);
			engine.connect(comb.outAudio, sharp2wave.inSpectrum);
			// connect input and output exterior
			engine.setInOut(wave2sharp.getInAudio(), sharp2wave.outAudio);
			InputPort<HqxMode> inMode = wave2sharp.getInMode();

			// Negative or out-of-range nonzero modes also take the TRIPLE_HIGH branch.
			if (quality == 1) {
				inMode.write(HqxMode.DOUBLE_LOW);
			} else {
				inMode.write(HqxMode.TRIPLE_HIGH);
			}
		}

		// scaled amount drives the comb ratio
		engine.connect(add.outResult, comb.inRatio);

	}

	@Override
	protected void registerParameters() {

		// Only the amount and the quality selector are exposed.
		addParameter(amountParam.inDouble);
		addModeParameter("Quality", quality, NB_QUALITIES);
	}

}
