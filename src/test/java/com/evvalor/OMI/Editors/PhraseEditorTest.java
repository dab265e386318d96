/*
 * Opens the Piano's base phrase from his ManEditor and checks that the list rows change the Phrase
 * held by the man. The tests cover adding a template state, raising a state's in-share, cycling
 * behaviours and lags, moving the out value and deleting a state, with the in-shares kept at 100.
 * Rows are reached through row(), which scrolls the list, because only visible rows exist as child
 * views. The last test starts the band and looks for the in-force state's colour.
 */
package com.evvalor.OMI.Editors;

import static com.evvalor.OMI.Editors.ManEditorTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvalor.OMI.App;
import com.evvalor.OMI.Band;
import com.evvalor.OMI.BandTest;
import com.evvalor.OMI.Orch.Phrase;
import com.evvalor.OMI.R;

import org.junit.Test;

import java.util.Arrays;

public class PhraseEditorTest extends BandTest {

	/** The Piano's base phrase (Riff 30, RepeatLn 30, Compose 40), opened from his ManEditor. */
	private PhraseEditor open() throws Exception {
		ManEditor ed = ManEditorTest.open(Band.start().get(), PIANO);
		click(ed, R.id.man_phrase);
		return next(ed, PhraseEditor.class);
	}

	private static Phrase phrase() {
		return man(PIANO).phrases[0];
	}

	/** The list row of that state (row 0 is the header), scrolled to as a user does on a small screen. */
	private static View row(PhraseEditor ed, int state) throws Exception {
		ListView list = ed.findViewById(R.id.phrase_listview);
		// List position is state + 1 because position 0 is the header; this waits until the
		// adapter has that many rows.
		Band.idleUntil(() -> list.getCount() > state + 1, 5);
		list.setSelection(state + 1);
		Band.idleUntil(() -> list.getLastVisiblePosition() >= state + 1, 5);
		// getChildAt counts only visible children, so the position is shifted by the first visible
		// one: state 3 with position 2 first visible gives child 2.
		return list.getChildAt(state + 1 - list.getFirstVisiblePosition());
	}

	private static void tap(PhraseEditor ed, int state, int id) throws Exception {
		Band.tap(row(ed, state).findViewById(id));
	}

	@Test
	public void addAPhrasingStyleFromTheTemplates() throws Exception {
		PhraseEditor ed = open();
		click(ed, R.id.btnAdd);
		// Picks entry 1 of the chooser that the add button opens; the picked state is appended
		// after the three existing ones.
		Band.pick(1);
		assertEquals(4, phrase().states.length);
		assertEquals("Riff", phrase().states[3].name);
		assertEquals("Riff", ((TextView) row(ed, 3).findViewById(R.id.phrase_name)).getText().toString());
	}

	@Test
	public void raiseInChangeBehavioursLagsAndOut() throws Exception {
		PhraseEditor ed = open();
		Phrase.PhraseState st = phrase().states[0];
		tap(ed, 0, R.id.phrase_in);
		// The raise takes 30 to 32 and the other states give up those 2, keeping the sum at 100.
		assertEquals(32, st.in);
		assertEquals("Riff", st.name);
		assertEquals(100, Arrays.stream(phrase().states).mapToInt(s -> s.in).sum());
		tap(ed, 0, R.id.phrase_melody_lag);
		assertEquals(2, st.melodyLag);
		// Switching the melody behaviour to compose also puts its lag back to 1.
		tap(ed, 0, R.id.phrase_melody);
		assertEquals(Phrase.BEHAV_COMPOSE, st.melodyBehav);
		assertEquals(1, st.melodyLag);
		tap(ed, 0, R.id.phrase_rithm);
		assertEquals(Phrase.BEHAV_COPY_LAG_TACT, st.rithmBehav);
		tap(ed, 0, R.id.phrase_rithm_lag);
		assertEquals(2, st.rithmLag);
		tap(ed, 0, R.id.phrase_out_up);
		tap(ed, 0, R.id.phrase_out_up);
		tap(ed, 0, R.id.phrase_out_dn);
		assertEquals(81, st.out);
		assertEquals("81%", ((TextView) row(ed, 0).findViewById(R.id.phrase_out)).getText().toString());
		assertEquals("32%", ((TextView) row(ed, 0).findViewById(R.id.phrase_in)).getText().toString());
	}

	@Test
	public void removeAStateTheRestNormalized() throws Exception {
		PhraseEditor ed = open();
		click(ed, R.id.btnAdd);
		Band.pick(0);
		tap(ed, 3, R.id.phrase_in);
		// 29, 29, 39, 3: without the first, 71 in all, raised back to 100
		tap(ed, 0, R.id.phrase_del);
		assertEquals(3, phrase().states.length);
		assertEquals("RepeatLn", phrase().states[0].name);
		assertEquals(100, Arrays.stream(phrase().states).mapToInt(s -> s.in).sum());
		// The adapter counts the header too, so three states give four rows.
		assertEquals(4, ((ListView) ed.findViewById(R.id.phrase_listview)).getAdapter().getCount());
	}

	@Test
	public void whileTheBandPlaysTheStateInForceIsMarked() throws Exception {
		PhraseEditor ed = open();
		click(ed, R.id.topPlay);
		ListView list = ed.findViewById(R.id.phrase_listview);
		assertTrue(Band.idleUntil(() -> {
			// Child 0 is the header, so the scan starts at 1; any row in the in-force colour
			// passes.
			for (int i = 1; i < list.getChildCount(); i++)
				if (((ColorDrawable) list.getChildAt(i).getBackground()).getColor() == 0xFFDD0000) return true;
			return false;
		}, 20));
		// Stops the looper that topPlay started, so the band does not keep playing.
		App.getCommon().looper.stop();
	}
}
