/*
 * Plays a piano solo voice from twelve on-screen keys with multitouch. onCreate fetches the voice,
 * binds the twelve tone buttons in order and gives them one shared touch listener. A press turns
 * the button id into a key index 0–11, starts that note on the sound engine and files the engine's
 * voice id under the finger's pointer id in currentKeys; a release takes that id back out and
 * stops it. The switch button toggles between all keys and only the keys in the current
 * orchestration's lad, greying and muting the rest.
 */
package com.evvalor.OMI.Input;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.evvalor.Enums;
import com.evvalor.OMI.App;
import com.evvalor.OMI.Main;
import com.evvalor.OMI.Orch.Lad;
import com.evvalor.OMI.R;
import com.evvalor.audio.Voice;
import com.evvalor.tools.Utils;

import java.util.HashMap;

public class Keyboard extends Activity 
{
    /**
     * True shows and arms all twelve keys; the switch button flips it, and showNatural may force
     * it back to true.
     */
    private boolean chromatic = true;
    
    private Button keyboardButtons[];
    private View.OnTouchListener toneListener; 
    /**
     * Maps pointer id to sound-engine voice id, so each lifted finger stops only the note it
     * started even when several keys sound together.
     */
    private HashMap<Integer, Integer> currentKeys;
    
    private Voice voice;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_keyboard);
        voice = App.getCommon().voicePool.getAny(Enums.PIANO_ID, Enums.ROLE_SOLO);
        voice.check(null);
        keyboardButtons = new Button[12];
        
        // Index i holds btnTone(i+1); the black-key indices 1, 3, 6, 8 and 10 used below depend on
        // this order.
        keyboardButtons[0] = (Button) findViewById(R.id.btnTone1);
        keyboardButtons[1] = (Button) findViewById(R.id.btnTone2);
        keyboardButtons[2] = (Button) findViewById(R.id.btnTone3);
        keyboardButtons[3] = (Button) findViewById(R.id.btnTone4);
        keyboardButtons[4] = (Button) findViewById(R.id.btnTone5);
        keyboardButtons[5] = (Button) findViewById(R.id.btnTone6);
        keyboardButtons[6] = (Button) findViewById(R.id.btnTone7);
        keyboardButtons[7] = (Button) findViewById(R.id.btnTone8);
        keyboardButtons[8] = (Button) findViewById(R.id.btnTone9);
        keyboardButtons[9] = (Button) findViewById(R.id.btnTone10);
        keyboardButtons[10] = (Button) findViewById(R.id.btnTone11);
        keyboardButtons[11] = (Button) findViewById(R.id.btnTone12);
        
        currentKeys = new HashMap<Integer, Integer>();
        

        toneListener = new View.OnTouchListener()
        {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // getAction keeps the pointer index bits, so each pointer-down code is listed
                // separately; a finger with pointer index 3 or more matches none of them and
                // starts no note.
                if(event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_POINTER_1_DOWN
                || event.getAction() == MotionEvent.ACTION_POINTER_DOWN
                || event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN
                || event.getAction() == MotionEvent.ACTION_POINTER_3_DOWN)
                {
                    
                // Starts at 0, so a view whose id is none of the twelve plays key 0.
                int n = 0;
                    
                if(v.getId() == R.id.btnTone1) n = 0;
                if(v.getId() == R.id.btnTone2) n = 1;
                if(v.getId() == R.id.btnTone3) n = 2;
                if(v.getId() == R.id.btnTone4) n = 3;
                if(v.getId() == R.id.btnTone5) n = 4;
                if(v.getId() == R.id.btnTone6) n = 5;
                if(v.getId() == R.id.btnTone7) n = 6;
                if(v.getId() == R.id.btnTone8) n = 7;
                if(v.getId() == R.id.btnTone9) n = 8;
                if(v.getId() == R.id.btnTone10) n = 9;
                if(v.getId() == R.id.btnTone11) n = 10;
                if(v.getId() == R.id.btnTone12) n = 11;
                if(voice != null)
                {
                    // Only loaded states 2 and 5 count as playable; otherwise the user is alerted,
                    // check is retried and the event is consumed without recording a key, so the
                    // matching release finds nothing to stop.
                    if(voice.loaded != 2 && voice.loaded != 5)
                    {
                        
                        App.getApp().alert("Voice is not loaded:"+voice.name);
                        voice.check(null);
                        return true;
                    }
                    // The key index is passed as the note, and the returned engine id is what
                    // stopVoice needs later.
                    int voice_id = App.getCommon().soundEngine.play(voice, n);
                    // Keyed by pointer id rather than index, because a finger's index can change
                    // as other fingers lift while its id stays fixed for the gesture.
                    currentKeys.put(Integer.valueOf(event.getPointerId( event.getActionIndex())),Integer.valueOf(voice_id));
                }
                
                }
                
                // Release codes mirror the press codes: 6, 262 and 518 are pointer-up for indices
                // 0, 1 and 2; a cancelled gesture releases its key too.
                if(event.getAction() == MotionEvent.ACTION_UP
                   || event.getAction() == MotionEvent.ACTION_CANCEL
                   || event.getAction() == MotionEvent.ACTION_POINTER_1_UP
                   || event.getAction() == MotionEvent.ACTION_POINTER_UP
                   || event.getAction() == MotionEvent.ACTION_POINTER_2_UP
                   || event.getAction() == MotionEvent.ACTION_POINTER_3_UP)
                {
                    int key = event.getPointerId(event.getActionIndex());
                    
                    // Releases for fingers that started nothing, such as presses while the voice
                    // was not ready, are ignored here.
                    if(currentKeys.containsKey(key))
                    {
                        int voice_id = currentKeys.get(key);
                        
                        currentKeys.remove(key);
                        
                        App.getCommon().soundEngine.stopVoice(voice_id);
                    }
                
                }
                
                return true;
            }};
            
        for(int i=0;i<12;i++) keyboardButtons[i].setOnTouchListener(toneListener);
        // These five indices are the sharps of an octave whose first key is index 0; they are
        // drawn at three quarters of the screen height.
        setBlackKeysSize(keyboardButtons[1]);    
        setBlackKeysSize(keyboardButtons[3]);    
        setBlackKeysSize(keyboardButtons[6]);    
        setBlackKeysSize(keyboardButtons[8]);    
        setBlackKeysSize(keyboardButtons[10]);    
        
        Button btnChromatic = (Button) findViewById(R.id.chromatic_switch);
        btnChromatic.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v)
            {
                // The label is set after the redraw because showNatural can reset the flag: with
                // no orchestration, a click flips it to false, showNatural sets it back to true,
                // and the label still reads chromatic.
                chromatic = !chromatic;
                  
                if(chromatic)
                {
                    showChromatic();
                }
                else
                {
                    showNatural();
                }
                
                Button btn = (Button)v;
                btn.setText(chromatic?"chromatic":"natural");  
                
            }});
    }
    
    private void setBlackKeysSize(Button button)
    {
        // Integer math multiplies first, so a 1280-pixel screen gives 1280*3/4 = 960; the -1 width
        // is passed to Utils.setSize unchanged.
        Utils.setSize(button, -1, Main.getScreenHeight()*3/4);    

    }
    private void showChromatic()
    {
        for(int i=0;i<12;i++)
        {
            // Restores colours and listeners on all keys, since natural mode may have greyed some
            // and removed their listeners.
            keyboardButtons[i].setBackgroundResource((i==1 || i==3 || i==6 || i==8 || i==10)?R.drawable.key_black:R.drawable.key_white);
            keyboardButtons[i].setOnTouchListener(toneListener);
        }
    }
    private void showNatural()
    {
        
        // Any missing link among orch, params and lad falls back to chromatic mode, keeping the
        // flag and the drawn keys in agreement.
        if(App.getCommon().orch == null) {chromatic = true; showChromatic(); return;}
        if(App.getCommon().orch.params == null) {chromatic = true; showChromatic(); return;}
        if(App.getCommon().orch.getParams().lad == null) {chromatic = true; showChromatic(); return;}
        
        Lad lad  = App.getCommon().orch.getParams().lad;
        
        for(int i=0;i<12;i++)
        {
            // A key stays playable if its index appears in either lad.to or lad.back; the others
            // are greyed and lose the listener, so touching them plays nothing.
            if(indexOf(lad.to,i)==-1 && indexOf(lad.back,i)==-1)
            {
                keyboardButtons[i].setBackgroundResource(R.drawable.key_grey);
                keyboardButtons[i].setOnTouchListener(null);
            }
            else
            {
                keyboardButtons[i].setBackgroundResource((i==1 || i==3 || i==6 || i==8 || i==10)?R.drawable.key_black:R.drawable.key_white);
                keyboardButtons[i].setOnTouchListener(toneListener);
            }
        }
        
    }
    /**
     * Linear search returning the first matching position, or -1 when the value is absent or the
     * array is empty.
     */
    private int indexOf(int[] array, int el)
    {
        for(int i=0;i<array.length;i++)
        {
            if(array[i]==el) return i;
        }
        return -1;
    }
}
