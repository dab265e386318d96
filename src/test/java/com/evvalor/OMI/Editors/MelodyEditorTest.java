/*
 * Drives the melody editor under Robolectric, opened either from a man's ManEditor or from the
 * orchestra page. It checks that grid taps and preset buttons change the Melody the band holds,
 * and that the test buttons play the melody and mark the cell just played. The grid is read
 * through its adapter, where cell position is row * 7 + column, so asserts on m.data and on
 * cell(ed, pos) look at the same value.
 */
package com.evvalor.OMI.Editors;

import static com.evvalor.OMI.Editors.ManEditorTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.widget.GridView;
import android.widget.TextView;

import com.evvalor.OMI.App;
import com.evvalor.OMI.Band;
import com.evvalor.OMI.BandTest;
import com.evvalor.OMI.Main;
import com.evvalor.OMI.Orch.Melody;
import com.evvalor.OMI.R;

import org.junit.Test;

import java.util.Arrays;

public class MelodyEditorTest extends BandTest {

	/**
	 * Row of the man passed to ManEditorTest.open, used the same way as PIANO and BASS.
	 */
	static final int PAD = 4;

	/** The base melody of that man, opened from his ManEditor. */
	private MelodyEditor open(int row) throws Exception {
		ManEditor ed = ManEditorTest.open(Band.start().get(), row);
		click(ed, R.id.man_melody);
		return next(ed, MelodyEditor.class);
	}

	private static String cell(MelodyEditor ed, int pos) {
		GridView grid = ed.findViewById(R.id.melody_grid);
		// Asks the adapter for a fresh view of that cell and reads its value text, so this sees
		// what the grid shows rather than the model.
		return ((TextView) grid.getAdapter().getView(pos, null, grid).findViewById(R.id.melody_value)).getText().toString();
	}

	/** Positions of the grid's cells shown marked. */
	private static String marked(MelodyEditor ed) {
		GridView grid = ed.findViewById(R.id.melody_grid);
		String s = "";
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView v = grid.getAdapter().getView(i, null, grid).findViewById(R.id.melody_value);
			// Each cell background must be a ColorDrawable for this cast; cells in the marked
			// colour are listed space-separated and trimmed, so a single marked cell reads as
			// "18".
			if (((ColorDrawable) v.getBackground()).getColor() == 0x99DD0000) s += i + " ";
		}
		return s.trim();
	}

	@Test
	public void aTapOnACellMovesWeightToItWithinItsRow() throws Exception {
		MelodyEditor ed = open(PIANO);
		Melody m = man(PIANO).melodies[0];
		GridView grid = ed.findViewById(R.id.melody_grid);
		// Row 2, column 3 of the seven-column grid is position 17, the cell read back at the end.
		shadowOf(grid).performItemClick(2 * 7 + 3);
		idle();
		// The tapped cell gains weight and column 0 of the same row gives some up, yet the row
		// still sums to 100; row 3 is checked at its own value.
		assertEquals(20, m.data[2][3]);
		assertEquals(13, m.data[2][0]);
		assertEquals(100, Arrays.stream(m.data[2]).sum());
		assertEquals(14, m.data[3][3]);
		assertEquals("20", cell(ed, 17));
	}

	@Test
	public void theEightPresets() throws Exception {
		MelodyEditor ed = open(PIANO);
		Melody m = man(PIANO).melodies[0];
		int[] buttons = { R.id.btn_preset_stay, R.id.btn_preset_up, R.id.btn_preset_dn, R.id.btn_preset_flat,
				R.id.btn_preset_random, R.id.btn_preset_arpeggio, R.id.btn_preset_gold, R.id.btn_preset_tonika };
		for (int i = 0; i < 8; i++) {
			click(ed, buttons[i]);
			Melody expected = new Melody(7);
			// Preset codes are taken as consecutive from PRESET_STAY, so button i must match
			// PRESET_STAY + i.
			expected.preset(Melody.PRESET_STAY + i);
			for (int r = 0; r < 7; r++) assertArrayEquals("preset " + (i + 1), expected.data[r], m.data[r]);
		}
		click(ed, R.id.btn_preset_up);
		assertEquals("100", cell(ed, 1));
		assertEquals("0", cell(ed, 0));
	}

	@Test
	public void testPlaysTheMelodyAndMarksTheCellJustPlayed() throws Exception {
		MelodyEditor ed = open(PAD);
		Band.Ear ear = new Band.Ear();
		// The condition never holds, so this only lets the app run for the whole wait before the
		// ear is reset.
		Band.idleUntil(() -> false, 1);
		ear.reset();
		click(ed, R.id.btn_test);
		// The Pad goes 0 -> 2 -> 4 -> 0: cells 2, 18 and 28
		assertTrue(Band.idleUntil(() -> marked(ed).equals("18"), 5));
		assertTrue(ear.peak(2000) > 1000);
		// single is the peak of one melody; the accord must beat it by half again, so a single
		// peak of 1200 sets the bar at 1800.
		int single = ear.peak(1000);
		click(ed, R.id.btn_test);
		Band.idleUntil(() -> false, 1);
		ear.reset();
		click(ed, R.id.btn_test_accord);
		assertTrue(Band.idleUntil(() -> marked(ed).equals("28"), 5));
		Band.idleUntil(() -> false, 1);
		assertTrue(ear.peak(1000) > single * 3 / 2);
		click(ed, R.id.btn_test_accord);
	}

	@Test
	public void fromTheOrchestraPageItEditsAVersesBaseAndLineBaseMelody() throws Exception {
		Main main = Band.start().get();
		main.goTo(Main.PAGE_PROP);
		idle();
		click(main, R.id.man_base);
		MelodyEditor ed = next(main, MelodyEditor.class);
		// params[0] is the first verse; its base melody holds 40 at row 0, column 0, and the tap
		// on cell 3 moves weight so that column 3 holds 32.
		Melody base = App.getCommon().orch.params[0].base_melody;
		assertEquals(40, base.data[0][0]);
		assertEquals("40", cell(ed, 0));
		shadowOf((GridView) ed.findViewById(R.id.melody_grid)).performItemClick(3);
		idle();
		assertEquals(32, base.data[0][3]);
		click(main, R.id.man_line_base);
		ed = next(main, MelodyEditor.class);
		click(ed, R.id.btn_preset_up);
		// After the up preset, column 1 of row 0 holds 100, as in theEightPresets, here on the
		// line base melody.
		assertEquals(100, App.getCommon().orch.params[0].line_base_melody.data[0][1]);
	}
}
