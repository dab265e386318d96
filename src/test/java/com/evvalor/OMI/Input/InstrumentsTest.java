package com.evvalor.OMI.Input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvalor.OMI.App;
import com.evvalor.OMI.Band;
import com.evvalor.OMI.BandTest;
import com.evvalor.OMI.Main;
import com.evvalor.OMI.Orch.Man;
import com.evvalor.OMI.Orch.ManContext;
import com.evvalor.OMI.R;
import com.evvalor.audio.SoundEngine;
import com.evvalor.audio.Voice;
import com.evvalor.views.LevelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The live instruments, each opened from the main page's Instruments menu with the band loaded.
 */
public class InstrumentsTest extends BandTest {

	/**
	 * JUnit makes a new instance for each test, so the band starts once per test.
	 */
	private Main main;

	/** Starts the band (once) and opens the instrument at that menu position as the app does. */
	private <T extends Activity> ActivityController<T> open(Class<T> cls, int pos) throws Exception {
		if (main == null) main = Band.start().get();
		main.findViewById(R.id.btnInput).performClick();
		Band.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5);
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.choose_list);
		// Robolectric records the started activity instead of launching it, so it is built here
		// from the same intent.
		list.performItemClick(null, pos, pos);
		android.content.Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** A touch event with pointers given as id, y pairs. */
	private static MotionEvent touch(int action, float... idY) {
		// idY holds id, y pairs, so n is the number of pointers.
		int n = idY.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = (int) idY[2 * i];
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			// x is the same for every pointer; only the y differs between them.
			pc[i].x = 10;
			pc[i].y = idY[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	private static SoundEngine engine() {  return App.getCommon().soundEngine;  }

	/** The speed of a 22050 Hz sample played that many semitones up. */
	private static float speed(float tone) {
		// 2^(tone/12) gives the pitch ratio; for example, 12 semitones doubles the speed that
		// plays 22050 Hz at the engine rate.
		return (float) Math.pow(2, tone / 12.0) * 22050 / SoundEngine.engine_sample_rate;
	}

	private static int drawableRes(View v) {
		return shadowOf(v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void keysPlayThePianoPerFingerAndNaturalDisablesKeysOutsideTheScale() throws Exception {
		Activity k = open(Keyboard.class, 0).get();
		Button[] keys = new Button[12];
		// btnTone1 to btnTone12 are keys[0] to keys[11], 0 to 11 semitones up.
		for (int i = 0; i < 12; i++) keys[i] = k.findViewById(k.getResources().getIdentifier("btnTone" + (i + 1), "id", k.getPackageName()));
		// Three fingers on three keys, each key getting its own stream as the split touch gives.
		keys[4].dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10));
		keys[7].dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 10));
		keys[0].dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 2, 10));
		// One copy of the Piano voice sounds the latest key held; when that key is lifted, it
		// falls back to the key held before it.
		assertEquals(speed(4), engine().getCurrent(25527).speed, 1e-4);
		keys[4].dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 10));
		assertEquals(speed(7), engine().getCurrent(25527).speed, 1e-4);
		keys[7].dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 10));
		assertEquals(speed(0), engine().getCurrent(25527).speed, 1e-4);
		keys[0].dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 2, 10));
		assertNull(engine().getCurrent(25527));

		// An unloaded voice alerts and loads instead of playing.
		Voice piano = App.getCommon().voicePool.get(25527);
		// Forces the unloaded state, so the next press has to load the voice instead of playing
		// it.
		piano.loaded = Voice.STATE_NO;
		keys[2].dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10));
		assertEquals("Voice is not loaded:Piano", ShadowToast.getTextOfLatestToast());
		assertNull(engine().getCurrent(25527));
		assertTrue(Band.idleUntil(() -> piano.loaded == Voice.STATE_FINISH, 20));
		keys[2].dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 10));

		// Natural: the keys outside C major go grey and play nothing; chromatic brings them back.
		Button sw = k.findViewById(R.id.chromatic_switch);
		sw.performClick();
		assertEquals("natural", sw.getText().toString());
		// Key 1 is outside C major and goes grey; key 2 is in the scale and stays white.
		assertEquals(R.drawable.key_grey, drawableRes(keys[1]));
		assertEquals(R.drawable.key_white, drawableRes(keys[2]));
		keys[1].dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10));
		assertNull(engine().getCurrent(25527));
		keys[1].dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 10));
		sw.performClick();
		assertEquals(R.drawable.key_black, drawableRes(keys[1]));
		keys[1].dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10));
		assertEquals(speed(1), engine().getCurrent(25527).speed, 1e-4);
		// An unknown voice of a role the pool has none of falls back to any voice.
		assertNotNull(App.getCommon().voicePool.getAny(4242, 3));
	}

	@Test
	public void drumOpensWithItsLayout() throws Exception {
		Activity d = open(Drums.class, 1).get();
		// The title is the first child of the layout's root.
		TextView title = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(d.getString(R.string.title_drums), title.getText().toString());
	}

	@Test
	public void shakerDrivesTheScratchVoiceWithTheAccelerometer() throws Exception {
		// Opened before any sensor is added, so the Shaker reports that the sensor is missing.
		ActivityController<Shaker> none = open(Shaker.class, 2);
		assertEquals("sensor is not present!", ((TextView) none.get().findViewById(R.id.info)).getText().toString());
		// Closed before the sensor is added, so the next opening registers a fresh listener.
		none.pause().stop().destroy();

		SensorManager sm = (SensorManager) App.getApp().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
		shadowOf(sm).addSensor(sensor);
		ActivityController<Shaker> shaker = open(Shaker.class, 2);
		Voice copy = engine().getCurrent(5479);
		// The playing copy starts at index 2000, its rest point.
		assertEquals(2000, copy.index, 0);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {6, 0, 0}).build());
		assertTrue(copy.speed > 0);
		assertTrue(Band.idleUntil(() -> copy.index > 2000, 5));
		// A reading under the threshold is rest: the voice goes back to its point, still.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {1, 0, 0}).build());
		// Index and speed are reset at once, without idling.
		assertEquals(2000, copy.index, 0);
		assertEquals(0, copy.speed, 0);
		shaker.pause();
		// Pausing the activity stops the voice.
		assertNull(engine().getCurrent(5479));
	}

	@Test
	public void scratchStartsOnTouchMovesWithTheFingerAndStopsOnLift() throws Exception {
		Activity s = open(Scratch.class, 3).get();
		// Opening the Scratch starts loading its voice; touches before the load finishes would
		// play nothing.
		assertTrue(Band.idleUntil(() -> App.getCommon().voicePool.get(100099).loaded == Voice.STATE_FINISH, 20));
		View decor = s.getWindow().getDecorView();
		decor.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 100));
		Voice copy = engine().getCurrent(100099);
		// A press alone leaves the copy still; it is moving the finger 60 pixels that gives it
		// speed.
		assertEquals(0, copy.speed, 0);
		decor.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 160));
		assertTrue(copy.speed > 0);
		decor.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 160));
		assertNull(engine().getCurrent(100099));
		// a cancelled gesture stops it too
		decor.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 100));
		decor.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, 100));
		assertNull(engine().getCurrent(100099));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void voiceRecordsFromTheMicrophoneIntoALoopMan() throws Exception {
		ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
				// A steady block alternating between +500 and -500, so every microphone read has a
				// level to draw.
				for (int i = 0; i < size; i++) buf[off + i] = (short) (i % 2 == 0 ? 500 : -500);
				return size;
			}
		});
		ActivityController<Vocoder> vocoder = open(Vocoder.class, 4);
		Activity v = vocoder.get();
		LevelView level = v.findViewById(R.id.level_view);
		ImageView mark = v.findViewById(R.id.recording_mark);
		// Microphone blocks draw the level line.
		assertTrue(Band.idleUntil(() -> lineRow(level) >= 0, 10));

		// Band stopped: holding records at once, releasing makes a voice, played once, and a loop man.
		int men = App.getCommon().orch.man_contexts.length;
		// Holding while the band is stopped records at once, as the check mark shows.
		level.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10));
		assertEquals(R.drawable.check_on, drawableRes(mark));
		// Holds for half a second of wall time, so that at least 4 * 1024 of recording is
		// gathered.
		long until = System.currentTimeMillis() + 500;
		Band.idleUntil(() -> System.currentTimeMillis() > until, 2);
		level.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 10));
		Voice rec = recorded(men);
		assertTrue(rec.size >= 4 * 1024);
		assertNotNull(engine().getCurrent(rec.id));
		// The recording plays once on release and then leaves the engine.
		assertTrue(Band.idleUntil(() -> engine().getCurrent(rec.id) == null, 5));

		// Band playing: the press waits for a line start; released before it, nothing is recorded.
		main.findViewById(R.id.btnStart).performClick();
		assertTrue(App.getCommon().looper.isRunning());
		// The man recorded while the band was stopped plays at full volume.
		assertEquals(1f, App.getCommon().orch.man_contexts[men].volume, 0.001f);
		// While the band plays, the gear shows that the press is waiting for a line start.
		level.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10));
		assertEquals(R.drawable.omi_gear, drawableRes(mark));
		level.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 10));
		assertEquals("Nothing recorder", ShadowToast.getTextOfLatestToast());
		assertEquals(men + 1, App.getCommon().orch.man_contexts.length);
		// Held on, it records from the next line start; the new loop man then plays the voice.
		level.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10));
		// orchestra time going down means a new line has started.
		int[] last = {-1, 0}; // the last time seen, line starts since the press
		assertTrue(Band.idleUntil(() -> {
			int time = App.getCommon().orch.getOrchContext().time;
			if (time < last[0]) last[1]++;
			last[0] = time;
			return drawableRes(mark) == R.drawable.check_on;
		}, 20));
		// Recording must begin no later than the first line start after the press.
		assertTrue(last[1] <= 1);
		level.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 10));
		Voice loop = recorded(men + 1);
		assertTrue(Band.idleUntil(() -> engine().getCurrent(loop.id) != null, 10));
		main.findViewById(R.id.btnStart).performClick();
		vocoder.pause();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void levelViewKeepsFollowingTheLevelAfterAViewWidthOfBlocks() {
		// 60 blocks on a view 50 pixels wide, so drawing has to go past the view's width.
		LevelView level = new LevelView(App.getApp());
		level.measure(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
		for (int i = 0; i < 60; i++) level.show(2, 0.5);
		int loud = lineRow(level);
		for (int i = 0; i < 5; i++) level.show(0, 0.5);
		// The quieter level draws its line lower, so the row number grows.
		assertTrue(lineRow(level) > loud);
	}

	/** The row of the level line. */
	private static int lineRow(LevelView level) {
		Bitmap b = ((BitmapDrawable) level.getDrawable()).getBitmap();
		// Scans the middle column from the top; the first pixel that is not zero is the line.
		for (int y = 0; y < b.getHeight(); y++) if (b.getPixel(b.getWidth() / 2, y) != 0) return y;
		return -1;
	}

	/** The voice of the loop man that the recording added after the first men. */
	private static Voice recorded(int men) {
		ManContext[] mc = App.getCommon().orch.man_contexts;
		// The recording adds exactly one man, at index men.
		assertEquals(men + 1, mc.length);
		Man man = App.getCommon().manPool.get(mc[men].manId);
		assertEquals(10, man.role);
		Voice voice = App.getCommon().voicePool.get(man.voices[0]);
		assertEquals(Voice.STATE_FINISH, voice.loaded);
		return voice;
	}

	@Test
	public void thermenPlaysTheSinePerFingerPitchedByHeight() throws Exception {
		ActivityController<Thermen> thermen = open(Thermen.class, 6);
		Activity t = thermen.get();
		View pad = t.findViewById(R.id.pad);
		int h = Main.getScreenHeight();
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, h - 100));
		Voice copy = engine().getCurrent(600666);
		// Pitch is set by height above the bottom: 100 px gives -12 + 100 x 0.05 = -7 semitones,
		// 200 px gives -2 and 300 px gives +3.
		float at100 = speed(-12 + 100 * 0.05f);
		assertTrue(Band.idleUntil(() -> Math.abs(copy.speed - at100) < at100 * 0.01, 5));
		// A second finger plays its own note; the first glides to where it moves.
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, h - 100, 1, h - 300));
		// Finger 0 moves from 100 to 200 px above the bottom, and its copy glides there.
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, h - 200, 1, h - 300));
		float at200 = speed(-12 + 200 * 0.05f);
		assertTrue(Band.idleUntil(() -> Math.abs(copy.speed - at200) < at200 * 0.01, 5));
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, h - 200, 1, h - 300));
		Voice second = engine().getCurrent(600666);
		// The second finger keeps its own copy after the first lifts.
		assertTrue(second != copy);
		float at300 = speed(-12 + 300 * 0.05f);
		assertTrue(Band.idleUntil(() -> Math.abs(second.speed - at300) < at300 * 0.01, 5));
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, h - 300));
		assertNull(engine().getCurrent(600666));
		// A cancelled gesture stops every finger's voice.
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, h - 100));
		// The second finger goes down with pointer index 1 shifted into the action.
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, h - 100, 1, h - 300));
		pad.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, h - 100, 1, h - 300));
		assertNull(engine().getCurrent(600666));
		thermen.pause();
		// The band's Pad plays a voice of his own, which the Thermen's loop leaves as it is.
		Man padMan = App.getCommon().manPool.get(1005);
		// The Pad's voice is static.
		assertEquals(Voice.TYPE_STATIC, App.getCommon().voicePool.get(padMan.voices[0]).type);
	}
}
