package org.welrano.decklight;

/**
 * Thrown by Decklight.cycleManual when a bouncelet fails during its cycle.
 */
public class CycleException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CycleException(String message, Throwable cause) {
		super(message, cause);
	}
}
