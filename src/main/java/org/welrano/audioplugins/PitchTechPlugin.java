/*
 * Adapts a block-based audio engine to a VST host, which calls with frame counts of any size. Host
 * audio passes through a per-channel buffer of fixed block size: each call hands out processed
 * samples from that buffer and stores new input in their place, and a full buffer drives engine
 * cycles, in which the engine pulls input through fillInput and returns results through
 * processOutput. Parameters live in an ordered list of input ports whose position is the host
 * parameter index, and type-specific port managers convert host floats to and from port values. A
 * sample rate change or a mode switch that asks for a rebuild disposes the engine, rebuilds it and
 * its parameters, and restores the saved parameter values.
 */
package org.welrano.audioplugins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import jvst.wrapper.VSTPluginAdapter;
import jvst.wrapper.valueobjects.VSTParameterProperties;

import org.welrano.audioplugins.engine.AudioSink;
import org.welrano.audioplugins.engine.AudioSource;
import org.welrano.audioplugins.engine.SimpleEngine;
import org.welrano.audioplugins.ports.BooleanPortManager;
import org.welrano.audioplugins.ports.DoublePortManager;
import org.welrano.audioplugins.ports.EnumPortManager;
import org.welrano.audioplugins.ports.IntegerPortManager;
import org.welrano.audioplugins.ports.PortManager;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.ports.InBoolean;
import org.welrano.decklight.ports.InInt;
import org.welrano.decklight.ports.InputPort;
import org.welrano.utils.DebugLogger;

public abstract class PitchTechPlugin extends VSTPluginAdapter implements
		AudioSource, AudioSink {

	private int currentProgram = 0;

	/**
	 * Latency in samples, scaled to the current rate by sampleLatency(); a negative value makes
	 * sendLatency ask the engine for its latency instead.
	 */
	private int sampleLatency;

	private final boolean requiresLatencyCorrection;

	private SimpleEngine engine;

	/**
	 * Indexed [channel][frame]: it holds host input waiting for the next engine cycle and, at the
	 * same positions, the processed output of the previous cycle, which gives one block of delay.
	 */
	private float audioBuffer[][];

	/**
	 * Write position within the current block, from 0 to bufferSize; it returns to 0 after each
	 * engine cycle.
	 */
	private int bufferIndex;

	private int bufferSize;

	/**
	 * Set by fillInput and processOutput during an engine cycle and cleared before each cycle in
	 * process.
	 */
	private transient boolean sourceDataFilled = false;

	private transient boolean outputDataProcessed = false;

	private transient boolean isRunning = false;

	/**
	 * Rounded host rate, copied back into the static AudioConfig before each processing call.
	 */
	private transient int sampleRate = 44100;

	/**
	 * The position in this list is the parameter index the host uses, so the order of registration
	 * matters.
	 */
	private List<InputPort<?>> parameterPorts = new ArrayList<InputPort<?>>();

	private static Map<Class<?>, PortManager> portManagers;

	static {
		portManagers = new HashMap<Class<?>, PortManager>();
		portManagers.put(Integer.class, new IntegerPortManager());
		portManagers.put(Double.class, new DoublePortManager());
		portManagers.put(Boolean.class, new BooleanPortManager());
		// Keys are matched exactly, so every enum type shares this single entry through
		// getManager.
		portManagers.put(Enum.class, new EnumPortManager());
	}

	public PitchTechPlugin(final long wrapper, final String id,
			final int sampleLatency, final boolean requiresLatencyCorrection) {
		super(wrapper);

		System.setProperty("NoAudioIO", "true");

		this.sampleLatency = sampleLatency;
		this.requiresLatencyCorrection = requiresLatencyCorrection;
		// The engine is built before init() and before the channel count is queried, so subclasses
		// can use it from init.
		engine = new SimpleEngine(getPreferredBlockSize(),
				requiresLatencyCorrection ? sampleLatency() : -1);

		init();
		setNumInputs(getNbChans());
		setNumOutputs(getNbChans());
		canProcessReplacing(true);
		canMono(true);

		setUniqueID(id);

		bufferSize = getPreferredBlockSize().intValue();
		audioBuffer = new float[getNbChans()][bufferSize];
		bufferIndex = 0;

		// The graph must exist before setup, and registerParameters runs after setup so its ports
		// can refer to the finished graph.
		createProcessingGraph(engine);
		engine.setup(this, this, getNbChans(), bufferSize, sampleLatency < 0);
		registerParameters();
		sendLatency();
	}

	/**
	 * Scales the fixed latency to the current rate by halving or doubling until the rate lies
	 * between 44100/1.414 and 44100*1.414. For example, latency 1000 at 96000 Hz: 96000/1.414 ≥
	 * 44100, so the rate becomes 48000 and the result 2000; 48000/1.414 < 44100, so it stops at
	 * 2000. Zero and negative values are returned unchanged.
	 */
	protected final int sampleLatency() {
		double sampleRate = AudioConfig.getSampleRate();
		int result = sampleLatency;
		if (result <= 0) {
			return result;
		}
		while (sampleRate * 1.414 < 44100) {
			sampleRate *= 2;
			result /= 2;
		}
		while (sampleRate / 1.414 >= 44100) {
			sampleRate /= 2;
			result *= 2;
		}
		return result;
	}

	/**
	 * Packs four characters into an int with the first in the highest byte, each taken modulo 256;
	 * "ABCD" gives 0x41424344. Any other length throws.
	 */
	private void setUniqueID(final String id) {
		if (id.length() != 4) {
			throw new IllegalArgumentException(
					"Invalid ID - must be 4 characters");
		}
		int result = 0;
		for (int i = 0; i < 4; i++) {
			result = result << 8;
			final char c = id.charAt(i);
			result += c % 256;
		}
		super.setUniqueID(result);
	}

	protected void init() {

	}

	protected abstract String getName();

	protected abstract void createProcessingGraph(SimpleEngine engine);

	protected abstract void registerParameters();

	/**
	 * Ports whose data type has no manager are rejected here, so every registered port can be
	 * converted by the host accessors.
	 */
	protected final void addParameter(final InputPort<?> port) {
		final Class<?> type = port.getDataType();
		final PortManager manager = getManager(type);
		if (manager == null) {
			throw new IllegalArgumentException("Unsupported parameter type: "
					+ type);
		}
		parameterPorts.add(port);
	}

	/**
	 * Integer parameter that selects a mode; each write is passed to setMode and may rebuild the
	 * whole engine. It locks the plugin, the same lock held by processing and the parameter
	 * accessors, so no audio block runs on a half-built engine.
	 */
	private class InMode extends InInt {

		private final int paramIndex;

		private InMode(final String name, final String description,
				final int defaultValue, final int minValue,
				final int maxValue, final int paramIndex) {
			super(name, description, defaultValue, minValue, maxValue);
			this.paramIndex = paramIndex;
		}

		@Override
		public void write(final Integer data) {
			synchronized (PitchTechPlugin.this) {
				super.write(data);
				// setMode gets a zero-based mode: with a minimum of 1, writing 3 passes 2.
				final boolean requiresRebuild = setMode(paramIndex, data
						- getMinValue());
				if (requiresRebuild) {
					final float[] paramValues = storeEngine();
					restoreEngine(paramValues);
				}
			}
		}
	}

	/**
	 * Uses a minimum of 1, so count 3 gives values 1 to 3 and current 0 gives a default of 1.
	 */
	protected final void addModeParameter(final String name,
			final int current, final int count) {
		addModeParameter(name, current, 1, count);
	}

	protected final void addModeParameter(final String name,
			final int current, final int min, final int count) {
		// The mode port's index is its position at registration, which is the index setMode later
		// receives.
		final int paramIndex = parameterPorts.size();
		final InMode inMode = new InMode(name, name, current + min, min, min
				+ count - 1, paramIndex);
		parameterPorts.add(inMode);
	}

	/**
	 * Invoked when the mode of a multiple mode parameter is changed.
	 * 
	 * @param paramIndex
	 *            the parameter index
	 * @param mode
	 *            the new mode
	 * @return <code>true</code> if the engine should be rebuild
	 */
	protected boolean setMode(final int paramIndex, final int mode) {
		return false;
	}

	/**
	 * Reads every parameter as a host float before the engine is disposed and the port list
	 * emptied, so the values outlive the rebuild.
	 */
	private float[] storeEngine() {
		final float[] result = new float[parameterPorts.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = getParameter(i);
		}
		engine.dispose();
		parameterPorts.clear();
		return result;
	}

	/**
	 * Rebuilds in the same order as the constructor. It relies on registerParameters adding the
	 * same ports in the same order, because saved values are matched by index; fewer ports than
	 * saved values would make get(i) throw. Mode ports are skipped: their value comes from what
	 * registerParameters passes to addModeParameter.
	 */
	private void restoreEngine(final float[] paramValues) {
		engine = new SimpleEngine(getPreferredBlockSize(),
				requiresLatencyCorrection ? sampleLatency() : -1);
		bufferSize = getPreferredBlockSize().intValue();
		audioBuffer = new float[getNbChans()][bufferSize];
		createProcessingGraph(engine);
		engine.setup(this, this, getNbChans(), bufferSize, sampleLatency < 0);
		registerParameters();
		for (int i = 0; i < paramValues.length; i++) {
			final InputPort<?> port = parameterPorts.get(i);
			if (!(port instanceof InMode)) {
				setParameter(i, paramValues[i]);
			}
		}
		sendLatency();
		// resume() is called only when ioChanged() returns false; resume clears the buffer only if
		// the plugin was suspended.
		if (!ioChanged()) {
			resume();
		}
	}

	public int getNbChans() {
		return 2;
	}

	public PowerOf2 getPreferredBlockSize() {
		return PowerOf2.p512.forSampleRate();
	}

	/**
	 * The reported delay adds one block because process hands out each block one buffer later than
	 * it received it. For example, latency 2000 with a 512-frame buffer reports 2512.
	 */
	private final void sendLatency() {
		int latency = sampleLatency();
		if (latency < 0) {
			latency = engine.getSampleLatency();
		}
		setInitialDelay(latency + bufferSize);
	}

	/**
	 * Does nothing when the value is unchanged; otherwise the host is sent the new delay and
	 * notified through ioChanged.
	 */
	protected final void changeLatency(final int value) {
		if (sampleLatency == value) {
			return;
		}
		sampleLatency = value;
		sendLatency();
		ioChanged();
	}

	/**
	 * Reports 1 for the four listed features and -1 for any other name.
	 */
	public int canDo(final String feature) {
		int ret = -1;
		if (feature.equals("1in1out")) {
			ret = 1;
		}
		if (feature.equals("2in2out")) {
			ret = 1;
		}
		if (feature.equals("plugAsChannelInsert")) {
			ret = 1;
		}
		if (feature.equals("plugAsSend")) {
			ret = 1;
		}
		return ret;
	}

	public int getPlugCategory() {
		return 1; // synth = 2, effect = 1
	}

	public String getVendorString() {
		return "www.plugin-vendor.example";
	}

	public int getVendorVersion() {
		return 0x38b;
	}

	public final String getEffectName() {
		return getProductString();
	}

	/**
	 * The class name decides the prefix; "live" is checked before "restoration", and anything else
	 * gets "PT".
	 */
	public String getProductString() {
		if (getClass().getName().contains("live")) {
			return "PL " + getName();
		} else if (getClass().getName().contains("restoration")) {
			return "PX " + getName();
		} else {
			return "PT " + getName();
		}
	}

	@Override
	public void setSampleRate(final float sampleRate) {
		DebugLogger.log("PitchTechPlugin.setSampleRate " + sampleRate);
		final int oldSampleRate = AudioConfig.getSampleRate();
		// Rounds to the nearest whole rate, so 44099.6 becomes 44100.
		final int newSampleRate = (int) (sampleRate + 0.5f);
		this.sampleRate = newSampleRate;
		// The comparison is against the global AudioConfig rate, so the engine is rebuilt only
		// when that rate changes. The new rate is set between store and restore so the new engine
		// and sampleLatency() see it.
		if (newSampleRate != oldSampleRate) {
			final float[] paramValues = storeEngine();
			AudioConfig.setSampleRate(newSampleRate);
			restoreEngine(paramValues);
		}
	}

	@Override
	public void setBlockSizeAndSampleRate(final int blockSize,
			final float sampleRate) {
		// The block size is ignored; the buffer size always comes from getPreferredBlockSize.
		setSampleRate(sampleRate);
	}

	/**
	 * Enum types map to the shared Enum entry; other types need an exact key, and null is returned
	 * when none exists.
	 */
	private static PortManager getManager(final Class<?> type) {
		if (type.isEnum()) {
			return portManagers.get(Enum.class);
		}
		return portManagers.get(type);
	}

	public int getNumParams() {
		return parameterPorts.size();
	}

	/**
	 * An invalid index or an unsupported type returns 0.
	 */
	public synchronized float getParameter(final int index) {
		if (index < 0 || index >= parameterPorts.size()) {
			return 0.0f;
		}
		final InputPort<?> port = parameterPorts.get(index);
		final Class<?> type = port.getDataType();
		final PortManager manager = getManager(type);
		if (manager == null) {
			return 0.0f;
		}
		return manager.getParameter(port);
	}

	public synchronized void setParameter(final int index, final float ratio) {
		if (index < 0 || index >= parameterPorts.size()) {
			return;
		}
		final InputPort<?> port = parameterPorts.get(index);
		final Class<?> type = port.getDataType();
		final PortManager manager = getManager(type);
		if (manager != null) {
			manager.setParameter(port, ratio);
		}
	}

	public synchronized String getParameterDisplay(final int index) {
		if (index < 0 || index >= parameterPorts.size()) {
			return "";
		}
		final InputPort<?> port = parameterPorts.get(index);
		final Class<?> type = port.getDataType();
		final PortManager manager = getManager(type);
		if (manager == null) {
			return "";
		}
		return manager.getParameterDisplay(port);
	}

	public synchronized boolean string2Parameter(final int index,
			final String text) {
		if (index < 0 || index >= parameterPorts.size()) {
			return false;
		}
		// A null text is accepted as a success without changing the port.
		if (text == null) {
			return true;
		}
		final InputPort<?> port = parameterPorts.get(index);
		final Class<?> type = port.getDataType();
		final PortManager manager = getManager(type);
		if (manager == null) {
			return true;
		}
		return manager.string2parameter(port, text);
	}

	/**
	 * Returns the text between the last '[' and the last ']' of the description, so "Gain [dB]"
	 * gives "dB"; missing or misordered brackets give "".
	 */
	public synchronized String getParameterLabel(final int index) {
		if (index < 0 || index >= parameterPorts.size()) {
			return "";
		}
		final InputPort<?> port = parameterPorts.get(index);
		final String description = port.getDescription();
		final int start = description.lastIndexOf('[');
		final int stop = description.lastIndexOf(']');
		if (start < 0 || stop < 0 || stop <= start) {
			return "";
		}
		return description.substring(start + 1, stop);
	}

	/**
	 * Splits the port name on whitespace, upper-cases the first letter of each word and joins the
	 * words with single spaces: "pitch  shift" becomes "Pitch Shift".
	 */
	public synchronized String getParameterName(final int index) {
		if (index < 0 || index >= parameterPorts.size()) {
			return "";
		}
		final InputPort<?> port = parameterPorts.get(index);
		final String name = port.getName();
		final StringTokenizer token = new StringTokenizer(name);
		final StringBuilder result = new StringBuilder(name.length());
		while (token.hasMoreElements()) {
			if (result.length() > 0) {
				result.append(' ');
			}
			String next = token.nextToken();
			result.append(next.substring(0, 1).toUpperCase());
			result.append(next.substring(1));
		}
		return result.toString();
	}

	/**
	 * Only boolean ports get properties, with flag 1 and their bracketed label; all other ports
	 * return null.
	 */
	public VSTParameterProperties getParameterProperties(final int index) {
		if (index < 0 || index >= parameterPorts.size()) {
			return null;
		}
		final InputPort<?> port = parameterPorts.get(index);
		if (port instanceof InBoolean) {
			final VSTParameterProperties result = new VSTParameterProperties();
			result.setFlags(1);
			final String label = getParameterLabel(index);
			result.setShortLabel(label);
			result.setLabel(label);
			return result;
		}
		return null;
	}

	// ladspa

	public synchronized float getLadspaParameter(final int index) {
		if (index < 0 || index >= parameterPorts.size()) {
			return 0.0f;
		}
		final InputPort<?> port = parameterPorts.get(index);
		final Class<?> type = port.getDataType();
		final PortManager manager = getManager(type);
		if (manager == null) {
			return 0.0f;
		}
		return manager.getLadspaParameter(port);
	}

	public synchronized void setLadspaParameter(final int index,
			final float ratio) {
		if (index < 0 || index >= parameterPorts.size()) {
			return;
		}
		final InputPort<?> port = parameterPorts.get(index);
		final Class<?> type = port.getDataType();
		final PortManager manager = getManager(type);
		if (manager != null) {
			manager.setLadspaParameter(port, ratio);
		}
	}

	public synchronized float getLadspaParameterMinValue(final int index) {
		if (index < 0 || index >= parameterPorts.size()) {
			return 0.0f;
		}
		final InputPort<?> port = parameterPorts.get(index);
		final Class<?> type = port.getDataType();
		final PortManager manager = getManager(type);
		if (manager == null) {
			return 0.0f;
		}
		return manager.getLadspaParameterMinValue(port);
	}

	/**
	 * The fallback maximum is 1 so that an invalid index still gives the range 0 to 1.
	 */
	public synchronized float getLadspaParameterMaxValue(final int index) {
		if (index < 0 || index >= parameterPorts.size()) {
			return 1.0f;
		}
		final InputPort<?> port = parameterPorts.get(index);
		final Class<?> type = port.getDataType();
		final PortManager manager = getManager(type);
		if (manager == null) {
			return 1.0f;
		}
		return manager.getLadspaParameterMaxValue(port);
	}

	/**
	 * Combines the manager's hints with bit 4 (value 16), which is added for ports on a LOG2
	 * scale.
	 */
	public synchronized int getLadspaParameterHints(final int index) {
		if (index < 0 || index >= parameterPorts.size()) {
			return 0;
		}
		int result = 0;
		final InputPort<?> port = parameterPorts.get(index);
		final Class<?> type = port.getDataType();
		final PortManager manager = getManager(type);
		if (manager != null) {
			result |= manager.getLadspaParameterHints(port);
		}
		if (port.getScaleType().equals(ScaleType.LOG2)) {
			result |= (1 << 4);
		}
		return result;
	}

	// programs (not supported)

	public int getNumPrograms() {
		return 1;
	}

	public int getProgram() {
		return currentProgram;
	}

	/**
	 * Any index is stored without a range check, although getNumPrograms reports one program.
	 */
	public void setProgram(final int index) {
		currentProgram = index;
	}

	public void setProgramName(final String value) {
	}

	public String getProgramName() {
		return "Default";
	}

	public String getProgramNameIndexed(final int category, final int index) {
		return "Category " + category + ", program " + index;
	}

	public boolean setBypass(final boolean value) {
		return false;
	}

	// ------ processing ---------------------------------------------------

	protected void preProcess() {

	}

	/**
	 * Works in chunks limited by the end of the input and by the room left in the current block.
	 * For example, with a 512-frame buffer, bufferIndex 400 and 200 frames in: the first chunk is
	 * 112 frames, then an engine cycle runs and the remaining 88 frames start a new block.
	 */
	private void process(final float[][] input, final float[][] output,
			final int nbFrames, final boolean add) {
		// AudioConfig is static, so this instance's rate is copied back before processing in case
		// other code has changed it.
		if (AudioConfig.getSampleRate() != sampleRate) {
			AudioConfig.setSampleRate(sampleRate);
		}
		int processIndex = 0;
		while (processIndex < nbFrames) {
			final int available = bufferSize - bufferIndex;
			final int remaining = nbFrames - processIndex;
			final int amount = Math.min(remaining, available);

			// In accumulate mode the buffered output is added to what the host passed in;
			// otherwise it overwrites it. Null output channels are skipped.
			if (add) {
				for (int chan = 0; chan < output.length; chan++) {
					if (output[chan] != null) {
						for (int i = 0; i < amount; i++) {
							output[chan][i + processIndex] += audioBuffer[chan][i
									+ bufferIndex];
						}
					}
				}
			} else {
				for (int chan = 0; chan < output.length; chan++) {
					if (output[chan] != null) {
						System.arraycopy(audioBuffer[chan], bufferIndex,
								output[chan], processIndex, amount);
					}
				}
			}

			// Output is read from these positions before the input is written into them, since
			// both use the same buffer slots.
			for (int chan = 0; chan < input.length; chan++) {
				if (input[chan] != null) {
					System.arraycopy(input[chan], processIndex,
							audioBuffer[chan], bufferIndex, amount);
				} else if (chan > 0) {
					System.arraycopy(audioBuffer[chan - 1], bufferIndex,
							audioBuffer[chan], bufferIndex, amount);
				} else {
					Arrays
							.fill(audioBuffer[chan], bufferIndex, bufferIndex
									+ amount, 0.0f);
				}
			}

			processIndex += amount;
			bufferIndex += amount;

			if (bufferIndex >= bufferSize) {
				sourceDataFilled = false;
				outputDataProcessed = false;
				// Cycles the engine until at least one of the two flags has been set by fillInput
				// or processOutput during this cycle.
				while (!sourceDataFilled && !outputDataProcessed) {
					engine.cycle();
				}
				bufferIndex = 0;
			}
		}
	}

	public synchronized void processReplacing(final float[][] input,
			final float[][] output, final int nbFrames) {
		process(input, output, nbFrames, false);
	}

	@Deprecated
	public synchronized void process(final float[][] input,
			final float[][] output, final int nbFrames) {
		process(input, output, nbFrames, true);
	}

	@Override
	public synchronized void close() {
		engine.dispose();
		engine = null;
		audioBuffer = null;
		parameterPorts = null;
		DebugLogger.close();
	}

	@Override
	public synchronized void suspend() {
		isRunning = false;
	}

	@Override
	public synchronized void resume() {
		// Clears the buffer and resets the engine only when coming back from suspend, so repeated
		// calls keep the audio state.
		if (!isRunning) {
			for (final float[] data : audioBuffer) {
				Arrays.fill(data, 0.0f);
			}
			bufferIndex = 0;
			engine.reset();
		}
		isRunning = true;
	}

	/**
	 * Called by the engine during a cycle: copies the full buffered block out, marks the input as
	 * delivered and reports bufferSize frames.
	 */
	public int fillInput(final float[][] audio) {
		for (int chan = 0; chan < audio.length; chan++) {
			System.arraycopy(audioBuffer[chan], 0, audio[chan], 0, bufferSize);
		}
		sourceDataFilled = true;
		return bufferSize;
	}

	/**
	 * Must follow fillInput in the same cycle; the processed block overwrites the buffer, and
	 * process hands it to the host during the next block.
	 */
	public void processOutput(final float[][] audio) {
		if (!sourceDataFilled) {
			throw new IllegalStateException(
					"Internal error: Cannot process output before source is filled");
		}
		for (int chan = 0; chan < audio.length; chan++) {
			System.arraycopy(audio[chan], 0, audioBuffer[chan], 0, bufferSize);
		}
		outputDataProcessed = true;
	}
}
