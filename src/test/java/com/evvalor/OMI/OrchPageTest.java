/*
 * Drives the orchestra page through Robolectric as a user would. Each test starts the app, moves
 * the pager to the properties page and waits until two verse tabs show. It then taps buttons and
 * types into dialogs, and checks both the widgets' text and the fields of the shared Orchestre
 * from App.getCommon(). The helpers tap and type idle the main looper after their clicks, so work
 * the page posts has run before the assertions. Every test leans on the setup having loaded the
 * same orchestra, named Demo, with two verses.
 */
package com.evvalor.OMI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvalor.OMI.Editors.LadEditor;
import com.evvalor.OMI.Editors.MelodyEditor;
import com.evvalor.OMI.Orch.Lad;
import com.evvalor.OMI.Orch.Melody;
import com.evvalor.OMI.Orch.OrchLooper;
import com.evvalor.OMI.Orch.OrchParams;
import com.evvalor.OMI.Orch.Orchestre;
import com.evvalor.tools.ArrayUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The orchestra page (OrchFragment, OrchProp): every button tapped as a user does. */
public class OrchPageTest extends BandTest {

	private Main main;
	private Orchestre orch;

	/**
	 * The orchestra is read after goTo, from the same App.getCommon() the page uses. Setup fails
	 * unless both verse tabs appear within the idle limit of 10, so no test starts on a
	 * half-filled page.
	 */
	@Before
	public void showOrchPage() throws Exception {
		main = Band.start().get();
		main.goTo(Main.PAGE_PROP);
		orch = App.getCommon().orch;
		assertTrue(Band.idleUntil(() -> verseTabs().getChildCount() == 2, 10));
	}

	private LinearLayout verseTabs() {
		return main.findViewById(R.id.verse_base);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * All the clicks run back to back and the main looper is idled once after them, so any posted
	 * work runs after the last tap.
	 */
	private void tap(int id, int times) {
		for (int i = 0; i < times; i++) main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the text into the text dialog on screen and taps yes. */
	private static void type(String text) {
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.edit_text)).setText(text);
		dlg.findViewById(R.id.alert_button_yes).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void renameTheOrchestraButNotToAnEmptyName() {
		tap(R.id.orchname_butt, 1);
		type("");
		assertEquals("Demo", orch.name);
		tap(R.id.orchname_butt, 1);
		type("Jam");
		assertEquals("Jam", orch.name);
		assertEquals("Jam", text(R.id.orchname_edit));
	}

	@Test
	public void addDeleteRenameAndSelectVerses() {
		tap(R.id.verse_add, 2);
		assertEquals(4, orch.params.length);
		assertEquals(4, verseTabs().getChildCount());
		tap(R.id.verse_add, 1);
		assertEquals(4, orch.params.length);
		assertEquals("Too much verses!", ShadowToast.getTextOfLatestToast());
		tap(R.id.verse_del, 3);
		assertEquals(1, orch.params.length);
		assertEquals("Verse2", orch.params[0].name);
		tap(R.id.verse_del, 1);
		assertEquals(1, orch.params.length);
		assertEquals("Cannot delete the last verse", ShadowToast.getTextOfLatestToast());
		tap(R.id.verse_add, 1);
		// Selecting the second tab makes the rename that follows act on params[1].
		verseTabs().getChildAt(1).performClick();
		tap(R.id.verse_edit, 1);
		type("Chorus");
		assertEquals("Chorus", orch.params[1].name);
		assertEquals("Chorus", text(R.id.verse_edit));
	}

	@Test
	public void withNoVersesTheVerseNotTheOrchestraCannotBeRenamed() {
		// as an orchestra file with no verse= line loads
		orch.params = new OrchParams[0];
		main.goTo(Main.PAGE_MAIN);
		main.goTo(Main.PAGE_PROP);
		Band.tap(main.findViewById(R.id.verse_edit));
		assertFalse(main.findViewById(R.id.verse_edit).isEnabled());
		assertTrue(main.findViewById(R.id.orchname_butt).isEnabled());
	}

	@Test
	public void chooseTheVerseMembers() {
		verseTabs().getChildAt(1).performClick();
		assertEquals("3/5", text(R.id.orchMen_button));
		// Picking rows 0 and 1 in the member dialog swaps one man for another. The count stays
		// 3/5, 1001 leaves the verse, and 1002 ends up in it at index 2.
		tap(R.id.orchMen_button, 1);
		Band.pick(0);
		Band.pick(1);
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3/5", text(R.id.orchMen_button));
		assertEquals(1002, orch.params[1].manIds[2]);
		assertEquals(-1, ArrayUtils.indexOf(1001, orch.params[1].manIds));
		// Verse B then plays Bass at 90, Pad muted at 70, and Shaker at 100, heard.
		orch.verseIdx = 1;
		// prepare turns the selected verse's percent volumes into fractions in man_contexts, so 90
		// becomes 0.9f, and copies its mute flags.
		orch.prepare();
		assertEquals(0.9f, orch.man_contexts[2].volume, 0.001f);
		assertTrue(orch.man_contexts[4].mute);
		assertFalse(orch.man_contexts[1].mute);
		assertEquals(1f, orch.man_contexts[1].volume, 0.001f);
	}

	@Test
	public void aNewVerseKeepsTheScaleAndPlaysTheMusiciansGivenIt() {
		tap(R.id.verse_add, 1);
		OrchParams verse = orch.params[2];
		assertSame(orch.params[0].lad, verse.lad);
		assertEquals(orch.params[0].lines_len_in_tacts, verse.lines_len_in_tacts);
		tap(R.id.orchScale, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		LadEditor scale = Robolectric.buildActivity(LadEditor.class, intent).setup().get();
		assertEquals(verse.lad.name, ((Button) scale.findViewById(R.id.lad_choose_btn)).getText().toString());
		tap(R.id.orchMen_button, 1);
		Band.pick(3);
		ShadowDialog.getLatestDialog().cancel();
		orch.verseIdx = 2;
		orch.prepare();
		assertFalse(orch.man_contexts[3].mute);
		assertTrue(orch.man_contexts[0].mute);
	}

	@Test
	public void meterAndLineMetricsWithinTheirBounds() {
		OrchParams verse = orch.params[0];
		tap(R.id.orchMetrics_tact_plus, 1);
		assertEquals(72, verse.tact_size);
		assertEquals("9/8", text(R.id.orchMetrics_tact));
		tap(R.id.orchMetrics_tact_minus, 2);
		assertEquals(56, verse.tact_size);
		tap(R.id.orchMetrics_tact, 1);
		TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.choose_title);
		assertEquals(main.getString(R.string.title_choose_meter), title.getText().toString());
		Band.pick(5);
		assertEquals(36, verse.tact_size);
		assertEquals("9/16", text(R.id.orchMetrics_tact));
		tap(R.id.orchMetrics_line_plus, 12);
		assertEquals(10, verse.lines_len_in_tacts);
		tap(R.id.orchMetrics_line_minus, 12);
		assertEquals(1, verse.lines_len_in_tacts);
		assertEquals("1", text(R.id.orchMetrics_line));
		tap(R.id.orchMetrics_lines_plus, 15);
		assertEquals(16, verse.lines_num);
		tap(R.id.orchMetrics_lines_minus, 16);
		assertEquals(2, verse.lines_num);
		assertEquals("2", text(R.id.orchMetrics_lines));
	}

	@Test
	public void tempoButtonsAndMenuReachTheLooper() throws Exception {
		OrchLooper looper = App.getCommon().looper;
		Field timer = OrchLooper.class.getDeclaredField("timer");
		timer.setAccessible(true);
		tap(R.id.btnStart, 1);
		assertTrue(looper.isRunning());
		int q = orch.params[0].time_quant;
		Object t0 = timer.get(looper);
		tap(R.id.orchTempoUp, 1);
		assertEquals(q - 1, orch.params[0].time_quant);
		// The looper restarts its timer on the new quant at its next tick.
		assertTrue(Band.idleUntil(() -> get(timer, looper) != t0 && get(timer, looper) != null, 10));
		tap(R.id.orchTempoDown, 2);
		assertEquals(q + 1, orch.params[0].time_quant);
		assertEquals("" + (q + 1), text(R.id.orchTempo));
		Object t1 = timer.get(looper);
		tap(R.id.orchTempo, 1);
		Band.pick(0);	// grave, 44 bpm: a sixteenth of a beat is 85 ms
		assertEquals(85, orch.params[0].time_quant);
		assertTrue(Band.idleUntil(() -> get(timer, looper) != t1 && get(timer, looper) != null, 10));
		tap(R.id.btnStart, 1);
		// With the band stopped, 90 taps of tempo up from 85 stop at a quant of 1.
		tap(R.id.orchTempoUp, 90);
		assertEquals(1, orch.params[0].time_quant);
	}

	/**
	 * Rethrows the checked reflection exception unchecked so the read can sit inside the idleUntil
	 * lambdas.
	 */
	private static Object get(Field f, Object o) {
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void bridgeAndProbabilityWithinTheirBounds() {
		OrchParams verse = orch.params[0];
		tap(R.id.orchBridgeUp, 4);
		assertEquals(verse.lines_len_in_tacts, verse.bridge_size);
		tap(R.id.orchBridgeDown, 4);
		assertEquals(0, verse.bridge_size);
		assertEquals("0", text(R.id.orchBridge));
		tap(R.id.orchprob_down, 101);
		assertEquals(0, verse.probability);
		tap(R.id.orchprob_up, 101);
		assertEquals(100, verse.probability);
		assertEquals("100%", text(R.id.orchprob));
	}

	@Test
	public void scaleOpensLadEditorAndItsResultSetsTheScale() {
		tap(R.id.orchScale, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(LadEditor.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("lad_id", -1));
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("lad_id", 2));
		assertEquals(2, orch.params[0].ladId);
		assertSame(App.getCommon().ladPool.get(2), orch.params[0].lad);
		assertEquals(Lad.makeLadName(orch.params[0].lad), text(R.id.orchScale));
	}

	/**
	 * Maps the request code the page sends to MelodyEditor to a field of verse 0: 803 gives the
	 * base melody and any other code gives the line base melody.
	 */
	private Melody base(int code) {
		return code == 803 ? orch.params[0].base_melody : orch.params[0].line_base_melody;
	}

	@Test
	public void editAndDeleteTheBaseAndLineBaseMelodies() {
		int[][] ids = { { R.id.man_base, R.id.del_base, 803 }, { R.id.man_line_base, R.id.del_line_base, 804 } };
		for (int[] id : ids) {
			Melody loaded = base(id[2]);
			assertNotNull(loaded);
			assertEquals(View.VISIBLE, main.findViewById(id[1]).getVisibility());
			tap(id[0], 1);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(MelodyEditor.class.getName(), intent.getComponent().getClassName());
			assertEquals(id[2], intent.getIntExtra("extraEditBase", 0));
			assertEquals(0, intent.getIntExtra("verse_idx", -1));
			assertSame(loaded, base(id[2]));
			tap(id[1], 1);
			assertNull(base(id[2]));
			assertEquals(View.GONE, main.findViewById(id[1]).getVisibility());
			// Editing a deleted base makes a new one.
			tap(id[0], 1);
			assertNotNull(base(id[2]));
			assertNotSame(loaded, base(id[2]));
		}
	}
}
