package com.evvalor.OMI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import com.evvalor.OMI.Orch.Man;
import com.evvalor.OMI.Orch.ManContext;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FirstStartTest extends BandTest {

	@Test
	public void firstStartDownloadsAndLoadsTheBand() throws Exception {
		Main main = Band.start().get();
		Common common = App.getCommon();

		// files.dat lists every served file, and each one the band needed was saved.
		File omi = new File(Environment.getExternalStorageDirectory(), "OMI");
		String list = new String(Files.readAllBytes(new File(omi, "files.dat").toPath()));
		List<String> served = new ArrayList<>();
		collect(new File("data"), "", served);
		for (String path : served) assertTrue(path, list.contains("\t" + path + "\t"));
		for (String pool : new String[] { "ladPool.dat", "manPool.dat", "orchPool.dat", "voicePool.dat", "ORCH/demo.orh" })
			assertTrue(pool, new File(omi, pool).length() == new File("data", pool).length());

		assertEquals(2, common.ladPool.getIds().size());
		assertEquals(5, common.manPool.getIds().size());
		assertEquals(1, common.orchPool.getIds().size());
		assertEquals(8, common.voicePool.getIds().size());
		assertEquals("Demo", common.orch.name);
		assertEquals(5, common.orch.loaded);

		// The band list, swiped to, shows each man of the ORCH file by role and name.
		main.goTo(Main.PAGE_LIST);
		Band.idleUntil(() -> false, 1);
		ListAdapter rows = ((ListView) main.findViewById(R.id.man_listview)).getAdapter();
		assertEquals(5, rows.getCount());
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, null);
			ManContext c = (ManContext) rows.getItem(i);
			Man man = common.manPool.get(c.manId);
			assertEquals(man.name, ((TextView) row.findViewById(R.id.bandman_name)).getText().toString());
			assertTrue(((TextView) row.findViewById(R.id.bandman_role)).getText().length() > 0);
			assertEquals(Man.LOAD_COMPLETE, man.loaded);
		}
	}

	private static void collect(File dir, String prefix, List<String> out) {
		for (File f : dir.listFiles())
			if (f.isDirectory()) collect(f, prefix + f.getName() + "/", out);
			else out.add(prefix + f.getName());
	}
}
