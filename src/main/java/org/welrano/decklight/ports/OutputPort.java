package org.welrano.decklight.ports;

import org.welrano.decklight.Port;

/**
 * Delivers each value written to it to every connected input port.
 */
public class OutputPort<E> extends Port<E> {

	private boolean modified;

	/**
	 * Data prepared by the owner during its cycle, delivered when the cycle returns.
	 */
	protected E pending;

	public OutputPort(Class<E> dataType, String name, String description) {
		super(dataType, name, description);
	}

	public void write(E data) {
		pending = null;
		modified = true;
		for (InputPort<E> target : targets) {
			target.write(data);
		}
	}

	public void setModified(boolean value) {
		modified = value;
	}

	/**
	 * @return true when no connected input still holds data it has not read
	 */
	public boolean isFree() {
		for (InputPort<E> target : targets) {
			if (target.isModified() && target.peek() != null) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void flush() {
		if (pending != null) {
			write(pending);
		}
	}
}
