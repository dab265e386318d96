package com.evvalor.OMI;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.evvalor.audio.Voice;
import com.evvalor.audio.WavFormat;
import com.evvalor.stubs.DataServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the app's first start against the stand-in data server, as a user starts it.
 */
public class Band {

	/** The stand-in data server on this machine, serving the app's content folder data/. */
	public static DataServer server() throws Exception {
		// The folder is taken relative to the directory the tests run in.
		return DataServer.start(new File("data"));
	}

	/** Lets the app's own threads and the main looper run until done() or the seconds pass. */
	public static boolean idleUntil(BooleanSupplier done, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			// Runs what the app's threads posted to the main looper; they go on working during the
			// sleep.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// A last check after the deadline counts a condition that came true during the final
		// sleep.
		return done.getAsBoolean();
	}

	/** Starts Main and waits until the orchestra is loaded with every man's voices (state 5). */
	public static ActivityController<Main> start() throws InterruptedException {
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		if (!idleUntil(Band::loaded, 30)) throw new AssertionError("orchestra not loaded");
		return main;
	}

	public static boolean loaded() {
		return App.getCommon().orch != null && App.getCommon().orch.loaded == 5;
	}

	/** A finger's tap on the view: down and up at its corner, then the main looper runs. */
	public static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point inside the view, 50 ms apart, so it counts as a tap and
		// not a drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the item at pos of the app's menu or choose dialog on screen. */
	public static void pick(int pos) {
		// Runs the looper first so that a dialog opened by the previous tap is showing.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.choose_list);
		shadowOf(list).performItemClick(pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A mono 22050 Hz voice of a 441 Hz tone, frames long, at that amplitude. */
	public static Voice tone(int frames, int amplitude, boolean loop) {
		Voice v = new Voice();
		v.fmt = new WavFormat.WavFileFormat(1, 1, 22050, 16, (long) frames);
		v.data = new short[frames];
		// 441 Hz at 22050 Hz is exactly 50 samples per period.
		for (int i = 0; i < frames; i++) v.data[i] = (short) (amplitude * Math.sin(2 * Math.PI * 441 * i / 22050));
		// size counts samples; for mono that equals the frames.
		v.size = frames;
		v.type = loop ? Voice.TYPE_WAV_LOOP : Voice.TYPE_STATIC;
		// The engine finds and stops copies by file name, so the name carries the kind and the
		// length.
		v.fname = (loop ? "loop" : "tone") + frames + ".wav";
		v.makeId();
		return v;
	}

	/** Listens at the AudioTrack: the loudest 16-bit sample written since the last reset. */
	public static class Ear implements ShadowAudioTrack.OnAudioDataWrittenListener {
		/**
		 * Volatile because the audio thread writes it and the test thread reads it.
		 */
		private volatile int peak;

		public Ear() {
			ShadowAudioTrack.addAudioDataListener(this);
		}

		@Override
		public void onAudioDataWritten(android.media.AudioTrack track, byte[] data, android.media.AudioFormat format) {
			int p = 0;
			for (int i = 0; i + 1 < data.length; i += 2)
				p = Math.max(p, Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))));
			// Only grows between resets, so a loud block is not lost among later quiet ones.
			peak = Math.max(peak, p);
		}

		public void reset() {  peak = 0;  }

		/** Waits up to the given milliseconds for a non-silent block; returns the peak so far. */
		public int peak(int ms) throws InterruptedException {
			long end = System.currentTimeMillis() + ms;
			while (peak == 0 && System.currentTimeMillis() < end) Thread.sleep(10);
			return peak;
		}
	}
}
