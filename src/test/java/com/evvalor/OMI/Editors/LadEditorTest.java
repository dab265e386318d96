/*
 * Drives the scale editor as a user reaches it: from the orchestra page's scale button, against a
 * fully loaded band. Helpers read the note labels, the key buttons' labels and private fields of
 * the editor. Band.Ear listens to what reaches the AudioTrack, so the tests check both what the
 * screen shows and what is heard. The intent of the opening is kept so that the editor's result
 * can be handed back to Main at the end.
 */
package com.evvalor.OMI.Editors;

import static com.evvalor.OMI.Editors.ManEditorTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvalor.OMI.App;
import com.evvalor.OMI.Band;
import com.evvalor.OMI.BandTest;
import com.evvalor.OMI.Main;
import com.evvalor.OMI.R;
import com.evvalor.audio.SoundEngine;
import com.evvalor.audio.Ticker;
import com.evvalor.audio.Voice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

public class LadEditorTest extends BandTest {

	private Main main;
	/**
	 * The intent Main started for a result. okReturnsTheScalesIdToTheOrchestraPage delivers the
	 * editor's result to Main against it.
	 */
	private Intent started;

	/** Opened by the orchestra page's scale button, for verse A (C Major). */
	private LadEditor open() throws Exception {
		main = Band.start().get();
		main.goTo(Main.PAGE_PROP);
		idle();
		// click comes from ManEditorTest by static import and idles the main looper after the
		// click.
		click(main, R.id.orchScale);
		started = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(LadEditor.class, started).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String scale(LadEditor ed) {
		LinearLayout p = ed.findViewById(R.id.lad_placeholder);
		String s = "";
		// Labels are joined with single spaces and the last space is trimmed. An empty placeholder
		// gives an empty string.
		for (int i = 0; i < p.getChildCount(); i++) s += ((Button) p.getChildAt(i)).getText() + " ";
		return s.trim();
	}

	@Test
	public void chooseAScaleAndAKeyNoteLabelsAndActiveKeysFollow() throws Exception {
		LadEditor ed = open();
		assertEquals("C D E F G A H", scale(ed));
		click(ed, R.id.lad_choose_btn);
		Band.pick(1);
		assertEquals("Minor", text(ed, R.id.lad_choose_btn));
		assertEquals("C D D# F G G# A#", scale(ed));
		// The assertions read btnToneN as the Nth semitone counting from C. In C Minor, btnTone4
		// is D#, the scale's third degree, so it shows "3". btnTone5 is E, which is outside the
		// scale, so it is blank.
		assertEquals("3", text(ed, R.id.btnTone4));
		assertEquals("", text(ed, R.id.btnTone5));
		click(ed, R.id.key_choose_btn);
		Band.pick(2);
		assertEquals("D", text(ed, R.id.key_choose_btn));
		assertEquals("D E F G A A# C", scale(ed));
		// In D Minor, btnTone1 (C) is the seventh degree, and btnTone2 (C#) is outside the scale.
		assertEquals("7", text(ed, R.id.btnTone1));
		assertEquals("", text(ed, R.id.btnTone2));
		// the test button plays the scale from the key note, D first
		click(ed, R.id.btnTest);
		Voice voice = (Voice) field(ed, "voice");
		// getCurrent(Voice) matches playing copies by file name, so it finds the copy the engine
		// made from the editor's voice.
		assertTrue(Band.idleUntil(() -> App.getCommon().soundEngine.getCurrent(voice) != null, 2));
		// The first note is D, two semitones above C. This is the same formula SoundEngine.speedOf
		// uses: for a voice at the engine's own rate, that is 2^(2/12), about 1.1225.
		assertEquals(Math.pow(2, 2 / 12.0) * voice.fmt.rate / SoundEngine.engine_sample_rate, App.getCommon().soundEngine.getCurrent(voice).speed, 1e-4);
	}

	@Test
	public void aScaleMissingFromThePoolCanBeChosenAnew() throws Exception {
		main = Band.start().get();
		// as the scale button passes a verse's scale id, here one the pool does not hold
		LadEditor ed = Robolectric.buildActivity(LadEditor.class, new Intent(main, LadEditor.class).putExtra(LadEditor.LAD_ID, 99)).setup().get();
		// The test button is pressed while no scale is loaded. The test only needs this not to
		// throw.
		click(ed, R.id.btnTest);
		click(ed, R.id.lad_choose_btn);
		Band.pick(1);
		// Minor chosen from nothing starts on A, which shows the key note the editor falls back
		// to.
		assertEquals("A H C D E F G", scale(ed));
	}

	@Test
	public void testPlaysTheScaleUpAndDown14Notes() throws Exception {
		LadEditor ed = open();
		Band.Ear ear = new Band.Ear();
		// Running the looper for a second lets sound already under way play out. reset then drops
		// it, so the peak counts only what the click makes.
		Band.idleUntil(() -> false, 1);
		ear.reset();
		click(ed, R.id.btnTest);
		// A peak over 1000 of a possible 32767 means a clearly audible tone, not just rounding
		// noise.
		assertTrue(ear.peak(2000) > 1000);
		Ticker ticker = (Ticker) field(ed, "ticker");
		assertTrue(ticker.isRunning());
		assertTrue(Band.idleUntil(() -> !ticker.isRunning(), 10));
		// The ticker stops itself after the last note. Seven degrees up and seven down give 14
		// steps.
		assertEquals(14, field(ed, "step"));
	}

	@Test
	public void aKeyOrAScaleButtonPlaysItsTone() throws Exception {
		LadEditor ed = open();
		Band.Ear ear = new Band.Ear();
		Band.idleUntil(() -> false, 1);
		ear.reset();
		Band.tap(ed.findViewById(R.id.btnTone1));
		assertTrue(ear.peak(2000) > 1000);
		Band.idleUntil(() -> false, 1);
		ear.reset();
		((LinearLayout) ed.findViewById(R.id.lad_placeholder)).getChildAt(4).performClick();
		assertTrue(ear.peak(2000) > 1000);
		// a key not in the scale is silent
		Band.idleUntil(() -> false, 1);
		ear.reset();
		Band.tap(ed.findViewById(R.id.btnTone2));
		// peak returns 0 only if every sample written during the whole second was zero.
		assertEquals(0, ear.peak(1000));
	}

	@Test
	public void okReturnsTheScalesIdToTheOrchestraPage() throws Exception {
		LadEditor ed = open();
		click(ed, R.id.lad_choose_btn);
		Band.pick(1);
		click(ed, R.id.btn_ok);
		ShadowActivity sa = shadowOf(ed);
		assertTrue(ed.isFinishing());
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		// With this data, the scale chosen at menu position 1 (Minor) has id 2.
		assertEquals(2, sa.getResultIntent().getIntExtra(LadEditor.LAD_ID, 0));
		// receiveResult runs Main's result handling. That handling stores the id in verse A and
		// relabels the scale button, as the next two assertions check.
		shadowOf(main).receiveResult(started, sa.getResultCode(), sa.getResultIntent());
		idle();
		assertEquals(2, App.getCommon().orch.params[0].ladId);
		assertEquals("C Minor", text(main, R.id.orchScale));
	}

	/**
	 * Only fields declared by the object's own class are found. Primitive values come back boxed,
	 * so step compares as Integer 14.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
