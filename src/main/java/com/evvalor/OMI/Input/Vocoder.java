/*
 * Records the microphone while the level view is held and adds the take to the running
 * orchestration as a loop. onResume starts an AudioRecorder that delivers 1024-sample blocks at 16
 * kHz to recorderTask, which draws a level, starts recording once pressed is set and the looper is
 * at the start of a line, and appends copies of each block to chunks while recording. Touching
 * down sets pressed and starts at once if the looper is stopped; lifting calls recordStop, which
 * joins the chunks into a 16-bit mono voice, registers it with a new loop Man and adds that man to
 * the orchestration in realtime.
 */
package com.evvalor.OMI.Input;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evvalor.Enums;
import com.evvalor.OMI.App;
import com.evvalor.OMI.Orch.Man;
import com.evvalor.OMI.R;
import com.evvalor.audio.AudioRecorder;
import com.evvalor.audio.Voice;
import com.evvalor.audio.WavFormat;
import com.evvalor.tools.EventBus;
import com.evvalor.tools.PoolItem;
import com.evvalor.views.LevelView;

import java.util.ArrayList;
import java.util.Arrays;

public class Vocoder extends Activity 
{

    private LevelView levelView;
    private ImageView recordingMark;

    private ArrayList<Chunk> chunks;
    /**
     * Also written into the recorded voice's format, so playback rate matches the capture rate.
     */
    private static final int SAMPLE_RATE = 16000;

    private boolean pressed = false;
    private boolean recording = false;
    /**
     * Set while a block is processed; a block arriving meanwhile is dropped, from the recording as
     * well.
     */
    private boolean busy ;
    int width;
    int height;

    private AudioRecorder audioRecorder;
    private AudioRecorder.AudioRecordReady recorderTask;

    private double[] re = new double[BLOCK_SIZE];
    private double[] im = new double[BLOCK_SIZE];

    private static final double ANAL_THRESHOLD = 0.5;
    /**
     * The level sums indices 8 to 79 of each block, 72 values.
     */
    private static final int ANAL_MIN = 8;
    private static final int ANAL_MAX = 80;

    private static int BLOCK_SIZE = 1024; 
    /**
     * Static fields initialize in order, so this is 512 when computed; later changes to BLOCK_SIZE
     * would not update it.
     */
    public static int BLOCK_SIZE_PROCESS = BLOCK_SIZE/2; 

    private double[] magnitude = new double[BLOCK_SIZE_PROCESS];

    private EventBus.EventBusListener visualizerListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Display display = getWindowManager().getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();
        // requestWindowFeature has to come before setContentView, which is why it precedes the
        // layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView( R.layout.input_voice);

        levelView = (LevelView) findViewById(R.id.level_view);
        recordingMark = (ImageView) findViewById(R.id.recording_mark);

        recorderTask = new AudioRecorder.AudioRecordReady()
            {

                public void onReady(short[] buffer, int size)
                {
                    if( !busy)
                    {
                        busy = true;
                        
                        for (int i = 0; i < size; i++)
                        {
                            // Scales 16-bit samples to [-1, 1): -32768 becomes -1.0 and 16384
                            // becomes 0.5.
                            re[i] = buffer[i] / 32768.0;
                            im[i] = 0.0;
                        }

                        //Analisys here 

                        double max = -1;
                        double level = 0;
                        
                        for (int i = 0; i < BLOCK_SIZE_PROCESS; i++)
                        {
                            // With im always 0 this is the absolute sample value, so level is the
                            // sum of |sample| over the band and max is the largest |sample| in the
                            // first 512.
                            magnitude[i] = Math.sqrt(re[i] * re[i]
                                    + im[i] * im[i]);

                            if (max < magnitude[i]) max = magnitude[i];

                            if (i >= ANAL_MIN && i < ANAL_MAX)
                            {
                                level += magnitude[i];
                            }                            
                        }
                        
                        levelView.show(level, ANAL_THRESHOLD);

                        
                        //0. checking what the brigade is starting
                        if(pressed && !recording)
                        {
                           // A block (64 ms) spans several ticks of time_quant ms, so the line start is
                           // caught while it lies within the last block, not only at time 0.
                           if(App.getCommon().looper.isRunning() && App.getCommon().orch.getOrchContext().time * App.getCommon().orch.getParams().time_quant < BLOCK_SIZE * 1000 / SAMPLE_RATE)
                           {
                               recordStart();
                           }
                        }
                        //1. Writing
                        if (recording)
                        {
                            // Runs in the same call as recordStart, so the block that caught the
                            // line start is the first one recorded.
                            recordPut(buffer, size);
                        }
                        
                        busy = false;
                    }
                }
            };

        levelView.setOnTouchListener(new View.OnTouchListener()
            {

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        pressed = true;
                        levelView.clear();

                        // With the looper stopped there is no line to wait for, so recording
                        // starts at once; otherwise the gear mark shows the wait.
                        if(!App.getCommon().looper.isRunning())
                        {
                            recordStart();
                        }
                        else
                        {
                            recordingMark.setImageResource(R.drawable.omi_gear);
                        }
                        return true;
                    }
                    // A second finger lifting also ends the take.
                    if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL
                            || event.getAction() == MotionEvent.ACTION_POINTER_UP)
                    {
                        pressed = false;
                        recordStop();
                        return true;
                    }

                    return false;
                }
            });

    }

    private void recordStart()
    {
        // A fresh list per take; recordStop nulls it afterwards.
        chunks = new ArrayList<Chunk>();
        recording = true;
        recordingMark.setImageResource(R.drawable.check_on);
    }

    private void recordPut(short[] d, int size)
    {
        chunks.add(new Chunk(d, size));
    }

    private void recordStop()
    {
        recording = false;
        recordingMark.setImageResource(R.drawable.check_off);

        // chunks is null when the press ended before recording began, or on a stop after a
        // previous one already consumed the take; an empty list, from a take shorter than one
        // block, still yields a zero-length voice.
        if (chunks == null)
        {
            App.alert("Nothing recorder");
        }
        else
        {
            int summ = 0;

            // Lengths are in samples: three 1024-sample chunks give 3072 samples, 6144 bytes at 16
            // bits and 0.192 s at 16 kHz.
            for (Chunk c : chunks)
                summ += c.data.length;

            Voice voice = new Voice();
            voice.id = voice.makeId();
            voice.data = new short[summ];
            int pos = 0;
            for (Chunk c : chunks)
            {
                System.arraycopy(c.data, 0, voice.data, pos,
                        c.data.length);
                pos += c.data.length;
            }

            // Cleared so a stop with no new start reaches the alert instead of reusing this take.
            chunks = null;

            voice.fmt = new WavFormat.WavFileFormat();
            voice.fmt.bits = 16;
            voice.fmt.channels = 1;
            voice.fmt.rate = SAMPLE_RATE;
            voice.fmt.sizeBytes = summ * 2;
            voice.fmt.sizeFrames = summ;

            voice.size = voice.fmt.sizeFrames;

            voice.assertSize();

            voice.type = Voice.TYPE_STATIC;
            voice.name = "recorded" + voice.id;
            voice.fname = voice.name + ".wav";

            // STATE_FINISH (5) is one of the states the keyboard treats as playable.
            voice.loaded = Voice.STATE_FINISH; // Ready to use

            // Previewed only when the looper is stopped.
            if (!App.getCommon().looper.isRunning())
            {
                App.getCommon().soundEngine.play(voice, 0);
            }

                
            // The voice is pooled before the man lists its id, and the man is pooled before
            // addManRealtime receives man.id.
            App.getCommon().voicePool.add(voice);
            
            Man man = new Man();
            man.CreateMockMan(Enums.ROLE_LOOP,App.getCommon().orch.getParams());
            man.loaded=PoolItem.LOAD_COMPLETE;
            man.voices[0] = voice.id;
            App.getCommon().manPool.add(man);

            App.getCommon().orch.addManRealtime(man.id);
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A new recorder is created on every resume and stopped in onPause.
        audioRecorder = new AudioRecorder(BLOCK_SIZE, SAMPLE_RATE);
        audioRecorder.setOnBlockReady(recorderTask);
        audioRecorder.start();

        visualizerListener = new EventBus.EventBusListener()
        {
            public void tick(final int command, final Object obj)
            {
                runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {

                            if (command == App.COMMAND_LOADING)
                            {
                            }
                        }
                    });
            }
        };

        // Registered on each resume and removed in onPause.
        App.getCommon().eventBus.addListener(visualizerListener);

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        audioRecorder.stop();
        App.getCommon().eventBus.removeListener(visualizerListener);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private static class Chunk
    {
        short[] data;

        Chunk(short[] d, int size)
        {
            // Keeps its own copy of the first size samples, so the stored take doesn't depend on
            // what later happens to the delivered buffer.
            data = Arrays.copyOf(d, size);

        }
    }

}
