/*
 * Plays the band in Robolectric with native graphics, so views can be drawn to bitmaps. The tests
 * check what a user sees and hears: the play labels, the verse title, the debug trace, the gear
 * animation, the bridge mark and whether the verse view is drawn. Sound is judged by Band.Ear peak
 * readings taken after reset. Some tests swap App's random source for one that always returns 0
 * and call switchContext directly. They then idle the UI to see each page react to the verse
 * change.
 */
package com.evvalor.OMI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvalor.OMI.Editors.ManEditor;
import com.evvalor.OMI.Orch.OrchLooper;
import com.evvalor.OMI.Orch.OrchParams;
import com.evvalor.OMI.Orch.Orchestre;
import com.evvalor.tools.OndyRandom;
import com.evvalor.views.VerseStruc;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** Play and stop the band from the main page and from an editor's top bar, on the stand-in's band. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest extends BandTest {

	@Test
	public void playOnTheMainPageSoundsTheBandAndShowsTheVerseUntilPressedAgain() throws Exception {
		Band.Ear ear = new Band.Ear();
		Main main = Band.start().get();
		Button play = main.findViewById(R.id.btnStart);
		TextView title = main.findViewById(R.id.poetry_title);
		TextView trace = main.findViewById(R.id.debug_view);
		View gear = main.findViewById(R.id.gear);
		VerseStruc verse = main.findViewById(R.id.visualizer);
		OrchLooper looper = App.getCommon().looper;

		ear.reset();
		play.performClick();
		assertTrue(looper.isRunning());
		assertEquals("[]", play.getText().toString());
		assertTrue(Band.idleUntil(() -> "Verse A".contentEquals(title.getText()), 10));
		assertTrue(ear.peak(5000) > 500);
		assertTrue(Band.idleUntil(() -> !blank(verse), 10));
		// The trace must be a single pair in parentheses, with Com, L-1 or T-1 on each side of the
		// colon.
		assertTrue(Band.idleUntil(() -> trace.getText().toString().matches("\\((Com|L-1|T-1):(Com|L-1|T-1)\\)"), 5));
		assertNotNull(gear.getAnimation());

		play.performClick();
		assertFalse(looper.isRunning());
		assertEquals(">", play.getText().toString());
		assertNull(gear.getAnimation());
		Thread.sleep(100);
		ear.reset();
		assertEquals(0, ear.peak(1000));
	}

	@Test
	public void theTopPlayOfAnEditorStartsAndStopsTheBand() throws Exception {
		Main main = Band.start().get();
		main.goTo(Main.PAGE_LIST);
		ListView men = main.findViewById(R.id.man_listview);
		assertTrue(Band.idleUntil(() -> men.getChildCount() > 0, 5));
		View edit = men.getChildAt(0).findViewById(R.id.bandman_edit);
		edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertNotNull(intent);
		ManEditor editor = Robolectric.buildActivity(ManEditor.class, intent).setup().get();
		Button top = editor.findViewById(R.id.topPlay);
		assertEquals(">", top.getText().toString());

		top.performClick();
		assertTrue(App.getCommon().looper.isRunning());
		assertEquals("||", top.getText().toString());
		top.performClick();
		assertFalse(App.getCommon().looper.isRunning());
		assertEquals(">", top.getText().toString());
	}

	@Test
	public void aBridgeShowsItsMarkAndBlanksTheVerseViewUntilTheNextVerse() throws Exception {
		Main main = Band.start().get();
		Button play = main.findViewById(R.id.btnStart);
		TextView title = main.findViewById(R.id.poetry_title);
		View mark = main.findViewById(R.id.bridge_mark);
		VerseStruc verse = main.findViewById(R.id.visualizer);
		OrchParams a = App.getCommon().orch.params[0];

		play.performClick();
		assertTrue(Band.idleUntil(() -> "Verse A".contentEquals(title.getText()) && !blank(verse), 10));
		a.lines_num = 1; // the fragment ends with this line, and a bridge of two tacts follows
		a.bridge_size = 2;
		// Changing verse A while it plays ends its fragment after this line. The two-tact bridge
		// then shows the mark and the title Bridge with the verse view all black, until a new
		// verse hides the mark and draws again.
		assertTrue(Band.idleUntil(() -> mark.getVisibility() == View.VISIBLE && "Bridge".contentEquals(title.getText()), 10));
		assertTrue(blank(verse));
		assertTrue(Band.idleUntil(() -> mark.getVisibility() == View.GONE && title.getText().toString().startsWith("Verse ") && !blank(verse), 10));
		play.performClick();
	}

	@Test
	public void aVerseChangeReachesTheMainListAndOrchestraPages() throws Exception {
		Main main = Band.start().get();
		TextView title = main.findViewById(R.id.poetry_title);
		LinearLayout tabs = main.findViewById(R.id.verse_base);
		Orchestre orch = App.getCommon().orch;
		App.getCommon().random = new OndyRandom() {
			@Override
			public int get(int limit) {
				return 0; // every verse tried wins
			}
		};

		orch.switchContext(); // as the looper does at a fragment's end
		Band.idleUntil(() -> false, 0);
		assertEquals("Verse B", title.getText().toString());
		main.goTo(Main.PAGE_LIST);
		Band.idleUntil(() -> false, 0);
		orch.switchContext();
		Band.idleUntil(() -> false, 0);
		assertTrue(App.getCommon().statusPool.getAll().contains("Verse A 100"));
		main.goTo(Main.PAGE_PROP);
		Band.idleUntil(() -> false, 0);
		orch.switchContext();
		Band.idleUntil(() -> false, 0);
		assertEquals(View.INVISIBLE, tabs.getChildAt(0).findViewById(R.id.verse_mark).getVisibility());
		assertEquals(View.VISIBLE, tabs.getChildAt(1).findViewById(R.id.verse_mark).getVisibility());
	}

	@Test
	public void aChangeToAVerseWithNoMenReachesTheListPage() throws Exception {
		Main main = Band.start().get();
		Orchestre orch = App.getCommon().orch;
		// Verse B with every man taken out, as the orchestra page's member dialog leaves it
		orch.params[1].manIds = new int[0];
		orch.params[1].volumes = new int[0];
		orch.params[1].mutes = new boolean[0];
		App.getCommon().random = new OndyRandom() {
			@Override
			public int get(int limit) {
				return 0;
			}
		};
		main.goTo(Main.PAGE_LIST);
		Band.idleUntil(() -> false, 0);
		orch.switchContext();
		Band.idleUntil(() -> false, 0);
		assertTrue(App.getCommon().statusPool.getAll().contains("Verse B"));
	}

	/** Whether the view, drawn as it is now, shows nothing but its black ground. */
	private static boolean blank(View v) {
		// The bitmap is at least 1 by 1, so a view that has not been laid out is still drawn and
		// scanned. Any pixel other than opaque black, transparent ones included, counts as drawn
		// content.
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) != Color.BLACK) return false;
		return true;
	}
}
