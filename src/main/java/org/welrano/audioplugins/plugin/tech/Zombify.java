/*
 * Wraps a single spectral Zombify bouncelet in Hann-windowed block processing and exposes its
 * degree as a parameter. The mode, stored by setMode and read when the graph is built, picks block
 * size, overlap and boost together from three parallel arrays.
 */
package org.welrano.audioplugins.plugin.tech;

import org.welrano.audioplugins.PitchTechPlugin;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.macro.IncarnatedBouncelet;

public class Zombify extends PitchTechPlugin {
	private static final int NB_MODES = 3;
	private static final int LATENCY = 1024;
	private org.welrano.decklight.bouncelets.signal.values.Double degree;
	private org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.Zombify zombify;
	private int mode;

	public Zombify(long wrapper) {
		super(wrapper, "P#zb", LATENCY, true);
	}

	@Override
	public String getName() {
		return "Zombify";
	}

	@Override
	protected void init() {
		mode = 0;
	}

	@Override
	protected boolean setMode(int paramIndex, int mode) {
		if (this.mode != mode) {
			this.mode = mode;
			return true;
		}
		return false;
	}

	@Override
	protected void createProcessingGraph(SimpleEngine engine) {
		degree = new org.welrano.decklight.bouncelets.signal.values.Double("Degree of putrefaction",
				"Degree of putrefaction", 1.7, 1, 2);
		zombify = new org.welrano.decklight.bouncelets.audio.effect.spectrum.tone.Zombify();
		// Indexed by mode, from 0 to NB_MODES - 1. Mode 0 uses block 1024, overlap 4, boost on;
		// mode 1 uses 512, 4, on; mode 2 uses 512, 2, off.
		PowerOf2[] blockSizes = { PowerOf2.p1024.forSampleRate(), PowerOf2.p512.forSampleRate(), PowerOf2.p512.forSampleRate() };
		PowerOf2[] overlaps = { PowerOf2.p4, PowerOf2.p4, PowerOf2.p2 };
		boolean[] boosts = { true, true, false };
		var incarnation = new IncarnatedBouncelet(zombify, blockSizes[mode], WindowType.Hann, WindowType.Hann,
				overlaps[mode]);
		engine.buildFromSingleBouncelet(incarnation);
		// degree is added after the single-bouncelet graph is built and is wired straight to the
		// wrapped bouncelet's input.
		engine.addBouncelet(degree);
		engine.connect(degree.outDouble, zombify.inDegree);
		zombify.inBoost.write(boosts[mode]);
	}

	@Override
	protected void registerParameters() {
		// degree is assigned in createProcessingGraph, so that method must run first.
		addParameter(degree.inDouble);
		addModeParameter("Reincarnation count", mode, NB_MODES);
	}
}
