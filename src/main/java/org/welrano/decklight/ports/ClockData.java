package org.welrano.decklight.ports;

/**
 * One clock tick: the stream time it happened at [s] and the current rate [ticks per second].
 */
public class ClockData {

	public final double time;
	public final double speed;

	public ClockData(double time, double speed) {
		this.time = time;
		this.speed = speed;
	}
}
