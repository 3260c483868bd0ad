/*
 * Output port that delivers ClockData ticks to its connected inputs.
 */
package org.welrano.decklight.ports;

/**
 * Emits clock ticks.
 */
public class OutClock extends OutputPort<ClockData> {

	public OutClock(String name, String description) {
		super(ClockData.class, name, description);
	}
}
