package com.evvalor.OMI;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.evvalor.OMI.fragments.ListFragment;
import com.evvalor.OMI.fragments.MainFragment;
import com.evvalor.OMI.fragments.OrchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HostRunner.class)
public class MainStartTest {

	@Test
	public void mainStartsWithItsThreePagesAndARunningSoundEngine() throws Exception {
		Band.Ear ear = new Band.Ear();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ViewPager pager = main.findViewById(R.id.pager);

		assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof ListFragment);
		assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof MainFragment);
		assertTrue(pager.getAdapter().instantiateItem(pager, 2) instanceof OrchFragment);
		assertTrue(pager.getCurrentItem() == Main.PAGE_MAIN);
		assertNotNull(main.findViewById(R.id.btnStart));
		assertNotNull(main.findViewById(R.id.man_listview));
		assertNotNull(main.findViewById(R.id.orchname_edit));

		// The engine that App started mixes into its AudioTrack: a voice played through it is heard.
		assertNotNull(App.getCommon());
		assertTrue(App.getCommon().soundEngine.play(Band.tone(2000, 1000, false), 0) > 0);
		assertTrue(ear.peak(2000) > 500);
	}
}
