package org.welrano.decklight.bouncelets.audio.base;

import org.welrano.common.math.Fraction;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.BounceletPriority;
import org.welrano.decklight.audio.device.AudioIO;
import org.welrano.decklight.bouncelets.audio.ports.InPowerOf2;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InInt;
import org.welrano.decklight.ports.InputPort;
import org.welrano.utils.DebugLogger;

/**
 * Config bouncelet whose static fields hold the sample rate, block size and buffer count shared by
 * all lines.
 */
public class AudioConfig extends Bouncelet {

	/**
	 * The default sample rate.
	 */
	static final SampleRate DEFAULT_SAMPLE_RATE = SampleRate.r44100;

	/**
	 * The maximum frequency a wave can have.
	 */
	public static final double MAX_FREQUENCY = DEFAULT_SAMPLE_RATE.value() / 2.0 - 1.0;

	/**
	 * The minimum frequency a wave can have.
	 */
	public static final double MIN_FREQUENCY = 1;

	/**
	 * The default size of audio blocks.
	 */
	static final PowerOf2 DEFAULT_BLOCK_SIZE;

	/**
	 * The default number of buffers.
	 */
	static final int DEFAULT_BUFFERS;

	// Initialize defaults from audio device configuration
	static {
		// Read once at class load. If the device's preferred frame size is not a power of two,
		// fromInt throws and class initialisation fails.
		AudioIO device = AudioIO.instance();
		DEFAULT_BLOCK_SIZE = PowerOf2.fromInt(device.preferredFrameSize());
		DEFAULT_BUFFERS = device.preferredNumberOfBuffers();
	}

	public AudioConfig() {
		super("audio.config", "Provide common parameters for all lines", true);
		inSampleRate.setSkillType(SkillType.NORMAL);
		inBlockSize.setSkillType(SkillType.NORMAL);
		inBuffers.setSkillType(SkillType.NORMAL);
	}

	// The input ports

	public InputPort<SampleRate> inSampleRate = new InputPort<SampleRate>(true, SampleRate.class,
			"sampleRate", "Sample rate [Hz]", DEFAULT_SAMPLE_RATE);

	public InPowerOf2 inBlockSize = new InPowerOf2(true,
			"blockSize", "Audio blocks size [frames]", DEFAULT_BLOCK_SIZE);

	public InInt inBuffers = new InInt(true,
			"buffers", "Number of buffers", DEFAULT_BUFFERS, 2, 16);

	// static utilities

	private static int sampleRateGlobal = DEFAULT_SAMPLE_RATE.value();
	/**
	 * Each thread has its own sample rate. A thread's first read copies the global value current
	 * at that moment. Later global changes do not reach threads that already hold a value.
	 */
	private static ThreadLocal<Integer> sampleRateValue = new ThreadLocal<Integer>() {
		@Override
		protected Integer initialValue() {
			return sampleRateGlobal;
		}
	};
	private static PowerOf2 blockSize = DEFAULT_BLOCK_SIZE;
	/**
	 * A sealed fraction is cached so cycleSpeed does not allocate. It must be rebuilt whenever
	 * blockSize changes.
	 */
	private static Fraction blockSizeFraction = new Fraction(blockSize.intValue()).seal();
	private static int buffers = DEFAULT_BUFFERS;

	// BOUNCELET:

	@Override
	public BounceletPriority getPriority() {
		return BounceletPriority.CONFIG;
	}

	@Override
	public Fraction cycleSpeed() {
		// The cycle speed equals the block size in frames.
		return blockSizeFraction;
	}

	@Override
	public void cycle() {
		if (inSampleRate.isModified()) {
			setSampleRate(inSampleRate.read());
		}
		if (inBlockSize.isModified()) {
			blockSize = inBlockSize.read();
			blockSizeFraction = new Fraction(blockSize.intValue()).seal();
		}
		if (inBuffers.isModified()) {
			buffers = inBuffers.read().intValue();
		}
	}

	// PUBLIC UTILITIES:

	/**
	 * Returns the current sample rate.
	 * 
	 * @return the current sample rate.
	 */
	public static int getSampleRate() {
		// Logs on every call.
		int result = sampleRateValue.get().intValue();
		DebugLogger.log("AudioConfig.getSampleRate " + result);
		return result;
	}

	/**
	 * Sets the sample rate of the processing.
	 * 
	 * @param value
	 *            the sample rate.
	 */
	public static void setSampleRate(SampleRate value) {
		// Sets the calling thread's value immediately and the global value that other threads read
		// on their first access.
		sampleRateValue.set(value.value());
		sampleRateGlobal = value.value();
	}

	/**
	 * Sets the sample rate of the processing.
	 * 
	 * @param sampleRate
	 *            the sample rate.
	 */
	public static void setSampleRate(int sampleRate) {
		DebugLogger.log("AudioConfig.setSampleRate " + sampleRate);

		sampleRateValue.set(sampleRate);
		sampleRateGlobal = sampleRate;
	}

	public static int forSampleRate(int value) {
		return AudioMath.adjustPowerOf2(value, DEFAULT_SAMPLE_RATE.value(), getSampleRate());
	}

	/**
	 * Returns the processing buffer size.
	 * 
	 * @return the processing buffer size.
	 */
	public static PowerOf2 getBlockSize() {
		return blockSize;
	}

	/**
	 * Sets the processing buffer size.
	 * 
	 * @param value
	 *            the buffer size.
	 */
	public static void setBlockSize(PowerOf2 value) {
		blockSize = value;
		blockSizeFraction = new Fraction(blockSize.intValue()).seal();
	}

	/**
	 * Returns the processing buffer size.
	 * 
	 * @return the processing buffer size.
	 */
	public static int blockSize() {
		return blockSize.intValue();
	}

	/**
	 * Returns the size of the blocks as fraction
	 */
	public static Fraction blockSizeFraction() {
		return blockSizeFraction;
	}

	/**
	 * Returns the number of audio buffers.
	 * 
	 * @return the number of audio buffers.
	 */
	public static int getBuffers() {
		return buffers;
	}

	/**
	 * Sets the number of audio buffers.
	 * 
	 * @param nbBuffers
	 *            the number of audio buffers.
	 */
	public static void setBuffers(int nbBuffers) {
		buffers = nbBuffers;
	}

}
