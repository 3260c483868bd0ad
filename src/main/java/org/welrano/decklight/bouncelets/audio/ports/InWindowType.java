/*
 * Input port for a WindowType; unlike the audio inputs it passes true and takes a default.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.ports.InputPort;

/**
 * Choice of a window shape.
 */
public class InWindowType extends InputPort<WindowType> {

	public InWindowType(String name, String description, WindowType defaultValue) {
		super(true, WindowType.class, name, description, defaultValue);
	}
}
