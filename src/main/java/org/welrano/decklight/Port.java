package org.welrano.decklight;

import java.util.ArrayList;
import java.util.List;

import org.welrano.decklight.bouncelets.audio.base.FrequenciesData;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * A named, typed end of a connection. The engine records the owning bouncelet, and for input
 * ports the connected output, for output ports the connected inputs.
 */
public abstract class Port<E> {

	protected final String name;
	protected final String description;
	protected final Class<E> dataType;

	protected Bouncelet owner;
	protected OutputPort<E> source;
	protected final List<InputPort<E>> targets = new ArrayList<InputPort<E>>();

	protected Port(Class<E> dataType, String name, String description) {
		this.dataType = dataType;
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Class<E> getDataType() {
		return dataType;
	}

	/**
	 * Delivers what the input holds through the output, as a bouncelet passing its data on would.
	 */
	public static <E> void transfer(InputPort<E> in, OutputPort<E> out) {
		out.write(in.read());
	}

	/**
	 * Delivers the data an output prepared during the cycle; nothing for other ports.
	 */
	protected void flush() {
	}

	/**
	 * Audio streams (waves, spectra, frequencies) drive the cycles; other ports carry settings.
	 */
	boolean isStream() {
		return dataType == WaveData.class || dataType == SpectrumData.class
				|| dataType == FrequenciesData.class;
	}
}
