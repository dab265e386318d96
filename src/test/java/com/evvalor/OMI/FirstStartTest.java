/*
 * Runs the app's first start against the served data tree. It checks that files.dat lists every
 * served file, that the pool and demo orchestra files match their served sizes, and that the pools
 * and the Demo orchestra load, with five men on the band list. Sample loading is then checked
 * three ways: a missing file reports STATE_ERROR, a stereo WAV with an odd LIST chunk loads whole,
 * and WavFormat reads the same bytes from a gzip stream. collect walks the local data directory to
 * build the paths expected in files.dat.
 */
package com.evvalor.OMI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import com.evvalor.OMI.Orch.Man;
import com.evvalor.OMI.Orch.ManContext;
import com.evvalor.audio.Voice;
import com.evvalor.audio.WavFormat;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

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
		// Tabs on both sides make the path match a whole field, so a path that is only the end of
		// another does not pass.
		for (String path : served) assertTrue(path, list.contains("\t" + path + "\t"));
		for (String pool : new String[] { "ladPool.dat", "manPool.dat", "orchPool.dat", "voicePool.dat", "ORCH/demo.orh" })
			assertTrue(pool, new File(omi, pool).length() == new File("data", pool).length());

		assertEquals(2, common.ladPool.getIds().size());
		assertEquals(5, common.manPool.getIds().size());
		assertEquals(1, common.orchPool.getIds().size());
		assertEquals(8, common.voicePool.getIds().size());
		assertEquals("Demo", common.orch.name);
		// loaded counts the five men of the Demo that finished loading.
		assertEquals(5, common.orch.loaded);

		// The band list, swiped to, shows each man of the ORCH file by role and name.
		main.goTo(Main.PAGE_LIST);
		// The condition never holds, so this idles for the whole wait while the page swipe
		// settles.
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

	@Test
	public void aSampleLoadsWholeOrReportsItsFailure() throws Exception {
		// A sample the server lacks: the check reports the error and the voice is not left loading.
		Voice lost = new Voice();
		lost.fname = "lost.wav";
		// -1 marks that no report has come yet; the callback overwrites it with the check's
		// result.
		int[] reported = { -1 };
		lost.check((result, path) -> reported[0] = result);
		assertTrue(Band.idleUntil(() -> reported[0] != -1, 10));
		assertEquals(Voice.STATE_ERROR, reported[0]);
		assertEquals(Voice.STATE_ERROR, lost.loaded);

		// A 16-bit stereo sample with an odd-sized LIST chunk (and its pad byte) before the data.
		short[] pcm = new short[4000];
		for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin(i * 0.37) * (i % 2 == 0 ? 1 : -0.5));
		// The header is 54 bytes: 12 for RIFF, 24 for the fmt chunk, 10 for LIST (8 of header, one
		// byte, one pad) and 8 for the data header.
		ByteBuffer wav = ByteBuffer.allocate(54 + 2 * pcm.length).order(ByteOrder.LITTLE_ENDIAN);
		// The byte rate 88200 is 22050 Hz × 2 channels × 2 bytes, and the block align is 4.
		wav.put("RIFF".getBytes()).putInt(wav.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 2).putInt(22050).putInt(88200).putShort((short) 4).putShort((short) 16)
				.put("LIST".getBytes()).putInt(1).put((byte) 'x').put((byte) 0).put("data".getBytes()).putInt(2 * pcm.length);
		for (short s : pcm) wav.putShort(s);
		File file = new File(Environment.getExternalStorageDirectory(), "OMI/SAMPLES/stereo.wav");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), wav.array());
		Voice stereo = new Voice();
		stereo.fname = "stereo.wav";
		stereo.LoadWavAsync();
		// Waits until loading leaves STATE_WAIT, whatever the outcome, so the next assert can tell
		// success from error.
		Band.idleUntil(() -> stereo.loaded != Voice.STATE_WAIT, 10);
		assertEquals(Voice.STATE_FINISH, stereo.loaded);
		// Samples stay interleaved and must equal pcm exactly, which holds only if the LIST chunk
		// and its pad byte are stepped over.
		assertArrayEquals(pcm, Arrays.copyOf(stereo.data, pcm.length));

		// The same file from a stream that gives its bytes a little at a time, as a gzip does.
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) { out.write(wav.array()); }
		byte[] data = WavFormat.readWavPcm(new GZIPInputStream(new ByteArrayInputStream(gz.toByteArray())));
		// readWavPcm must return the raw bytes after the 54-byte header, even though the gzip
		// stream hands them over a little at a time.
		assertArrayEquals(Arrays.copyOfRange(wav.array(), 54, wav.capacity()), data);
	}

	/**
	 * Builds each file's path relative to the data directory, with "/" between parts, in the form
	 * files.dat is searched for.
	 */
	private static void collect(File dir, String prefix, List<String> out) {
		for (File f : dir.listFiles())
			if (f.isDirectory()) collect(f, prefix + f.getName() + "/", out);
			else out.add(prefix + f.getName());
	}
}
