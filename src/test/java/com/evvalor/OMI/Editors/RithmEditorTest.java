/*
 * Opens the Bass's base rhythm from his ManEditor and checks that each duration button and each
 * place slider writes straight into that Rhythm, with the labels following the values. It also
 * checks that the rhythm, melody and phrase editors close when they are started with no man
 * chosen.
 */
package com.evvalor.OMI.Editors;

import static com.evvalor.OMI.Editors.ManEditorTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvalor.OMI.Band;
import com.evvalor.OMI.BandTest;
import com.evvalor.OMI.Orch.Rhythm;
import com.evvalor.OMI.R;
import com.evvalor.views.OSlider;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class RithmEditorTest extends BandTest {

	/** The base rhythm of the Bass, opened from his ManEditor. */
	private RithmEditor open() throws Exception {
		ManEditor ed = ManEditorTest.open(Band.start().get(), BASS);
		click(ed, R.id.man_rithm);
		return next(ed, RithmEditor.class);
	}

	@Test
	public void durationButtonsMoveWeightToTheirLengthKeepingTheSum() throws Exception {
		RithmEditor ed = open();
		Rhythm r = man(BASS).rhythms[0];
		// The total before any click; every click must keep it, so a length can gain weight only
		// by taking it from the others.
		int sum = Arrays.stream(r.dur_probability).sum();
		int[] buttons = { R.id.btn11, R.id.btn12, R.id.btn14, R.id.btn18, R.id.btn16, R.id.btn32, R.id.btn64 };
		int[] labels = { R.id.lab11, R.id.lab12, R.id.lab14, R.id.lab18, R.id.lab16, R.id.lab32, R.id.lab64 };
		for (int i = 0; i < 7; i++) {
			int before = r.dur_probability[i];
			click(ed, buttons[i]);
			assertTrue("length " + i, r.dur_probability[i] > before);
			assertEquals(sum, Arrays.stream(r.dur_probability).sum());
			// The label beside each button must show the new probability as plain digits.
			assertEquals("" + r.dur_probability[i], ((TextView) ed.findViewById(labels[i])).getText().toString());
		}
	}

	@Test
	public void aPlaceSliderSetsThatPositionsProbability() throws Exception {
		RithmEditor ed = open();
		Rhythm r = man(BASS).rhythms[0];
		// Child 5 of the placeholder is the slider for position 5, which starts at 0.
		OSlider s = (OSlider) ((LinearLayout) ed.findViewById(R.id.sliders_placeholder)).getChildAt(5);
		assertEquals(0, r.place_probability[5]);
		long t = SystemClock.uptimeMillis();
		// A press and a lift a quarter of the way down the slider, which must give a value over
		// 60; x is arbitrary.
		s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, s.getHeight() / 4f, 0));
		s.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, s.getHeight() / 4f, 0));
		assertTrue(s.getValue() > 60);
		assertEquals(s.getValue(), r.place_probability[5]);
		// The neighbouring position stays 0, so only the touched slider's place changes.
		assertEquals(0, r.place_probability[4]);
	}

	@Test
	public void withoutAManTheRhythmMelodyAndPhraseEditorsClose() throws Exception {
		Band.start();
		// Band.start gets the app ready but chooses no man, so each editor built bare must already
		// be finishing.
		assertTrue(Robolectric.buildActivity(RithmEditor.class).create().get().isFinishing());
		assertTrue(Robolectric.buildActivity(MelodyEditor.class).create().get().isFinishing());
		assertTrue(Robolectric.buildActivity(PhraseEditor.class).create().get().isFinishing());
	}
}
