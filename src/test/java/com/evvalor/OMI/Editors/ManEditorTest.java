/*
 * Drives the man editor as the app opens it, through a row's edit button on the band list. Each
 * test starts the band anew, changes one thing on screen and then checks the Man in the pool. The
 * static helpers open, idle, man, click and next are shared with the other editor tests through
 * static import. click idles after every press so that posted view updates land before a view is
 * read. next checks which activity was started before building it.
 */
package com.evvalor.OMI.Editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evvalor.OMI.App;
import com.evvalor.OMI.Band;
import com.evvalor.OMI.BandTest;
import com.evvalor.OMI.Main;
import com.evvalor.OMI.Orch.Man;
import com.evvalor.OMI.Orch.OmiCaseRule;
import com.evvalor.OMI.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ManEditorTest extends BandTest {

	/**
	 * Row indexes in the band list, which are also indexes into orch.man_contexts.
	 */
	static final int KICK = 0, BASS = 2, PIANO = 3;

	/** Main with the band, the band list shown; the edit of that row opens ManEditor as the app does. */
	static ManEditor open(Main main, int row) throws Exception {
		main.goTo(Main.PAGE_LIST);
		ListView list = main.findViewById(R.id.man_listview);
		// setSelection scrolls so that the row gets a view. The list only holds views for visible
		// rows.
		list.setSelection(row);
		Band.idleUntil(() -> list.getLastVisiblePosition() >= row, 5);
		// The child index is the row less the first visible position. For example, row 5 with
		// position 2 first on screen is child 3.
		Band.tap(list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.bandman_edit));
		// getNextStartedActivity takes the intent off the queue, so a later call sees only
		// activities started after this one.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ManEditor.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ManEditor.class, intent).setup().get();
	}

	static void idle() {
		// Runs the main looper's tasks that are due now. Unlike Band.idleUntil, it does not wait
		// for the app's own threads.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static Man man(int row) {
		return App.getCommon().manPool.get(App.getCommon().orch.man_contexts[row].manId);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The class is checked before setup, so a wrong activity fails here rather than inside its
		// own startup.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	@Test
	public void chooseRole() throws Exception {
		ManEditor ed = open(Band.start().get(), BASS);
		click(ed, R.id.man_role);
		Band.pick(4);
		assertEquals(4, man(BASS).role);
		assertEquals(com.evvalor.Enums.RoleNames[4], ((Button) ed.findViewById(R.id.man_role)).getText().toString());
	}

	@Test
	public void caseFlagsSelectOrMakeARuleShownInTheTable() throws Exception {
		ManEditor ed = open(Band.start().get(), BASS);
		LinearLayout table = ed.findViewById(R.id.cases_table);
		// Two rows are expected: the base case and the man's second rule.
		assertEquals(2, table.getChildCount());
		// last-line matches the man's second rule; last-note then gives a case with no rule
		click(ed, R.id.man_check_line);
		assertEquals("=base Voice", ((Button) ed.findViewById(R.id.man_voice)).getText().toString());
		click(ed, R.id.man_check_note);
		click(ed, R.id.man_check_tact);
		click(ed, R.id.man_voice);
		Band.pick(0);
		// No rule had last-note, last-tact and last-line together, so choosing a voice made a
		// third rule.
		OmiCaseRule r = man(BASS).rules[2];
		assertTrue(r.last_note && r.last_tact && r.last_line);
		assertEquals(3, table.getChildCount());
		// a tap on a row selects its case again
		table.getChildAt(1).performClick();
		idle();
		// The selected row gets this background colour and the others get none, so the background
		// tells which case is selected.
		assertEquals(0x6600ff33, ((android.graphics.drawable.ColorDrawable) table.getChildAt(1).getBackground()).getColor());
		assertEquals(null, table.getChildAt(2).getBackground());
	}

	@Test
	public void chooseAVoiceForTheCase() throws Exception {
		ManEditor ed = open(Band.start().get(), BASS);
		click(ed, R.id.man_check_line);
		click(ed, R.id.man_voice);
		Band.pick(0);
		Man m = man(BASS);
		assertEquals(1, m.rules[1].voice_res);
		// voice_res 1 points at voices[1], which now holds the chosen pool voice's id.
		assertEquals(1501, m.voices[1]);
		assertEquals("Bass", ((Button) ed.findViewById(R.id.man_voice)).getText().toString());
		assertEquals(View.VISIBLE, ed.findViewById(R.id.del_voice).getVisibility());
	}

	@Test
	public void rhythmMelodyAndPhraseEditorsAddTheCasesOwn() throws Exception {
		ManEditor ed = open(Band.start().get(), PIANO);
		Man m = man(PIANO);
		click(ed, R.id.man_check_line);
		click(ed, R.id.man_rithm);
		assertNotNull(next(ed, RithmEditor.class));
		click(ed, R.id.man_melody);
		assertNotNull(next(ed, MelodyEditor.class));
		click(ed, R.id.man_phrase);
		assertNotNull(next(ed, PhraseEditor.class));
		OmiCaseRule r = m.rules[1];
		assertEquals(1, r.rithm_res);
		assertEquals(1, r.melody_res);
		assertEquals(1, r.phrase_res);
		// Each editor gave the case its own entry at index 1, next to the base one at index 0, and
		// the rule's *_res fields point at it.
		assertEquals(2, m.rhythms.length);
		assertEquals(2, m.melodies.length);
		assertEquals(2, m.phrases.length);
		assertEquals("edit Phrase", ((Button) ed.findViewById(R.id.man_phrase)).getText().toString());
	}

	@Test
	public void deleteTheCasesOwnAndARuleRow() throws Exception {
		ManEditor ed = open(Band.start().get(), PIANO);
		Man m = man(PIANO);
		click(ed, R.id.man_check_line);
		click(ed, R.id.man_voice);
		Band.pick(0);
		click(ed, R.id.man_rithm);
		click(ed, R.id.man_melody);
		click(ed, R.id.man_phrase);
		click(ed, R.id.del_voice);
		click(ed, R.id.del_rithm);
		click(ed, R.id.del_melody);
		// A deleted voice leaves -1 in its slot, and a deleted rhythm or melody leaves null. The
		// rule keeps phrase_res while its phrase remains.
		assertEquals(-1, m.voices[1]);
		assertNull(m.rhythms[1]);
		assertNull(m.melodies[1]);
		assertEquals(View.GONE, ed.findViewById(R.id.del_melody).getVisibility());
		assertEquals(1, m.rules[1].phrase_res);
		// the last of the case's own goes, and the rule, now empty, with it
		click(ed, R.id.del_phrase);
		assertNull(m.phrases[1]);
		// With the phrase gone the rule owns nothing, so only the base rule is left.
		assertEquals(1, m.rules.length);
		// a rule row's delete
		LinearLayout table = ed.findViewById(R.id.cases_table);
		click(ed, R.id.man_voice);
		Band.pick(0);
		assertEquals(2, table.getChildCount());
		// The row's own delete button removes that rule and its table row together.
		table.getChildAt(1).findViewById(R.id.del_row).performClick();
		idle();
		assertEquals(1, m.rules.length);
		assertEquals(1, table.getChildCount());
	}

	@Test
	public void aLoopManShowsOnlyHisVoiceAndChoosingAnotherRenamesHim() throws Exception {
		Main main = Band.start().get();
		main.goTo(Main.PAGE_LIST);
		idle();
		main.findViewById(R.id.btnAdd).performClick();
		idle();
		// Menu position 10 is the LOOP role, as in the band list tests.
		Band.pick(10);
		Band.pick(0);
		int row = App.getCommon().orch.man_contexts.length - 1;
		Man loop = man(row);
		// the list wires the edit once the new man is loaded
		assertTrue(Band.idleUntil(() -> loop.loaded == Man.LOAD_COMPLETE, 20));
		// The edit button of a new man works only after he has loaded, hence the wait above.
		ManEditor ed = open(main, row);
		assertEquals("LOOP", ((Button) ed.findViewById(R.id.man_role)).getText().toString());
		assertEquals("Beat loop", ((Button) ed.findViewById(R.id.man_voice)).getText().toString());
		for (int id : new int[] { R.id.case_wrapper, R.id.rth_wrapper, R.id.mel_wrapper, R.id.base_wrapper, R.id.phr_wrapper })
			assertEquals(View.GONE, ed.findViewById(id).getVisibility());
		loop.name = "old";
		click(ed, R.id.man_voice);
		Band.pick(0);
		// Choosing a voice renames the loop man after it.
		assertEquals("Beat loop", loop.name);
		assertEquals(1901, loop.voices[0]);
		// a loop man with no voice array yet opens with none shown and gets one on a choice
		loop.voices = null;
		// The editor is opened again so that it starts from the null voice array.
		ed = open(main, row);
		assertEquals("no-voice!", ((Button) ed.findViewById(R.id.man_voice)).getText().toString());
		click(ed, R.id.man_voice);
		Band.pick(0);
		assertEquals(1901, loop.voices[0]);
	}

	@Test
	public void aManWithNoVoicesOrPhrasesGetsBaseOnesFirst() throws Exception {
		Main main = Band.start().get();
		Man m = man(BASS);
		// as a man file with no voices= and no phrases= line leaves him
		m.voices = null;
		// With phrases null, pressing phrase first gives him a base array of one entry, then opens
		// the phrase editor.
		m.phrases = null;
		ManEditor ed = open(main, BASS);
		click(ed, R.id.man_phrase);
		assertEquals(1, m.phrases.length);
		assertNotNull(next(ed, PhraseEditor.class));
		click(ed, R.id.man_check_note);
		click(ed, R.id.man_voice);
		Band.pick(0);
		assertEquals(1, m.rules[2].voice_res);
		// The voice array is made with a base slot, and the new case's voice goes after it at
		// index 1.
		assertEquals(2, m.voices.length);
		assertEquals(1501, m.voices[1]);
	}

	@Test
	public void whileTheBandPlaysTheRowOfTheCaseInForceIsMarked() throws Exception {
		Main main = Band.start().get();
		ManEditor ed = open(main, KICK);
		// topPlay starts the app's looper. The wait below allows up to 40 seconds for the band to
		// reach the last line.
		click(ed, R.id.topPlay);
		assertTrue(App.getCommon().looper.isRunning());
		LinearLayout table = ed.findViewById(R.id.cases_table);
		// Verse A has 4 lines: in the last one the last-line rule (row 1) is in force
		assertTrue(Band.idleUntil(() -> table.getChildAt(1).findViewById(R.id.case_row_mark).getVisibility() == View.VISIBLE, 40));
		// Only one rule's row is marked at a time, so the base row stays invisible, not gone,
		// keeping the table's layout.
		assertEquals(View.INVISIBLE, table.getChildAt(0).findViewById(R.id.case_row_mark).getVisibility());
		// Stops the looper so that its timer does not go on into the next test.
		App.getCommon().looper.stop();
	}
}
