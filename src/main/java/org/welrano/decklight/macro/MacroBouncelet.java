package org.welrano.decklight.macro;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * A bouncelet made of parts. Adding it to an engine adds its parts and their internal
 * connections; the macro itself never cycles, and its ports are ports of its parts.
 */
public abstract class MacroBouncelet extends BounceletBase {

	private final String id;
	private final String description;

	public MacroBouncelet(String id, String description) {
		this.id = id;
		this.description = description;
	}

	public abstract Bouncelet[] getParts();

	public abstract void createInternalConnections(Connector connector);

	protected abstract InputPort<?>[] getMacroInputPorts();

	protected abstract OutputPort<?>[] getMacroOutputPorts();

	@Override
	public InputPort<?>[] getInputPorts() {
		return getMacroInputPorts();
	}

	@Override
	public OutputPort<?>[] getOutputPorts() {
		return getMacroOutputPorts();
	}

	@Override
	public String toString() {
		return id + " (" + description + ")";
	}
}
