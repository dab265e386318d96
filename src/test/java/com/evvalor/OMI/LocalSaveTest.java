/*
 * Drives Main through Robolectric to save, load and purge local orchestras and men, and to exit,
 * then reads the files written under the OMI folder of external storage. Each test starts the band
 * through Band, acts on views and chooser rows, and checks the shared Common that App.getCommon()
 * returns. addBassFromTheList puts a local copy of a pool man into the band, and cloudMenu picks a
 * row of the main page's cloud menu. The round-trip tests write orchestras, men and pools, read
 * them back and compare their toData forms.
 */
package com.evvalor.OMI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvalor.OMI.Orch.Man;
import com.evvalor.OMI.Orch.ManContext;
import com.evvalor.OMI.Orch.Melody;
import com.evvalor.OMI.Orch.OmiCaseRule;
import com.evvalor.OMI.Orch.OrchParams;
import com.evvalor.OMI.Orch.Orchestre;
import com.evvalor.OMI.Orch.Phrase;
import com.evvalor.OMI.Orch.Rhythm;
import com.evvalor.OMI.Pools.LadPool;
import com.evvalor.OMI.Pools.ManPool;
import com.evvalor.OMI.Pools.OrchPool;
import com.evvalor.OMI.Pools.VoicePool;
import com.evvalor.tools.PoolItem;
import com.evvalor.tools.Pool;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Save Local, Load Local, Purge Locals and Exit from Main, and the formats they write. */
public class LocalSaveTest extends BandTest {


	@Test
	public void saveLocalWritesTheOrchestraAndTheLocalMen() throws Exception {
		Main main = Band.start().get();
		Man bass = addBassFromTheList(main);
		cloudMenu(main, 0);
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.edit_text)).setText("");
		dlg.findViewById(R.id.alert_button_yes).performClick();
		Band.idleUntil(() -> false, 1);
		assertTrue("an empty name keeps the dialog open", dlg.isShowing());
		assertFalse(new File(omi(), "ORCH/.orh").exists());

		((EditText) dlg.findViewById(R.id.edit_text)).setText("song");
		dlg.findViewById(R.id.alert_button_yes).performClick();
		Band.idleUntil(() -> false, 1);
		assertFalse(dlg.isShowing());
		String orh = read("ORCH/song.orh");
		// The saved orchestra opens with its name line, then the ids of the five pool men followed
		// by the added Bass. Every line ends in CRLF.
		assertTrue(orh, orh.startsWith("name=Demo\r\nmans=1001,1002,1003,1004,1005," + bass.id + "\r\n"));
		assertTrue(orh, orh.contains("verse=Verse A\r\nin=100\r\n") && orh.contains("verse=Verse B\r\nin=50\r\n"));
		assertTrue(orh, orh.contains("mans=1001,1002,1003,1004,1005," + bass.id + "\r\n"));
		// manPool.loc holds a single tab-separated record, the local Bass. The pool men 1001 to
		// 1005 are not written to it.
		assertEquals("0\t5\t" + bass.id + "\t" + bass.name + "\t" + bass.fname + "\t0.9\t100\r\n", read("manPool.loc"));
		assertTrue(new File(omi(), "orchPool.loc").exists());
		// The copy's own file keeps the Bass's phrase states, as Phrase.fromString reads them.
		assertTrue(read("BANDMEN/" + bass.fname).contains("\r\nphrases=riff|50|80+anew|50|80,\r\n"));
	}

	@Test
	public void loadLocalReplacesTheCurrentOrchestra() throws Exception {
		Main main = Band.start().get();
		Orchestre demo = App.getCommon().orch;
		demo.name = "Song";
		demo.params[1].mutes[2] = true;
		// The song is written with a changed name and mute, then both are restored in memory.
		// After loading, "Song" and the set mute can only have come from the file.
		demo.saveOrch("song.orh");
		demo.name = "Demo";
		demo.params[1].mutes[2] = false;
		// A third verse, selected on the orchestra page, that the song does not have.
		main.goTo(Main.PAGE_PROP);
		Band.idleUntil(() -> false, 1);
		// The new third verse becomes the selected one. The song has only two verses, so the check
		// at the end shows the selection is back on Verse A after the load.
		main.findViewById(R.id.verse_add).performClick();
		main.goTo(Main.PAGE_MAIN);

		cloudMenu(main, 1);
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.choose_list);
		// The row is found by file name because its place in the list is not fixed. If song.orh is
		// missing, pos stays at -1 and the click cannot select it.
		int pos = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((PoolItem) list.getAdapter().getItem(i)).fname.equals("song.orh")) pos = i;
		shadowOf(list).performItemClick(pos);
		assertTrue(Band.idleUntil(Band::loaded, 30));
		Orchestre song = App.getCommon().orch;
		// Loading builds a new Orchestre rather than changing the one already in use.
		assertNotSame(demo, song);
		assertEquals("Song", song.name);
		assertEquals(2, song.params.length);
		assertTrue(song.params[1].mutes[2]);
		main.goTo(Main.PAGE_PROP);
		Band.idleUntil(() -> false, 1);
		assertEquals("Verse A", ((TextView) main.findViewById(R.id.verse_edit)).getText().toString());
	}

	@Test
	public void purgeLocalsRemovesTheLocalMenAndTheirFiles() throws Exception {
		Main main = Band.start().get();
		Man bass = addBassFromTheList(main);
		// saveLocals first writes the Bass's file, so the purge has a file to delete.
		App.getCommon().saveLocals();
		assertTrue(new File(omi(), "BANDMEN/" + bass.fname).exists());

		cloudMenu(main, 5);
		assertNull(App.getCommon().manPool.get(bass.id));
		// Only the five pool men remain once the local copy is gone.
		assertEquals(5, App.getCommon().manPool.size());
		assertFalse(new File(omi(), "BANDMEN/" + bass.fname).exists());
		assertFalse(new File(omi(), "manPool.loc").exists());
	}

	@Test
	public void exitSavesTheCurrentOrchestraAndTheNextStartLoadsIt() throws Exception {
		ActivityController<Main> controller = Band.start();
		Main main = controller.get();
		Man bass = addBassFromTheList(main);
		// This mute exists only in memory, so finding it after the restart proves the exit wrote
		// it to current.orh.
		App.getCommon().orch.params[0].mutes[1] = true;
		// HostRunner refuses the app's request to end by throwing SecurityException with
		// EXIT_REFUSED. If the click returns normally, the app never asked, and the test fails.
		try {
			main.findViewById(R.id.btnExit).performClick();
			fail("the app did not ask to end");
		} catch (SecurityException e) {
			assertEquals(HostRunner.EXIT_REFUSED, e.getMessage());
		}
		assertTrue(main.isFinishing());
		// current.orh is only checked once the activity has been paused, stopped and destroyed.
		controller.pause().stop().destroy();
		assertTrue(read("ORCH/current.orh").startsWith("name=Demo\r\nmans=1001,1002,1003,1004,1005," + bass.id + "\r\n"));

		// The next start is a new process: no Common (App.common reset, as HostRunner does between
		// tests) and a new App, attached to the package's context and created as the system does.
		// Calling onCreate again on the old App would keep its pool flags from the first start,
		// which a new process does not have.
		App.common = null;
		App next = new App();
		// Application.attach is not public API, so it is called by reflection with the test
		// application's base context.
		ReflectionHelpers.callInstanceMethod(Application.class, next, "attach",
				ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
		next.onCreate();
		Band.start();
		Common common = App.getCommon();
		assertEquals(App.CURRENT_ORCH, common.orch.fname);
		assertEquals("Demo", common.orch.name);
		assertTrue(common.orch.params[0].mutes[1]);
		// The Bass keeps its place after the five pool men, at index 5.
		assertEquals(bass.id, common.orch.man_contexts[5].manId);
		Man back = common.manPool.get(bass.id);
		assertTrue(back.local);
		assertEquals(bass.name, back.name);
		assertEquals(bass.phrases[0].toData(), back.phrases[0].toData());
		assertEquals(Man.LOAD_COMPLETE, back.loaded);
	}

	@Test
	public void orchestreAndManWrittenAndReadAgainAreTheSame() throws Exception {
		Band.start();
		Orchestre orch = App.getCommon().orch;
		// The non-Latin name and verse title check that such text survives the write and the read.
		orch.name = "Оркестр №1";
		orch.params[1].name = "Куплет Б";
		orch.params[1].volumes[1] = 55;
		orch.params[1].mutes[0] = true;
		orch.saveOrch("copy.orh");
		Orchestre copy = new Orchestre("copy.orh");
		copy.LoadOrch();
		assertEquals(orch.name, copy.name);
		assertEquals(orch.params.length, copy.params.length);
		String demo = new String(Files.readAllBytes(new File("data", "ORCH/demo.orh").toPath()));
		for (int i = 0; i < orch.params.length; i++) {
			OrchParams a = orch.params[i], b = copy.params[i];
			// All the fields are joined into one string, so a failing comparison shows every one
			// of them at once.
			assertEquals(a.name + "|" + a.probability + "|" + a.toData() + "|" + data(a.base_melody) + "|" + data(a.line_base_melody),
					b.name + "|" + b.probability + "|" + b.toData() + "|" + data(b.base_melody) + "|" + data(b.line_base_melody));
			// Each re-read base melody must appear word for word in the shipped data/demo.orh.
			// This ties the written format to the format the app ships.
			assertTrue(demo.contains("\nbase_melody=" + data(b.base_melody) + "\r\n"));
			assertArrayEquals(a.manIds, b.manIds);
			assertArrayEquals(a.volumes, b.volumes);
			assertTrue(Arrays.equals(a.mutes, b.mutes));
		}

		// Piano, with a second phrase, each part written and read again.
		Man man = App.getCommon().manPool.get(1004);
		man.phrases = new Phrase[] { man.phrases[0], new Phrase() };
		man.phrases[1].fromString("drum|60|0+tact|40|100");
		man.saveMan("copy.man");
		Man back = new Man();
		// saveMan took a bare file name, but loadMan takes a path under /OMI/BANDMEN.
		back.loadMan("/OMI/BANDMEN/copy.man");
		assertEquals(describe(man), describe(back));
		assertTrue(describe(back).contains("RepeatLn 30/80 1 1 1 1"));

		// A state the phrase editor renamed is written as the template of its behaviours.
		Phrase edited = new Phrase();
		edited.fromString("line|100|0");
		edited.states[0].name = "Noname";
		// The data keeps "line", not the state's changed name, so toData does not write the name
		// field.
		assertEquals("line|100|0", edited.toData());
	}

	@Test
	public void theFourPoolsWriteTheRecordsTheyRead() throws Exception {
		new File(omi(), "IN").mkdirs();
		for (Pool<?> pool : new Pool<?>[] { new LadPool(), new VoicePool(), new ManPool(), new OrchPool() }) {
			String name = pool.getClass().getSimpleName();
			// The file name comes from the class name with its first letter lowered; for example,
			// LadPool reads and writes ladPool.dat.
			String file = Character.toLowerCase(name.charAt(0)) + name.substring(1) + ".dat";
			// Load and save paths are relative to the OMI folder, so the shipped file is first
			// copied into OMI/IN.
			Files.copy(new File("data", file).toPath(), new File(omi(), "IN/" + file).toPath());
			pool.load("IN/" + file);
			pool.save("IN/" + file + ".out");
			// readAllLines drops the line ends, so only the records themselves are compared.
			assertEquals(file, Files.readAllLines(new File("data", file).toPath()),
					Files.readAllLines(new File(omi(), "IN/" + file + ".out").toPath()));
		}
		// A record whose author ends the line without the tab keeps the whole author.
		Files.write(new File(omi(), "IN/o.dat").toPath(), "0\t7\tSong\tsong.orh\tAnna\r\n".getBytes());
		OrchPool orchs = new OrchPool();
		orchs.load("IN/o.dat");
		// The second field is the record's id, which is why the orchestra is looked up by 7.
		assertEquals("Anna", orchs.get(7).author);
	}

	@Test
	public void aLocalManIsLoadedOnlyFromHisFileAndOnceEachVoiceHeListsIsChecked() throws Exception {
		Band.start();
		List<Integer> results = new ArrayList<>();
		Man man = new Man();
		man.local = true;
		man.fname = "lost.man";
		man.check((r, p) -> results.add(r));
		// With no file the man never reports LOAD_COMPLETE.
		assertFalse(results.toString(), results.contains(Man.LOAD_COMPLETE)); // no file, no data
		// A voice the pool lacks beside one it has, then no voice at all.
		for (int[] voices : new int[][] { {4242, App.getCommon().voicePool.getAll().get(0).id}, {} }) {
			man.voices = voices;
			// The man is saved before each check, so the check has a file to read.
			man.saveMan(man.fname);
			results.clear();
			man.check((r, p) -> results.add(r));
			assertTrue(Arrays.toString(voices), Band.idleUntil(() -> results.contains(Man.LOAD_COMPLETE), 5));
		}
	}

	/** On the band list, btnAdd, the BASS role and the pool's Bass: a local copy joins the band. */
	private static Man addBassFromTheList(Main main) throws InterruptedException {
		main.goTo(Main.PAGE_LIST);
		Band.idleUntil(() -> false, 1);
		main.findViewById(R.id.btnAdd).performClick();
		Band.pick(5);
		Band.pick(0);
		// The added man is the last context of the orchestra.
		ManContext[] men = App.getCommon().orch.man_contexts;
		Man man = App.getCommon().manPool.get(men[men.length - 1].manId);
		assertTrue(man.local);
		main.goTo(Main.PAGE_MAIN);
		Band.idleUntil(() -> false, 1);
		return man;
	}

	private static void cloudMenu(Main main, int pos) throws InterruptedException {
		main.findViewById(R.id.main_cloud).performClick();
		Band.pick(pos);
	}

	/** Robolectric gives each test its own storage folder. */
	private static File omi() {
		return new File(Environment.getExternalStorageDirectory(), "OMI");
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(omi(), path).toPath()));
	}

	/**
	 * A missing melody becomes "null", so two missing melodies compare as equal.
	 */
	private static String data(Melody m) {
		return m == null ? "null" : m.toData();
	}

	/**
	 * Builds a one-line record of the man's voices, rhythms, melodies, phrase states and case
	 * rules. Two men that were written and read back can then be compared with a single
	 * assertEquals.
	 */
	private static String describe(Man m) {
		StringBuilder s = new StringBuilder(Arrays.toString(m.voices));
		for (Rhythm r : m.rhythms) s.append(" R").append(r.toData());
		for (Melody r : m.melodies) s.append(" M").append(r.toData());
		for (Phrase p : m.phrases) {
			s.append(" P");
			for (Phrase.PhraseState st : p.states)
				s.append(" ").append(st.name).append(" ").append(st.in).append("/").append(st.out).append(" ")
						.append(st.rithmBehav).append(" ").append(st.melodyBehav).append(" ").append(st.rithmLag).append(" ").append(st.melodyLag);
		}
		for (OmiCaseRule r : m.rules) s.append(" C").append(r.toData());
		return s.toString();
	}
}
