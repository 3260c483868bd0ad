/*
 * Sends a half-sine-windowed 440 Hz burst through LiftEcho with pitch ratio 1.5 and feedback 0.5,
 * then locates the first two echoes and checks their pitch and level. The dry burst must pass
 * untouched. The tail reported before the run is compared with the decay measured from the echoes.
 */
package org.welrano.audioplugins.plugin.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.welrano.audioplugins.PluginHarness.RATE;
import static org.welrano.audioplugins.PluginHarness.db;
import static org.welrano.audioplugins.PluginHarness.open;
import static org.welrano.audioplugins.PluginHarness.run;
import static org.welrano.audioplugins.PluginHarness.set;

import org.junit.jupiter.api.Test;

class LiftEchoTest {

	@Test
	void burstComesBackAsQuieterHigherEchoesAndSetsTheTail() throws Exception {
		int burst = 2048;
		float[] input = new float[30000];
		for (int i = 0; i < burst; i++) {
			input[i] = (float) (0.5 * Math.sin(2 * Math.PI * 440 * i / RATE) * Math.sin(Math.PI * i / burst));
		}
		LiftEcho plugin = open(LiftEcho.class);
		set(plugin, "Pitch Shift", "1.5");
		set(plugin, "Feedback Level", "0.5");
		set(plugin, "Global Level", "1");
		// The tail is read after the settings are made and before any audio is run.
		int tail = plugin.getGetTailSize();
		float[] out = run(plugin, new float[][] { input, input }, 333)[0];
		for (int i = 0; i < burst; i++) {
			assertEquals(input[i], out[i], 1e-4, "dry sample " + i);
		}
		// Each echo comes Feedback Delay (0.25 s) plus at most 1100 samples of the loop's
		// blocks after the one before.
		double dry = db(input, 440, 0, burst);
		double pitch = 440, best = 0;
		int start = 0, spacing = 0;
		for (int echo = 1; echo <= 2; echo++) {
			// Each pass raises the pitch once more: 660 Hz for the first echo, 990 Hz for the
			// second.
			pitch *= 1.5;
			best = -200;
			// Slides a burst-long window in steps of 16 samples and keeps the offset where the
			// echo pitch is loudest.
			for (int offset = RATE / 4; offset <= RATE / 4 + 1100; offset += 16) {
				double level = db(out, pitch, start + offset, start + offset + burst);
				if (level > best) {
					best = level;
					spacing = offset;
				}
			}
			// The start accumulates, so the second search begins at the first echo. The last
			// spacing and the per-echo drop (dry - best) / 2 feed the tail check: at 6 dB per
			// echo, 60 dB takes 10 echoes, so a spacing of 11200 samples predicts a tail near
			// 112000, within 5%.
			start += spacing;
			// Feedback 0.5 is about -6 dB per pass, so echo 2 should be 12 dB under the dry burst,
			// within 1 dB.
			assertEquals(dry - 6 * echo, best, 1, "echo " + echo);
			// The previous pitch must be 20 dB lower in the same window, so each echo is shifted
			// rather than repeated.
			assertTrue(db(out, pitch / 1.5, start, start + burst) < best - 20);
		}
		// The host keeps the tail until the echoes fall by 60 dB.
		assertEquals(60 / ((dry - best) / 2) * spacing, tail, 0.05 * tail);
	}
}
