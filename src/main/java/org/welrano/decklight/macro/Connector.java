package org.welrano.decklight.macro;

import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Makes the connections inside a macro bouncelet.
 */
public interface Connector {

	<E> void connect(OutputPort<E> source, InputPort<E> target);
}
