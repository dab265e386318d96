package com.evvalor.OMI.Orch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.evvalor.OMI.App;
import com.evvalor.OMI.HostRunner;
import com.evvalor.tools.OndyRandom;
import com.evvalor.tools.ValueHolder;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules a man's next note rests on: rhythm, melody, phrase state, case rule and copying. */
@RunWith(HostRunner.class)
public class NextNoteTest {

	/**
	 * Dice values waiting to be given out, oldest first.
	 */
	private final ArrayDeque<Integer> rolls = new ArrayDeque<>();

	/** The app's dice give these values in turn, then 0. */
	private void rolls(int... values) {
		for (int v : values) rolls.add(v);
		// Values queued before this call and not yet used are given first.
		App.getCommon().random = new OndyRandom() {
			@Override
			public int get(int limit) {
				// The limit is ignored: the queued values must already lie within range.
				return rolls.isEmpty() ? 0 : rolls.poll();
			}
		};
	}

	private static OrchParams params(int tact, int linesLen, int lines) {
		OrchParams p = new OrchParams();
		p.tact_size = tact;
		p.lines_len_in_tacts = linesLen;
		p.lines_num = lines;
		return p;
	}

	@Test
	public void rhythmRollsThePlaceThenFitsTheDurationIntoTheTact() {
		OrchParams p = params(64, 1, 4);
		OrchContext c = new OrchContext(null);
		ManContext mc = new ManContext(1);
		Rhythm r = new Rhythm(64);
		r.smart = false;
		// Only index 1, a half of 32 ticks in a tact of 64, can be chosen.
		r.dur_probability[1] = 100;
		r.place_probability[0] = 50;
		r.place_probability[48] = 100;
		ValueHolder<Integer> flags = new ValueHolder<>(0);

		rolls(50);
		// A note starts where the roll falls below the place's probability: 50 does not, 49 does.
		assertEquals(0, r.nextNote(p, c, mc, flags));
		rolls(49, 0);
		assertEquals(32, r.nextNote(p, c, mc, flags));
		c.time = 64 + 48; // place 48 of the second tact: a half note is cut to a quarter
		rolls(0, 0);
		// 48 + 32 would pass the tact's end at 112; 48 + 16 ends on it.
		assertEquals(16, r.nextNote(p, c, mc, flags));
		assertEquals(0, (int) flags.get());
	}

	@Test
	public void smartRhythmHalvesANoteThatOutlastsAnEarlierOneAndMayFlagAPause() {
		OrchParams p = params(64, 1, 4);
		OrchContext c = new OrchContext(null);
		ManContext mc = new ManContext(1);
		mc.init(p);
		Rhythm r = new Rhythm(64);
		// The duration roll splits at 50: below it index 1, a half; from it index 2, a quarter.
		r.dur_probability[1] = 50;
		r.dur_probability[2] = 50;
		Arrays.fill(r.place_probability, 100);
		ValueHolder<Integer> flags = new ValueHolder<>(0);

		rolls(0, 60); // a quarter starts a bounce of 16
		assertEquals(16, r.nextNote(p, c, mc, flags));
		rolls(0, 0, 60); // a half would outlast it: halved, and 60 beats the quarter's 50
		assertEquals(16, r.nextNote(p, c, mc, flags));
		assertEquals(1, (int) flags.get());
		flags.set(0);
		rolls(0, 0); // the bounce is used up: the half stays
		assertEquals(32, r.nextNote(p, c, mc, flags));
		mc.endTact(p, c);
		rolls(0, 60, 0, 0, 40); // halved again, but 40 does not beat 50: no pause
		assertEquals(16, r.nextNote(p, c, mc, flags));
		assertEquals(16, r.nextNote(p, c, mc, flags));
		assertEquals(0, (int) flags.get());
	}

	@Test
	public void melodyStepsAlongItsRowByTheRollAndItsPresetsMakeTheirTables() {
		Melody m = new Melody(7);
		// Seven tones are 0 to 6, so 7 lies past the scale.
		assertEquals(7, m.nextNote(0)); // an empty row leads past the scale
		m.data[0] = new int[] {40, 0, 0, 30, 30, 0, 0, 0, 0, 0, 0, 0};
		// Each note takes two rolls, a 0 and the step roll. Row 0 sums to 40, 70 and 100, so 39
		// gives 0, 40 gives 3 and 70 gives 4.
		rolls(0, 39, 0, 40, 0, 70);
		assertEquals(0, m.nextNote(0));
		assertEquals(3, m.nextNote(0));
		assertEquals(4, m.nextNote(0));

		int[][] next = {
				{Melody.PRESET_STAY, 4, 4}, {Melody.PRESET_UP, 2, 3}, {Melody.PRESET_UP, 6, 0},
				{Melody.PRESET_DOWN, 0, 6}, {Melody.PRESET_ARPEGGIO, 2, 4}, {Melody.PRESET_ARPEGGIO, 4, 0},
				{Melody.PRESET_GOLD, 0, 5}, {Melody.PRESET_GOLD, 5, 3}, {Melody.PRESET_TONIKA, 6, 0}};
		for (int[] n : next) {
			m.preset(n[0]);
			// A roll of 99 reaches the last nonzero entry of the preset's row.
			rolls(0, 99);
			assertEquals("preset " + n[0] + " from " + n[1], n[2], m.nextNote(n[1]));
		}
		m.preset(Melody.PRESET_FLAT);
		// Six 14s and a 16 make 100.
		assertArrayEquals(new int[] {14, 14, 14, 14, 14, 14, 16}, Arrays.copyOf(m.data[3], 7));
		rolls(0, 83, 0, 84);
		// The first six entries sum to 84: 83 picks tone 5 and 84 picks tone 6.
		assertEquals(5, m.nextNote(3));
		assertEquals(6, m.nextNote(3));
	}

	@Test
	public void phraseStateIsLeftByItsOutRollAndChosenByTheInValues() {
		Phrase ph = new Phrase();
		ph.fromString("riff|30|80+line|30|80+anew|40|80");
		ManContext mc = new ManContext(1);
		mc.current_phrase_state = 1;
		// Each call takes one roll: below the out value the state is left, and the same roll then
		// walks the in values.
		rolls(80, 79, 10);
		assertEquals(1, ph.getState(null, null, mc)); // 80 does not beat out 80: stays
		assertEquals(2, ph.getState(null, null, mc)); // 79-30-30 < 40
		assertEquals(0, ph.getState(null, null, mc));
		ph = new Phrase();
		ph.fromString("riff|30|100+anew|30|100");
		rolls(70);
		assertEquals(2, ph.getState(null, null, mc)); // in values short of the roll: past the states
	}

	@Test
	public void theCaseRuleWithTheHeaviestMatchingPositionWins() {
		Man man = man("anew|100|100");
		OmiCaseRule note = new OmiCaseRule(true, false, false), tact = new OmiCaseRule(false, true, false),
				line = new OmiCaseRule(false, false, true), noteTact = new OmiCaseRule(true, true, false);
		man.rules = new OmiCaseRule[] {note, tact, line, noteTact};
		ManContext mc = new ManContext(man.id);
		OrchParams p = params(16, 2, 2);
		OrchContext c = new OrchContext(null);

		assertNull(mc.calculateCase(p, c, 4));
		c.time = 12;
		assertSame(note, mc.calculateCase(p, c, 4));
		c.time = 16;
		assertSame(tact, mc.calculateCase(p, c, 4));
		c.time = 28;
		// Both the note and tact rules match here; the rule holding both positions wins.
		assertSame(noteTact, mc.calculateCase(p, c, 4));
		c.time = 0;
		c.line = 1;
		assertSame(line, mc.calculateCase(p, c, 4));
	}

	@Test
	public void nextNoteKeepsThePhraseStateItChose() {
		ManContext mc = new ManContext(man("anew|50|100+anew|50|0").id);
		OrchParams p = params(16, 1, 2);
		OrchContext c = band(mc);
		rolls(70, 0, 60, 0, 0, 10); // state 0 is left for state 1 (an eighth), whose out 0 keeps it
		mc.nextNote(p, c);
		c.time = 8;
		mc.nextNote(p, c);
		assertEquals(1, mc.current_phrase_state);
	}

	@Test
	public void copyLineAndCopyTactRepeatWhatWasPlayedALineOrATactAgo() {
		// Composed: an eighth on tone 3, then an eighth on tone 6; anew the zero rolls would give a
		// quarter on tone 0.
		int[] composed = {0, 0, 60, 0, 50, 0, 0, 0, 0, 90};

		ManContext mc = new ManContext(man("line|100|0").id);
		OrchParams p = params(16, 1, 2);
		OrchContext c = band(mc);
		// After this line the queue is empty and every roll is 0, so later lines can only repeat
		// by copying.
		rolls(composed);
		assertEquals(Arrays.asList("8:3", "8:6"), play(mc, p, c));
		c.line = 1;
		assertEquals(Arrays.asList("8:3", "8:6"), play(mc, p, c));

		mc = new ManContext(man("tact|100|0").id);
		p = params(16, 2, 2);
		c = band(mc);
		rolls(composed);
		assertEquals(Arrays.asList("8:3", "8:6", "8:3", "8:6"), play(mc, p, c));
	}

	@Test
	public void aCopiedLineKeepsItsPitchesOverTheBaseAndItsPause() {
		Man man = man("line|100|0");
		man.role = 5; // a bass, transposed by the base
		man.rhythms[0].place_probability[0] = 0; // the line opens with a pause
		ManContext mc = new ManContext(man.id);
		OrchParams p = params(16, 1, 2);
		OrchContext c = band(mc);
		c.currentbase = 2;
		rolls();
		// Tone 0 transposed by the base of 2.
		assertEquals("8:2", play(mc, p, c).get(0));
		c.line = 1;
		assertEquals(Arrays.asList("1:-1", "8:2"), play(mc, p, c).subList(0, 2));
	}

	/** A drummer (no transposition) with one eighth-or-quarter rhythm, a flat melody and the phrase. */
	private static Man man(String phrase) {
		Man man = new Man();
		man.role = 1;
		man.loaded = 5;
		man.voices = new int[] {77};
		Rhythm r = new Rhythm(16);
		r.smart = false;
		// A roll below 50 picks index 2, a quarter; from 50, index 3, an eighth.
		r.dur_probability[2] = 50;
		r.dur_probability[3] = 50;
		Arrays.fill(r.place_probability, 100);
		man.rhythms = new Rhythm[] {r};
		Melody m = new Melody(7);
		m.preset(Melody.PRESET_FLAT);
		man.melodies = new Melody[] {m};
		man.phrases = new Phrase[] {new Phrase()};
		man.phrases[0].fromString(phrase);
		// ManContext is built from the id alone, so the man must be in the pool.
		App.getCommon().manPool.add(man);
		return man;
	}

	/** The context of an orchestra of this one man. */
	private static OrchContext band(ManContext mc) {
		Orchestre orch = new Orchestre();
		orch.man_contexts = new ManContext[] {mc};
		return orch.getOrchContext();
	}

	/** The notes the man starts over one line, tick by tick as the looper asks. */
	private static List<String> play(ManContext mc, OrchParams p, OrchContext c) {
		List<String> notes = new ArrayList<>();
		// One call per tick over one line, e.g. 2 tacts of 16 make 32 ticks.
		for (c.time = 0; c.time < p.lines_len_in_tacts * p.tact_size; c.time++) {
			Note n = mc.nextNote(p, c);
			if (n != null) notes.add(n.duration + ":" + n.tone);
		}
		// Ends the line, so the next line can copy the notes just played.
		mc.endLine(p, c);
		return notes;
	}
}
