package com.evvalor.OMI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.evvalor.OMI.Editors.ManEditor;
import com.evvalor.OMI.Orch.Man;
import com.evvalor.OMI.Orch.ManContext;
import com.evvalor.OMI.Orch.OrchParams;
import com.evvalor.OMI.Orch.Orchestre;
import com.evvalor.tools.ArrayUtils;
import com.evvalor.views.OSlider;
import com.evvalor.views.ViewPagerPatched;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

/** The band list page: each row's buttons and slider, and the add button, tapped as a user does. */
@Config(qualifiers = "h800dp")
public class BandListTest extends BandTest {

	private Main main;
	private Orchestre orch;

	@Before
	public void showList() throws Exception {
		main = Band.start().get();
		main.goTo(Main.PAGE_LIST);
		orch = App.getCommon().orch;
		// On an 800dp-high screen enough rows are laid out that the tests can take a row as a
		// child by its index.
		assertTrue(Band.idleUntil(() -> list().getChildCount() > 3, 10));
	}

	private ListView list() {
		return main.findViewById(R.id.man_listview);
	}

	private View row(int i, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		// The child index equals the row only while the list is scrolled to the top.
		return list().getChildAt(i).findViewById(id);
	}

	private static void touch(View v, int action, float x) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 5, 0));
	}

	private Man man(int row) {
		// The row's man is looked up in the pool by the id in that row's context.
		return App.getCommon().manPool.get(orch.man_contexts[row].manId);
	}

	@Test
	public void muteTurnsTheGlowOffAndFollowsInTheVersesMutes() throws Exception {
		assertEquals(View.VISIBLE, row(1, R.id.bandman_mute_glow).getVisibility());
		Band.tap(row(1, R.id.bandman_mute));
		assertTrue(orch.man_contexts[1].mute);
		assertTrue(orch.params[orch.verseIdx].mutes[1]);
		assertEquals(View.GONE, row(1, R.id.bandman_mute_glow).getVisibility());
	}

	/** Drags the row's volume slider from its middle to a quarter of its length. */
	private OSlider slide(int row) {
		OSlider slider = (OSlider) row(row, R.id.bandman_volume);
		// Down at the middle and a move to a quarter of the width set the volume to 0.25.
		touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f);
		touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth() / 4f);
		return slider;
	}

	@Test
	public void volumeDragSetsTheVolumesAndHoldsThePager() throws Exception {
		// Verse B plays Kick, Bass and Pad: its volumes go by its own men.
		orch.verseIdx = 1;
		ViewPagerPatched pager = main.findViewById(R.id.pager);
		OSlider bass = slide(2);
		long t = SystemClock.uptimeMillis();
		// While the slider is held the pager refuses a touch; after the up it takes touches again.
		assertFalse(pager.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		touch(bass, MotionEvent.ACTION_UP, bass.getWidth() / 4f);
		assertTrue(pager.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		assertEquals(0.25f, orch.man_contexts[2].volume, 0.001f);
		// Verse B's volumes in the order of its men: only Bass changes, to 25.
		assertArrayEquals(new int[] { 100, 25, 70 }, orch.params[1].volumes);
		// Shaker is not in Verse B: only his context takes the volume.
		OSlider shaker = slide(1);
		touch(shaker, MotionEvent.ACTION_UP, shaker.getWidth() / 4f);
		assertEquals(0.25f, orch.man_contexts[1].volume, 0.001f);
		assertArrayEquals(new int[] { 100, 25, 70 }, orch.params[1].volumes);
	}

	@Test
	public void editOpensManEditorForThatRow() throws Exception {
		Band.tap(row(3, R.id.bandman_edit));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ManEditor.class.getName(), intent.getComponent().getClassName());
		// The row goes to the editor as the extra "idx".
		assertEquals(3, intent.getIntExtra("idx", -1));
	}

	@Test
	public void fireDropsTheManFromTheOrchestraAndEveryVerse() throws Exception {
		int id = orch.man_contexts[2].manId;
		Band.tap(row(2, R.id.bandman_fire));
		assertEquals(-1, ManContext.indexOf(id, orch.man_contexts));
		for (OrchParams verse : orch.params) assertEquals(-1, ArrayUtils.indexOf(id, verse.manIds));
		// Five rows before the fire, four after it.
		assertTrue(Band.idleUntil(() -> list().getAdapter().getCount() == 4, 5));
		// Verse B then plays Kick at 100 and keeps Pad at 70, muted.
		orch.verseIdx = 1;
		// prepare() rebuilds the contexts from the verse now chosen.
		orch.prepare();
		ManContext pad = orch.man_contexts[3];
		assertEquals(0.7f, pad.volume, 0.001f);
		assertTrue(pad.mute);
	}

	@Test
	public void mutateRedrawsTheFirstVoiceFromHisRole() throws Exception {
		Man man = man(3);
		// Voice 0 first, so the assertion sees the voice the mutate wrote.
		man.voices[0] = 0;
		Band.tap(row(3, R.id.bandman_mutate));
		assertEquals(App.getCommon().voicePool.getByRole(man.role, 0).get(0).id, man.voices[0]);
	}

	/** btnAdd, the role at that menu position, then the first man or voice offered. */
	private void add(int role) {
		Band.tap(main.findViewById(R.id.btnAdd));
		// The menu position is the role number: 5 for BASS, 9 for SFX, 10 for LOOP.
		Band.pick(role);
		Band.pick(0);
	}

	@Test
	public void addCopiesAPoolManOrMakesANewManOrALoopMan() throws Exception {
		int n = orch.man_contexts.length;
		// BASS: the pool has Bass, whose copy joins as a local man.
		add(5);
		// Each added man is appended, so the first one is context n.
		Man copy = man(n);
		assertTrue(copy.local);
		assertEquals(5, copy.role);
		assertNotEquals(1003, copy.id);
		assertEquals(copy.id, orch.params[orch.verseIdx].manIds[n]);
		// SFX: no man of that role, a new one on the chosen voice of the role (Scratch).
		add(9);
		Man sfx = man(n + 1);
		assertEquals(9, sfx.role);
		assertEquals(100099, sfx.voices[0]);
		// LOOP: a loop man on the chosen loop voice, saved to his own file.
		add(10);
		Man loop = man(n + 2);
		assertEquals(10, loop.role);
		assertEquals(1901, loop.voices[0]);
		// The loop man's file lies under OMI/BANDMEN on external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "OMI/BANDMEN/" + loop.fname).exists());
		assertTrue(Band.idleUntil(() -> list().getAdapter().getCount() == n + 3, 5));
	}

	@Test
	public void aNewManOfARoleWithNoManLoadsAndIsHeardOnPlay() throws Exception {
		int n = orch.man_contexts.length;
		add(9);
		Man sfx = man(n);
		// Loading runs on the app's threads; up to 20 seconds are allowed.
		assertTrue(Band.idleUntil(() -> sfx.loaded == Man.LOAD_COMPLETE, 20));
		assertTrue(sfx.local);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "OMI/BANDMEN/" + sfx.fname).exists());
		// The mock rhythm gives an SFX man no places; here he gets quarter notes on every place,
		// as the rhythm editor would give him, and only he plays.
		Arrays.fill(sfx.rhythms[0].place_probability, 100);
		sfx.rhythms[0].dur_probability[2] = 100;
		// Every man before the new one is muted in the current verse.
		for (int i = 0; i < n; i++) orch.params[orch.verseIdx].mutes[i] = true;
		Band.Ear ear = new Band.Ear();
		main.findViewById(R.id.btnStart).performClick();
		// Non-zero only once the SFX man's notes reach the track.
		assertTrue(ear.peak(10000) > 0);
		// The second click stops the band again.
		main.findViewById(R.id.btnStart).performClick();
	}

	@Test
	public void aLoopJoinsTheCurrentVerseAtHisVolume() throws Exception {
		orch.verseIdx = 1;
		add(10);
		ManContext loop = orch.man_contexts[orch.man_contexts.length - 1];
		// Added to the current verse only, not to verse A.
		assertEquals(-1, ArrayUtils.indexOf(loop.manId, orch.params[0].manIds));
		orch.prepare();
		assertFalse(loop.mute);
		assertEquals(1f, loop.volume, 0.001f);
	}
}
