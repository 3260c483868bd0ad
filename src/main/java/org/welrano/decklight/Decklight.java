package org.welrano.decklight;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welrano.decklight.macro.Connector;
import org.welrano.decklight.macro.MacroBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * The dataflow engine. One cycleManual() is one pass: first every bouncelet without a connected
 * stream input cycles once, then the others cycle, data-driven, until none is ready. A bouncelet is
 * ready when each connected stream input holds unread data and none of its stream outputs holds
 * data a consumer has not read yet. A sink cycles at most once per pass.
 */
public class Decklight implements Connector {

	/**
	 * True when the passes are driven by the caller through cycleManual().
	 */
	private final boolean manual;
	private final List<Bouncelet> bouncelets = new ArrayList<Bouncelet>();
	private List<Bouncelet> order = new ArrayList<Bouncelet>();
	/**
	 * The data each input closing a feedback loop held at the first reset.
	 */
	private Map<InputPort<?>, Object> primed;

	public Decklight(boolean manual) {
		this.manual = manual;
	}

	public void addBouncelet(BounceletBase bouncelet) {
		if (bouncelet instanceof MacroBouncelet) {
			MacroBouncelet macro = (MacroBouncelet) bouncelet;
			for (Bouncelet part : macro.getParts()) {
				addBouncelet(part);
			}
			macro.createInternalConnections(this);
		} else {
			Bouncelet single = (Bouncelet) bouncelet;
			bouncelets.add(single);
			for (InputPort<?> port : single.getInputPorts()) {
				port.owner = single;
			}
			for (OutputPort<?> port : single.getOutputPorts()) {
				port.owner = single;
			}
		}
	}

	public <E> void addConnection(OutputPort<E> source, InputPort<E> target) {
		source.targets.add(target);
		target.source = source;
	}

	@Override
	public <E> void connect(OutputPort<E> source, InputPort<E> target) {
		addConnection(source, target);
	}

	/**
	 * Orders the bouncelets so that each comes after the ones feeding it (feedback connections
	 * aside), sources first.
	 */
	public void commit() {
		List<Bouncelet> sorted = new ArrayList<Bouncelet>(bouncelets);
		sorted.sort(Comparator.comparing(Bouncelet::getPriority));
		order = new ArrayList<Bouncelet>();
		Set<Bouncelet> visited = new HashSet<Bouncelet>();
		for (Bouncelet bouncelet : sorted) {
			visit(bouncelet, visited);
		}
	}

	private void visit(Bouncelet bouncelet, Set<Bouncelet> visited) {
		if (!visited.add(bouncelet)) {
			return;
		}
		for (InputPort<?> port : bouncelet.getInputPorts()) {
			if (port.source != null && port.source.owner != null) {
				visit(port.source.owner, visited);
			}
		}
		order.add(bouncelet);
	}

	/**
	 * Resets every bouncelet. Data still waiting at an input is dropped, and an input that closes a
	 * feedback loop gets back the data it was primed with, as the first reset found it.
	 */
	public void reset() {
		boolean first = (primed == null);
		if (first) {
			primed = new IdentityHashMap<InputPort<?>, Object>();
		}
		for (Bouncelet bouncelet : order) {
			bouncelet.reset();
			for (InputPort<?> port : bouncelet.getInputPorts()) {
				if (((Port<?>) port).isStream() && port.source != null) {
					if (first && port.isModified()
							&& reaches(bouncelet, port.source.owner, new HashSet<Bouncelet>())) {
						primed.put(port, port.peek());
					}
					port.read();
					if (primed.containsKey(port)) {
						restore(port, primed.get(port));
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <E> void restore(InputPort<E> port, Object data) {
		port.write((E) data);
	}

	private static boolean reaches(Bouncelet from, Bouncelet to, Set<Bouncelet> visited) {
		if (from == to) {
			return true;
		}
		if (visited.add(from)) {
			for (OutputPort<?> port : from.getOutputPorts()) {
				for (InputPort<?> target : port.targets) {
					if (target.owner != null && reaches(target.owner, to, visited)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void cycleManual() {
		Map<Bouncelet, Boolean> cycled = new IdentityHashMap<Bouncelet, Boolean>();
		boolean progress = true;
		while (progress) {
			progress = false;
			for (Bouncelet bouncelet : order) {
				boolean streamed = hasStreamInput(bouncelet);
				if ((bouncelet.isSink() || !streamed) && cycled.containsKey(bouncelet)) {
					continue;
				}
				if (bouncelet.isReady(!streamed || inputsUnread(bouncelet), outputsFree(bouncelet))) {
					cycle(bouncelet);
					cycled.put(bouncelet, Boolean.TRUE);
					progress = true;
				}
			}
		}
	}

	private void cycle(Bouncelet bouncelet) {
		try {
			bouncelet.cycle();
		} catch (RuntimeException e) {
			throw new CycleException("Cycle failed in " + bouncelet, e);
		}
		bouncelet.cycled();
		for (OutputPort<?> port : bouncelet.getOutputPorts()) {
			((Port<?>) port).flush();
		}
	}

	private static boolean hasStreamInput(Bouncelet bouncelet) {
		for (InputPort<?> port : bouncelet.getInputPorts()) {
			if (((Port<?>) port).isStream() && port.source != null) {
				return true;
			}
		}
		return false;
	}

	private static boolean inputsUnread(Bouncelet bouncelet) {
		boolean result = false;
		for (InputPort<?> port : bouncelet.getInputPorts()) {
			if (((Port<?>) port).isStream() && port.source != null) {
				if (!port.isModified() || port.peek() == null) {
					return false;
				}
				result = true;
			}
		}
		return result;
	}

	private static boolean outputsFree(Bouncelet bouncelet) {
		for (OutputPort<?> port : bouncelet.getOutputPorts()) {
			if (((Port<?>) port).isStream() && !port.isFree()) {
				return false;
			}
		}
		return true;
	}

	public void dispose() {
		bouncelets.clear();
		order.clear();
	}
}
