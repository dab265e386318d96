/*
 * Makes the pad a multitouch theremin: each finger starts its own looped sine voice whose speed
 * follows the finger's height. Per-finger state lives in sounds, keyed by pointer id; the touch
 * thread creates, retargets and removes entries, while a timer thread running every 10 ms between
 * onResume and onPause moves each value a tenth of the way to its target and sends it to the
 * engine, giving a glide. Every access to sounds is synchronized on the activity, and stopSounds
 * holds the same monitor.
 */
package com.evvalor.OMI.Input;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvalor.Enums;
import com.evvalor.OMI.App;
import com.evvalor.OMI.Main;
import com.evvalor.OMI.R;
import com.evvalor.audio.Voice;

import java.util.Timer;
import java.util.TimerTask;

public class Thermen extends Activity
{

    private Voice voice;
  
    private boolean chromatic = true;
    
    private TextView  info;
    private LinearLayout pad;
    
    /**
     * Each tick closes a tenth of the remaining gap, so after n ticks 0.9^n of it is left: a
     * 3-unit gap shrinks to about 1.05 after 10 ticks, or 100 ms.
     */
    private static final float INERTION_VALUE = 10f;
    private static final long INERTION_TIMER_RATE = 10;
    private static final float BASE_TONE = -12;
    private static final float BASE_VOLUME = 0.7f;
    private static final float UPTUNE_AT_START = 3;
    private static final float SCREEN_VOLUME_RATIO = 0.01f;
    private static final float SCREEN_TONE_RATIO = 0.05f;
    
    private SparseArray<TSound> sounds = new SparseArray<TSound>();  
    
    private Timer  timer    ;
    private TimerTask    timerTask;
    
    private class TSound
    {
        /**
         * -1 until play returns an engine id.
         */
        public int    voice_id = -1;
        /**
         * target is where the finger points and value is what the timer last sent to the engine;
         * only the timer moves value.
         */
        private float target;
        private float value;
        public float volume;
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.input_thermen);
        
        // These fields are set on the object the pool hands back, making it a looping WAV voice at
        // volume 0.8.
        voice = App.getCommon().voicePool.getAny(Enums.SINE_ID,Enums.ROLE_PAD);
        voice.role = Enums.ROLE_LOOP;
        voice.type = Voice.TYPE_WAV_LOOP;
        voice.volume = 0.8f;
              
        
        Button btnChromatic = (Button) findViewById(R.id.chromatic_switch);
        btnChromatic.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v)
            {
                chromatic = !chromatic;
                  
                Button btn = (Button)v;
                btn.setText(chromatic?"chromatic":"natural");  
                
                Log.e("+++", "Cange level: Loop's voice is not found (1)");
                
            }});

        info = (TextView) findViewById(R.id.info);
        info.setText("Tap and Shift!");
        
        pad = (LinearLayout) findViewById(R.id.pad);
        pad.setOnTouchListener(new View.OnTouchListener()
        {
            
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN 
                || event.getAction() == MotionEvent.ACTION_POINTER_1_DOWN
                || event.getAction() == MotionEvent.ACTION_POINTER_DOWN
                || event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN
                || event.getAction() == MotionEvent.ACTION_POINTER_3_DOWN)
                {             
                    float pos = event.getY(event.getActionIndex()); 
                    TSound sound = new TSound();
                    // Each finger gets a separate playback of note 12, so several fingers sound
                    // together.
                    sound.voice_id = App.getCommon().soundEngine.play(voice,12);
                    // Target speed is -12 + (screenHeight - y) * 0.05: on a 1280-pixel screen the
                    // bottom edge gives -12 and the top edge gives -12 + 64 = 52.
                    sound.target = BASE_TONE + (Main.getScreenHeight()-pos)*SCREEN_TONE_RATIO;
                    // The engine is set to target at once while value starts 3 below it, so the
                    // first tick sends target - 2.7 and the speed glides back up toward target.
                    sound.value = sound.target-UPTUNE_AT_START;
                    // Volume runs from 0.7 at the bottom edge to 0.69 at the top, since the height
                    // fraction is scaled by 0.01.
                    sound.volume = BASE_VOLUME-SCREEN_VOLUME_RATIO*(Main.getScreenHeight()-pos)/Main.getScreenHeight();
                    
                    App.getCommon().soundEngine.changeSpeed(sound.voice_id, sound.target);
                    App.getCommon().soundEngine.changeVolume(sound.voice_id, sound.volume);
                    
                    synchronized(Thermen.this)
                    {
                        // Stored under the pointer id, which stays fixed for the finger's gesture
                        // while its index may change.
                        sounds.append(event.getPointerId(event.getActionIndex()),sound);
                    }
                }
                
                if(event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_POINTER_1_UP
                || event.getAction() == MotionEvent.ACTION_POINTER_UP
                || event.getAction() == MotionEvent.ACTION_POINTER_2_UP
                || event.getAction() == MotionEvent.ACTION_POINTER_3_UP)
                {
                    int key = event.getPointerId(event.getActionIndex());
                    // Read under the lock too: the timer thread's size and keyAt compact the map.
                    TSound sound;
                    synchronized(Thermen.this)
                    {
                        sound = sounds.get(key);
                    }
                    // No entry exists for a finger whose down matched none of the codes above,
                    // such as one with pointer index 3 or more.
                    if(sound == null)return true;
                    
                    App.getCommon().soundEngine.stopVoice(sound.voice_id);
                    
                    synchronized(Thermen.this)
                    {
                        sounds.delete(key);
                    }
                }
                
                // A cancelled gesture lifts every finger at once.
                if(event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    stopSounds();
                }
                
                if(event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    synchronized(Thermen.this)
                    {
                    // A move event carries every active pointer, so each is looked up by its id;
                    // only the target changes here and the timer performs the glide.
                    for(int i=0;i<event.getPointerCount();i++)
                    {
                        int key = event.getPointerId(i);
                        TSound sound = sounds.get(key);
                        if(sound != null)
                        {
                            float pos = event.getY(i); 
                            
                            sound.target = BASE_TONE + (Main.getScreenHeight()-pos)*SCREEN_TONE_RATIO;
                        }
                    }
                    }
                }
                
                return true;
            
            }
        });
    }
    
    /**
     * Stops every finger's voice and forgets them all.
     */
    private synchronized void stopSounds()
    {
        for(int i=0; i<sounds.size();i++)
            App.getCommon().soundEngine.stopVoice(sounds.valueAt(i).voice_id);
        sounds.clear();
    }
    
    @Override
    public void onDestroy()
    {
        // The timer is already cancelled by onPause, so this only silences and clears the
        // remaining voices.
        stopSounds();
        super.onDestroy();
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();   
        
        // A new Timer is made on every resume because a cancelled Timer cannot be scheduled again.
        timer    = new Timer();
        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                synchronized(Thermen.this)
                {
                for(int i=0; i<sounds.size();i++)
                {
                    int key = sounds.keyAt(i);
                    TSound sound = sounds.get(key);
                 
                    // Entries already at their target send nothing.
                    if(sound.target != sound.value)
                    {
                    sound.value = sound.value + (sound.target - sound.value)/INERTION_VALUE;

                    App.getCommon().soundEngine.changeSpeed(sound.voice_id, sound.value);
                    }
                }
                }
            }
        };
        
        // Runs on the timer's own thread, not the UI thread, hence the lock around sounds.
        timer.scheduleAtFixedRate(timerTask, 0, INERTION_TIMER_RATE);
    }
    
    @Override
    protected void onPause()
    {
        timer.cancel()    ;
        timerTask.cancel();
        super.onPause();
    }
    
}
