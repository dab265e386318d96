package com.evvalor.OMI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.evvalor.OMI.fragments.ListFragment;
import com.evvalor.OMI.fragments.MainFragment;
import com.evvalor.OMI.fragments.OrchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Without BandTest, no data server runs for this class.
 */
@RunWith(HostRunner.class)
public class MainStartTest {

	@Test
	public void withoutTheServerMainStartsOnTheMockOrchestraWithItsPagesAndSoundEngine() throws Exception {
		Band.Ear ear = new Band.Ear();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// No data server runs for this class: every download fails, and the app settles on its
		// mock orchestra, one verse and no men, the only orchestra of the pool.
		assertTrue(Band.idleUntil(() -> App.getCommon().orch != null, 10));
		assertEquals(1, App.getCommon().orch.params.length);
		assertEquals(0, App.getCommon().orch.man_contexts.length);
		assertEquals(1, App.getCommon().orchPool.getIds().size());
		assertTrue(App.getCommon().manPool.getIds().isEmpty());
		assertTrue("the mock orchestra is complete", Band.idleUntil(Band::loaded, 10));
		// Play runs the looper on it.
		int[] ticks = {0};
		// Counts events with command 88; more than two within the limit shows play goes on.
		App.getCommon().eventBus.addListener((command, obj) -> { if (command == 88) ticks[0]++; });
		main.findViewById(R.id.btnStart).performClick();
		assertTrue(Band.idleUntil(() -> ticks[0] > 2, 5));
		main.findViewById(R.id.btnStart).performClick();
		ViewPager pager = main.findViewById(R.id.pager);

		// instantiateItem gives each page's fragment, checked at its page index.
		assertTrue(pager.getAdapter().instantiateItem(pager, Main.PAGE_LIST) instanceof ListFragment);
		assertTrue(pager.getAdapter().instantiateItem(pager, Main.PAGE_MAIN) instanceof MainFragment);
		assertTrue(pager.getAdapter().instantiateItem(pager, Main.PAGE_PROP) instanceof OrchFragment);
		assertTrue(pager.getCurrentItem() == Main.PAGE_MAIN);
		// a change of the pages' data keeps each page in its place, with its views
		View page = main.findViewById(R.id.btnStart);
		pager.getAdapter().notifyDataSetChanged();
		Band.idleUntil(() -> false, 1);
		// The same view object: the change did not rebuild the main page.
		assertSame(page, main.findViewById(R.id.btnStart));
		assertNotNull(main.findViewById(R.id.btnStart));
		assertNotNull(main.findViewById(R.id.man_listview));
		assertNotNull(main.findViewById(R.id.orchname_edit));

		// The engine that App started mixes into its AudioTrack: a voice played through it is heard.
		assertTrue(App.getCommon().soundEngine.play(Band.tone(2000, 1000, false), 0) > 0);
		assertTrue(ear.peak(2000) > 500);
	}
}
