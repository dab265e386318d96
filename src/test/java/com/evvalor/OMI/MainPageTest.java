/*
 * Starts Main through Band before each test and taps its buttons and menu rows as a user would.
 * After each tap it runs the main looper so the posted work is done. The tests then check which
 * activity was started, what the chooser lists and marks, whether the panels show or hide, and
 * which page Back returns to. started() takes the next started intent and turns it into its class.
 */
package com.evvalor.OMI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvalor.OMI.Input.Drums;
import com.evvalor.OMI.Input.Keyboard;
import com.evvalor.OMI.Input.Scratch;
import com.evvalor.OMI.Input.Shaker;
import com.evvalor.OMI.Input.Thermen;
import com.evvalor.OMI.Input.Vocoder;
import com.evvalor.OMI.Orch.Man;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The main page's menus and Main's own buttons, tapped as a user does. */
public class MainPageTest extends BandTest {

	private Main main;

	@Before
	public void start() throws Exception {
		main = Band.start().get();
	}

	private void tap(View v) {
		v.performClick();
		// Runs the work the click posted to the main looper before the test checks its result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView menu() {
		return ShadowDialog.getLatestDialog().findViewById(R.id.choose_list);
	}

	private Class<?> started() {
		// getNextStartedActivity removes the intent it returns, so each call sees only the next
		// activity started. It returns null when no activity was started.
		Intent intent = shadowOf(main).getNextStartedActivity();
		try {
			return intent == null ? null : Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The menu row's name, and whether its picture is the check mark. */
	private String row(int pos, boolean[] checked) {
		// With no view to reuse, the adapter builds a fresh row for this position.
		View v = menu().getAdapter().getView(pos, null, menu());
		// Drawables loaded from the same resource share one ConstantState. Comparing those states
		// tells whether the row shows check_on.
		checked[0] = ((ImageView) v.findViewById(R.id.choose_item_picture)).getDrawable().getConstantState()
				== main.getResources().getDrawable(R.drawable.check_on).getConstantState();
		return ((TextView) v.findViewById(R.id.choose_item_text)).getText().toString();
	}

	@Test
	public void instrumentsMenuOpensEachInstrument() {
		// Row 5 starts no activity, so its expected class is null.
		Class<?>[] opens = { Keyboard.class, Drums.class, Shaker.class, Scratch.class, Vocoder.class, null, Thermen.class };
		for (int i = 0; i < opens.length; i++) {
			tap(main.findViewById(R.id.btnInput));
			assertEquals(7, menu().getAdapter().getCount());
			Band.pick(i);
			assertEquals(opens[i], started());
		}
	}

	@Test
	public void shuffleOpensShuffleActivity() {
		tap(main.findViewById(R.id.btnShuffle));
		assertEquals(ShuffleActivity.class, started());
	}

	@Test
	public void pickAndShareListsThePoolsMarkingLocalMenAndLoadedVoices() {
		// A copy of a pool man is a local man, as the band list adds him.
		Man copy = new Man(App.getCommon().manPool.get(1003));
		App.getCommon().manPool.add(copy);
		boolean[] checked = new boolean[1];
		tap(main.findViewById(R.id.btnMusList));
		Band.pick(0);
		// The five pool men plus the local copy make six rows.
		assertEquals(6, menu().getAdapter().getCount());
		assertEquals("Kick", row(0, checked));
		assertFalse(checked[0]);
		assertEquals(copy.name, row(5, checked));
		assertTrue(checked[0]);
		// The dialog is closed so that the next getLatestDialog returns the new menu.
		ShadowDialog.getLatestDialog().dismiss();
		tap(main.findViewById(R.id.btnMusList));
		Band.pick(1);
		assertEquals(App.getCommon().voicePool.size(), menu().getAdapter().getCount());
		// The men's voices are loaded with the band; no man plays Sine, Scratch or the loop.
		for (int i = 0; i < App.getCommon().voicePool.size(); i++) {
			String name = row(i, checked);
			// Every voice except Sine, Scratch and Beat loop must show the check mark.
			assertEquals(name, !name.equals("Sine") && !name.equals("Scratch") && !name.equals("Beat loop"), checked[0]);
		}
	}

	@Test
	public void helpAndAboutPanelsShowAndHideOnTap() {
		for (int[] ids : new int[][] { { R.id.btnHelp, R.id.help_panel }, { R.id.btnAbout, R.id.about_panel } }) {
			View panel = main.findViewById(ids[1]);
			assertEquals(View.GONE, panel.getVisibility());
			tap(main.findViewById(ids[0]));
			assertEquals(View.VISIBLE, panel.getVisibility());
			tap(panel);
			assertEquals(View.GONE, panel.getVisibility());
		}
	}

	@Test
	public void settingsOpens() {
		tap(main.findViewById(R.id.btnSettings));
		// peek leaves the intent in place, so started() can still take it. The same intent is then
		// used to build Settings.
		Intent intent = shadowOf(main).peekNextStartedActivity();
		assertEquals(Settings.class, started());
		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
		// Children in the content view show that Settings inflated its layout.
		assertTrue(((android.view.ViewGroup) settings.findViewById(android.R.id.content)).getChildCount() > 0);
	}

	@Test
	public void backReturnsToTheMainPage() {
		main.goTo(Main.PAGE_LIST);
		shadowOf(Looper.getMainLooper()).idle();
		main.onBackPressed();
		assertEquals(Main.PAGE_MAIN, main.getPage());
	}
}
