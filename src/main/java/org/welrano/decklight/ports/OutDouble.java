/*
 * Output port that delivers Double values to its connected inputs.
 */
package org.welrano.decklight.ports;

/**
 * Real valued control signal.
 */
public class OutDouble extends OutputPort<Double> {

	public OutDouble(String name, String description) {
		super(Double.class, name, description);
	}
}
