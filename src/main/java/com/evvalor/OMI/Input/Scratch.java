/*
 * Turns vertical drags anywhere on the window into scratching of a scratch sound-effect voice. A
 * first-finger down stores the touch Y and starts a scratch, keeping the engine's id in voiceId;
 * each move sends the Y change since the last event to that id, and an up or cancel stops it. A
 * second finger's down or up matches none of the tests.
 */
package com.evvalor.OMI.Input;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvalor.Enums;
import com.evvalor.OMI.App;
import com.evvalor.OMI.R;
import com.evvalor.audio.Voice;

public class Scratch extends Activity 
{
    private Voice voice;
    private int current_voice_id = -1;
    private TextView info;
    private int voiceId;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_scratch);
        
        voice = null;
                    
        voice = App.getCommon().voicePool.getAny(Enums.SCRATCH_ID,Enums.ROLE_SFX);
        
        info = (TextView) findViewById(R.id.info);
        
        
        // The listener sits on the window's root view so the whole screen responds.
        ViewGroup view = (ViewGroup) getWindow().getDecorView();
        view.setOnTouchListener(new View.OnTouchListener()
        {
            private float prevY;
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN )
                {
                    prevY = event.getY();
                    voiceId = App.getCommon().soundEngine.scratch(voice);
                }
                // A cancelled gesture ends the scratch as a lift does.
                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    App.getCommon().soundEngine.stopVoice(voiceId);
                }
                if(event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    // Screen Y grows downward, so dragging from 300 to 340 sends +40 and dragging
                    // upward sends a negative delta.
                    float delta = event.getY() - prevY;
                    prevY = event.getY();
                    
                    App.getCommon().soundEngine.scratchEvent(voiceId, delta);

                }
                
                return true;
            
            }
        });
        
        
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
