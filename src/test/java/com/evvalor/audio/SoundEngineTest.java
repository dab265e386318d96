package com.evvalor.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvalor.OMI.App;
import com.evvalor.OMI.Band;
import com.evvalor.OMI.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class SoundEngineTest {

	@Test
	public void playPitchStopAndLoop() throws Exception {
		Band.Ear ear = new Band.Ear();
		SoundEngine engine = App.getCommon().soundEngine;
		Voice shot = Band.tone(44100, 8000, false), loop = Band.tone(2205, 8000, true);

		// A played copy reaches the AudioTrack as non-silent bytes.
		int id = engine.play(shot, 0);
		assertTrue(ear.peak(2000) > 4000);
		// A null voice plays nothing and gives -1.
		assertEquals(-1, engine.play(null, 0));

		// An octave up steps twice as fast through the sample; an octave down half as fast.
		float speed = engine.getCurrent(shot).speed;
		engine.stopVoice(id);
		assertNull(engine.getCurrent(shot));
		int up = engine.play(shot, 12);
		assertEquals(2 * speed, engine.getCurrent(shot).speed, 1e-6);
		// changeSpeed sets the pitch rather than adding to it. From +12, a change to −12 gives
		// speed / 2, where adding would give the original speed.
		engine.changeSpeed(up, -12);
		assertEquals(speed / 2, engine.getCurrent(shot).speed, 1e-6);

		// Stopped copies fall silent.
		engine.play(shot, 0);
		// Stopping by voice rather than by id ends that voice's copy.
		engine.stopVoice(shot);
		assertNull(engine.getCurrent(shot));
		// The first wait lets sound already queued play out. Only the second window has to be
		// silent.
		Thread.sleep(300);
		ear.reset();
		Thread.sleep(300);
		assertEquals(0, ear.peak(0));

		// A loop voice (0.1 s) starts again at its end; a one-shot of the same length is gone.
		int looping = engine.play(loop, 0);
		Voice once = Band.tone(2205, 8000, false);
		engine.play(once, 0);
		// 600 ms is six lengths of the 0.1 s tone, long enough for the one-shot to end and the
		// loop to restart.
		Thread.sleep(600);
		assertNotNull(engine.getCurrent(loop));
		assertNull(engine.getCurrent(once));
		engine.stopVoice(looping);
		assertNull(engine.getCurrent(loop));
	}
}
