package vsthost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import jvst.wrapper.VSTPluginAdapter;

/**
 * Host stand-in (no VST host is available here): does a host's part for one plug-in and one WAV
 * file. Usage: VstHost plugin.Class in.wav out.wav [name=value ...]. It creates the plug-in, sets
 * the WAV's sample rate, resumes, lists the parameters, applies the name=value settings as text
 * entries, runs the WAV (followed by the reported delay and tail in silence) through
 * processReplacing in host blocks, writes the output WAV and prints the reported delay and tail.
 */
public class VstHost {

	private static final int HOST_BLOCK = 441;

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Usage: VstHost <plugin class> <in.wav> <out.wav> [name=value ...]");
			System.exit(2);
		}
		VSTPluginAdapter plugin = (VSTPluginAdapter) Class.forName(args[0])
				.getConstructor(long.class).newInstance(0L);

		AudioInputStream stream = AudioSystem.getAudioInputStream(new File(args[1]));
		AudioFormat format = stream.getFormat();
		AudioFormat pcm = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true,
				false);
		byte[] bytes = AudioSystem.getAudioInputStream(pcm, stream).readAllBytes();
		int nbChans = format.getChannels();
		int nbFrames = bytes.length / 2 / nbChans;

		plugin.setSampleRate(format.getSampleRate());
		plugin.resume();

		System.out.println(plugin.getProductString() + ", parameters:");
		for (int i = 0; i < plugin.getNumParams(); i++) {
			System.out.println("  " + plugin.getParameterName(i) + " = "
					+ plugin.getParameterDisplay(i) + " " + plugin.getParameterLabel(i)
					+ " (LADSPA min " + plugin.getLadspaParameterMinValue(i) + ", max "
					+ plugin.getLadspaParameterMaxValue(i) + ", hints "
					+ plugin.getLadspaParameterHints(i) + ")");
		}
		for (int a = 3; a < args.length; a++) {
			String name = args[a].substring(0, args[a].indexOf('='));
			String value = args[a].substring(args[a].indexOf('=') + 1);
			int index = 0;
			while (index < plugin.getNumParams() && !plugin.getParameterName(index).equals(name)) {
				index++;
			}
			if (index == plugin.getNumParams()) {
				System.out.println("No parameter " + name);
			} else if (plugin.string2Parameter(index, value)) {
				System.out.println(name + " set to " + plugin.getParameterDisplay(index));
			} else {
				System.out.println(name + ": '" + value + "' rejected, value stays "
						+ plugin.getParameterDisplay(index));
			}
		}

		int delay = plugin.getInitialDelay();
		int tail = Math.max(0, plugin.getGetTailSize());
		int total = nbFrames + delay + tail;
		ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer out = ByteBuffer.allocate(total * nbChans * 2).order(ByteOrder.LITTLE_ENDIAN);
		float[][] inputs = new float[plugin.getNumInputs()][];
		float[][] outputs = new float[plugin.getNumOutputs()][];
		for (int chan = 0; chan < Math.min(nbChans, inputs.length); chan++) {
			inputs[chan] = new float[HOST_BLOCK];
			outputs[chan] = new float[HOST_BLOCK];
		}
		for (int start = 0; start < total; start += HOST_BLOCK) {
			int count = Math.min(HOST_BLOCK, total - start);
			for (int i = 0; i < count; i++) {
				for (int chan = 0; chan < nbChans; chan++) {
					float sample = (start + i < nbFrames ? in.getShort() / 32768f : 0f);
					if (chan < inputs.length) {
						inputs[chan][i] = sample;
					}
				}
			}
			plugin.processReplacing(inputs, outputs, count);
			for (int i = 0; i < count; i++) {
				for (int chan = 0; chan < nbChans; chan++) {
					float sample = Math.max(-1f, Math.min(1f, outputs[Math.min(chan, outputs.length - 1)][i]));
					out.putShort((short) Math.round(sample * 32767f));
				}
			}
		}
		plugin.close();

		AudioInputStream result = new AudioInputStream(new ByteArrayInputStream(out.array()), pcm,
				total);
		AudioSystem.write(result, AudioFileFormat.Type.WAVE, new File(args[2]));
		System.out.println("Initial delay: " + delay + " samples, tail: " + tail + " samples");
	}
}
