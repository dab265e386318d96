package com.evvalor.OMI.Orch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvalor.OMI.App;
import com.evvalor.OMI.HostRunner;
import com.evvalor.audio.Voice;
import com.evvalor.audio.WavFormat;
import com.evvalor.tools.OndyRandom;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** How the band goes from verse to verse: the probability roll, and the bridge in the looper. */
@RunWith(HostRunner.class)
public class VerseTest {

	/** An orchestra of men 1 and 2 with these verses' probabilities; verse i holds man i % 2 + 1 only. */
	private static Orchestre orch(int[] probabilities, int quant) {
		// Every verse gets 16 per tact, one tact per line and two lines, so a fragment is 2 × 1 ×
		// 16 = 32 ticks.
		Orchestre orch = new Orchestre();
		orch.man_contexts = new ManContext[] {new ManContext(1), new ManContext(2)};
		orch.params = new OrchParams[probabilities.length];
		orch.contexts = new OrchContext[probabilities.length];
		for (int i = 0; i < probabilities.length; i++) {
			OrchParams p = orch.params[i] = new OrchParams();
			p.name = "V" + i;
			p.probability = probabilities[i];
			// The man lists, volumes and mutes run in step, one entry per man of the verse.
			p.manIds = new int[] {i % 2 + 1};
			p.volumes = new int[] {50};
			p.mutes = new boolean[] {false};
			p.tact_size = 16;
			p.lines_len_in_tacts = 1;
			p.lines_num = 2;
			p.time_quant = quant;
			orch.contexts[i] = new OrchContext(orch);
		}
		return orch;
	}

	private static List<Object> verseEvents() {
		List<Object> events = new ArrayList<>();
		// Command 93 is the verse change and carries the new verse's OrchParams. The listener
		// stays on the common bus, so it also hears other orchestras of the same test.
		App.getCommon().eventBus.addListener((command, obj) -> { if (command == 93) events.add(obj); });
		return events;
	}

	/** Runs the app's looper on its own timer until done() or 10 s, then stops it. */
	private static void playUntil(BooleanSupplier done) throws InterruptedException {
		OrchLooper looper = App.getCommon().looper;
		looper.prepare();
		looper.start();
		// The 10 s limit makes a stalled looper fail the caller's assertion instead of hanging the
		// run.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(10);
		// The looper is stopped even when done() never held.
		looper.stop();
	}

	/**
	 * Each get() returns the next given value and ignores limit. A roll beyond the given values
	 * throws, so a test fails if it rolls more often than it planned.
	 */
	private static void rolls(int... values) {
		App.getCommon().random = new OndyRandom() {
			int k;
			@Override
			public int get(int limit) {
				return values[k++];
			}
		};
	}

	@Test
	public void theNextVerseIsTheFirstOtherWhoseProbabilityBeatsItsRoll() {
		Orchestre orch = orch(new int[] {100, 20, 60}, 20);
		List<Object> events = verseEvents();

		rolls(50, 50); // verse 1 loses (20), verse 2 wins (60)
		orch.switchContext();
		assertEquals(2, orch.verseIdx);
		assertTrue(orch.man_contexts[1].mute); // man 2 is not in verse 2
		assertFalse(orch.man_contexts[0].mute);
		// A volume of 50 reaches the man as 0.5.
		assertEquals(0.5f, orch.man_contexts[0].volume, 0.001);
		// Only verse 0 is rolled for, and its 100 beats 99.
		rolls(99);
		orch.switchContext();
		assertEquals(0, orch.verseIdx);
		// A probability equal to its roll loses: 20 and 60 both fail against 60.
		rolls(60, 60); // no other verse wins: the verse stays, and is announced again
		orch.switchContext();
		assertEquals(0, orch.verseIdx);
		assertArrayEquals(new Object[] {orch.params[2], orch.params[0], orch.params[0]}, events.toArray());

		// A lone verse has no other to try. It stays, is not announced, and uses no roll, since
		// rolls(60, 60) has none left.
		Orchestre one = orch(new int[] {100}, 20);
		one.verseIdx = 0;
		one.switchContext();
		assertEquals(0, one.verseIdx);
		assertEquals(3, events.size());
	}

	@Test
	public void afterItsLinesAVerseWithABridgePlaysItThenTheNextVerseStarts() throws Exception {
		// A quant of 2 keeps the 160-character trace short in real time.
		Orchestre orch = orch(new int[] {100, 100}, 2);
		orch.params[0].bridge_size = 1;
		App.getCommon().orch = orch;
		StringBuffer trace = new StringBuffer();
		App.getCommon().eventBus.addListener((command, obj) -> {
			if (command == 87) trace.append('S');
			// Command 88 comes once per tick. It marks whether that tick belongs to a bridge.
			if (command == 88) trace.append(((App.VisualizerObj) obj).c.bridge ? 'b' : '-');
			if (command == 93) trace.append("V" + orch.verseIdx);
		});
		// 160 characters cover the 139 that expected needs.
		playUntil(() -> trace.length() >= 160);

		// A bridge of 1 tact at 16 per tact is 16 ticks. A fragment is 'S' plus 2 lines × 16 ticks
		// = 32 ticks.
		String bridge = "bbbbbbbbbbbbbbbb", fragment = "S--------------------------------";
		// Verse 0 opens with its bridge; verse 1 has none and switches at once at its end.
		String expected = bridge + "V1" + fragment + "V0" + fragment + bridge + "V1" + fragment + "V0";
		assertEquals(expected, trace.substring(0, expected.length()));
	}

	@Test
	public void aVerseOfMoreLinesThanTheFirstPlaysThemAllAndTheBandGoesOn() throws Exception {
		Orchestre orch = orch(new int[] {100, 100}, 2);
		// Verse 1 has three lines against verse 0's two.
		orch.params[1].lines_num = 3;
		App.getCommon().orch = orch;
		List<Object> events = verseEvents();
		playUntil(() -> events.size() >= 2);
		assertTrue("the band stopped in the verse of three lines", events.size() >= 2);
		// The second change must lead back to verse 0, which only happens if verse 1 reached the
		// end of all three lines.
		assertEquals(orch.params[0], events.get(1));
	}

	@Test
	public void aCloneOfAnOrchestraOfTwoVersesPlaysOnAfterAVerseChange() {
		Orchestre copy = new Orchestre();
		copy.clone(orch(new int[] {100, 100}, 20));
		// Verse 1's probability of 100 beats a roll of 0.
		rolls(0);
		copy.switchContext();
		assertEquals(1, copy.verseIdx);
		copy.endLine(); // as the looper does at the ends of a line and a fragment
		copy.endFragment();
		App.getCommon().ladPool.clear(); // no scale to give the verses
		copy.check("a clone");
		assertEquals(5, copy.loaded);
	}

	@Test
	public void aLoopSetsTheSameTimeQuantAtAnySampleRate() {
		int[] quants = new int[2];
		for (int i = 0; i < 2; i++) {
			Voice loop = new Voice();
			int rate = 22050 * (i + 1); // two seconds at the engine's rate, then at twice it
			loop.fmt = new WavFormat.WavFileFormat(1, 1, rate, 16, 2L * rate);
			loop.size = 2L * rate;
			OrchParams p = new OrchParams();
			new Orchestre().recountIfLoop(loop, p);
			quants[i] = p.time_quant;
		}
		// Both loops last the same time, so the quant must not depend on the sample rate.
		assertEquals(quants[0], quants[1]);
	}
}
