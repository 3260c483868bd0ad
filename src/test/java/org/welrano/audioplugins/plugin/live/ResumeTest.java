/*
 * Checks, for LiftEcho and Miserablize, that suspend followed by resume clears the feedback loops.
 * An instance that has just processed a second of tone must then answer a short 440 Hz burst with
 * the same samples as a new instance.
 */
package org.welrano.audioplugins.plugin.live;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.welrano.audioplugins.PluginHarness.RATE;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.sine;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.welrano.audioplugins.PitchTechPlugin;

class ResumeTest {

	@Test
	void afterSuspendAndResumeTheLoopsSoundAsAFreshInstance() throws Exception {
		// A 2048-sample burst is followed by silence up to RATE samples, so the echoes and tail
		// are inside the compared output.
		float[] burst = new float[RATE];
		System.arraycopy(sine(440, 2048), 0, burst, 0, 2048);
		for (Class<? extends PitchTechPlugin> type : List.of(LiftEcho.class, Miserablize.class)) {
			float[] fresh = run(open(type), new float[][] { burst, null }, 512)[0];
			PitchTechPlugin plugin = open(type);
			run(plugin, new float[][] { sine(440, RATE), null }, 512);
			plugin.suspend();
			plugin.resume();
			float[] resumed = run(plugin, new float[][] { burst, null }, 512)[0];
			// The tolerance is 1e-6, so any leftover signal from the earlier tone shows as a
			// mismatch.
			assertArrayEquals(fresh, resumed, 1e-6f, type.getSimpleName());
		}
	}
}
