package org.welrano.decklight;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.welrano.common.math.Fraction;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.ports.InputPort;
import org.welrano.utils.Severity;

/**
 * A processing unit of the graph. The engine calls cycle() when every connected stream input holds
 * unread data and every stream output has been read by its consumers; a bouncelet with no connected
 * stream input cycles once per pass.
 */
public abstract class Bouncelet extends BounceletBase {

	private static final int NO_SOURCE = Integer.MAX_VALUE;

	private final String id;
	private final String description;
	/**
	 * True for bouncelets that stand on their own in a graph (sources, sinks, configuration,
	 * trackers) rather than transform a stream.
	 */
	private final boolean standalone;
	private long cycles;

	public Bouncelet(String id, String description) {
		this(id, description, false);
	}

	public Bouncelet(String id, String description, boolean standalone) {
		this.id = id;
		this.description = description;
		this.standalone = standalone;
	}

	public abstract void cycle();

	/**
	 * Clears the internal state; the values held in the ports stay.
	 */
	protected void reset() {
		cycles = 0;
	}

	/**
	 * Whether the engine may cycle this bouncelet, given that every connected stream input holds
	 * unread data and that every stream output is free.
	 */
	protected boolean isReady(boolean inputsUnread, boolean outputsFree) {
		return inputsUnread && outputsFree;
	}

	public boolean isSource() {
		return false;
	}

	public boolean isSink() {
		return false;
	}

	public BounceletPriority getPriority() {
		return BounceletPriority.NORMAL;
	}

	/**
	 * Frames of audio per cycle.
	 */
	public Fraction cycleSpeed() {
		return AudioConfig.blockSizeFraction();
	}

	/**
	 * Seconds of audio per cycle.
	 */
	public Fraction getInpRate() {
		return new Fraction((int) cycleSpeed().doubleValue(), AudioConfig.getSampleRate());
	}

	/**
	 * Seconds of audio processed so far.
	 */
	public double getTime() {
		return cycles * getInpRate().doubleValue();
	}

	/**
	 * Own latency in samples.
	 */
	public int getLatency() {
		return 0;
	}

	/**
	 * Latency of the data arriving here, counted from the audio source along the least delayed
	 * path; paths that do not start at a source are left out.
	 */
	public int getFullMinLatency() {
		int result = minLatency(new HashSet<Bouncelet>());
		return (result == NO_SOURCE ? 0 : result);
	}

	/**
	 * Latency of the data arriving at one input port, counted from the audio source along the
	 * least delayed path; -1 when the port is not connected or not fed by a source.
	 */
	protected int getInputLatency(InputPort<?> port) {
		Set<Bouncelet> visiting = new HashSet<Bouncelet>();
		visiting.add(this);
		int result = inputLatency(port, visiting);
		return (result == NO_SOURCE ? -1 : result);
	}

	private int minLatency(Set<Bouncelet> visiting) {
		if (isSource()) {
			return 0;
		}
		if (!visiting.add(this)) {
			return NO_SOURCE;
		}
		int result = NO_SOURCE;
		for (InputPort<?> port : getInputPorts()) {
			if (((Port<?>) port).isStream()) {
				result = Math.min(result, inputLatency(port, visiting));
			}
		}
		visiting.remove(this);
		return result;
	}

	private static int inputLatency(InputPort<?> port, Set<Bouncelet> visiting) {
		if (port.source == null || port.source.owner == null) {
			return NO_SOURCE;
		}
		Bouncelet upstream = port.source.owner;
		int latency = upstream.minLatency(visiting);
		return (latency == NO_SOURCE ? NO_SOURCE : latency + upstream.getLatency());
	}

	protected void log(GraphErrorType type, Severity severity, String pattern, Object... args) {
		System.err.println(severity + " " + type + " in " + id + ": "
				+ MessageFormat.format(pattern, args));
	}

	void cycled() {
		cycles++;
	}

	@Override
	public String toString() {
		return id + " (" + description + ")";
	}
}
