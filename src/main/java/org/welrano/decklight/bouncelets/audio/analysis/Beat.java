/*
 * Turns an incoming level curve into beat clock events. Each cycle, setup re-reads only the inputs
 * flagged as modified: the smoothing duration becomes a moving-average window size, dB thresholds
 * become linear factors, and the maximum BPM becomes a minimum gap between beats. Then process
 * pushes the level into that window. It emits a clock event when the level is rising, reaches the
 * average times the tracking factor, and at least the minimum gap has passed. The window, lastTime
 * and lastLevel carry state from one cycle to the next, and setup creates the window on the first
 * modified smoothing value.
 */
package org.welrano.decklight.bouncelets.audio.analysis;

import org.welrano.common.dsp.AverageBuffer;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.ClockData;
import org.welrano.decklight.ports.InDouble;
import org.welrano.decklight.ports.OutClock;

public class Beat extends Bouncelet {

	// in ports

	public InDouble inLevel = new InDouble("level", //
			"Input signal level curve");
	public InDouble inSmoothing = new InDouble("smoothing", //
			"Reference level smoothing duration [s]", 2.5, 0.0, 20.0);
	public InDouble inThresholdMin = new InDouble("threshold.min", //
			"Minimum tracking threshold level [dB]", -100.00, -100.00, 0.0);
	public InDouble inThresholdTrack = new InDouble("threshold.track", //
			"Beat tracking threshold level [dB]", 6.0, 0.0, 12.0);
	public InDouble inMaxSpeed = new InDouble("maxspeed", //
			"Maximum tracking speed [BPM]", 150.0, 60.0, 600.0);

	// out ports

	public OutClock outClock = new OutClock("clock", "Tracked beats clock");

	// private members

	private AverageBuffer window;

	private double thresholdMin;
	private double thresholdTrack;

	private double minDuration;

	// private members - transient

	private transient double lastTime;
	private transient double lastLevel;

	// CTOR

	public Beat() {
		super("audio.analysis.beat", //
				"Beat tracker", true);

		super.setSkillType(SkillType.ADVANCED);

	}

	// Bouncelet implementation

	@Override
	public void cycle() {
		setup();
		process();
	}

	// private utilities

	private void setup() {
		// The window holds duration divided by the value from getInpRate entries, truncated and
		// forced to at least 1. A later change resizes the existing window, so the averaging
		// history is not rebuilt from scratch.
		if (inSmoothing.isModified()) {
			double duration = inSmoothing.read().doubleValue();
			double cycleRate = super.getInpRate().doubleValue();
			int size = (int) (duration / cycleRate);
			if (size <= 0) {
				size = 1;
			}
			if (window == null) {
				window = new AverageBuffer(size);
			} else {
				window.setSize(size);
			}
			System.out.println(size);
		}

		if (inThresholdMin.isModified()) {
			thresholdMin = AudioMath.dbToLevel(inThresholdMin.read().doubleValue());
		}

		if (inThresholdTrack.isModified()) {
			thresholdTrack = AudioMath.dbToLevel(inThresholdTrack.read().doubleValue());
		}

		if (inMaxSpeed.isModified()) {
			double maxSpeed = inMaxSpeed.read().doubleValue();
			// The lower clamp keeps the division finite. For example, the default 150 BPM gives
			// minDuration = 60 / 150 = 0.4 s, and the clamp value 0.01 BPM gives 6000 s.
			if (maxSpeed < 0.01) {
				maxSpeed = 0.01;
			}
			minDuration = 60.0 / maxSpeed;
		}
	}

	private void process() {
		double level = inLevel.read().doubleValue();

		window.push(level);
		double refLevel = window.getAverage();

		outClock.setModified(false);

		// early exit if level too low
		if (level < thresholdMin) {
			lastLevel = level;
			return;
		}

		// check if we have to clock
		double curTime = super.getTime();
		if (curTime >= lastTime + minDuration) {
			// candidate. derivative is positive and level high enough?
			if (level > lastLevel && level >= refLevel * thresholdTrack) {

				System.out.println("*** Beating");

				// beat!
				double speed = 1.0 / (curTime - lastTime);
				outClock.write(new ClockData(curTime, speed));
				// update last beat time
				lastTime = curTime;
			}
		}

		// store last level
		lastLevel = level;
	}

}
