/*
 * Boolean input port whose configuration flag and default go straight to InputPort, with no range.
 */
package org.welrano.decklight.ports;

/**
 * On/off setting.
 */
public class InBoolean extends InputPort<Boolean> {

	public InBoolean(boolean configuration, String name, String description, boolean defaultValue) {
		super(configuration, Boolean.class, name, description, defaultValue);
	}
}
