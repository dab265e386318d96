/*
 * Plays a scratch voice from shaking: the X axis of the linear-acceleration sensor is sent as
 * scratch events while the activity is resumed. onResume starts the scratch and rewinds it to
 * REWIND_POINT, onPause stops it and resets voiceId to -1, and the sensor listener, registered in
 * onCreate and removed in onDestroy, drives the engine only while voiceId is set. Readings below
 * the threshold count as stillness and rewind the voice instead.
 */
package com.evvalor.OMI.Input;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.TextView;

import com.evvalor.Enums;
import com.evvalor.OMI.App;
import com.evvalor.OMI.R;
import com.evvalor.audio.Voice;

public class Shaker extends Activity
{
    public Voice voice;
    private TextView info;
    
    private float prev_value;
    private float prev_delta;
    
    private SensorManager mSensorManager;
    private Sensor mSensor;
    
    
    private int voiceId;
    
    private boolean chromatic = true;

    /**
     * Readings whose magnitude is below 1.5 m/s² become 0: 1.2 counts as still, while -2.0 is sent
     * as a scratch event.
     */
    private static final float SHAKER_THRESHOLD = 1.5f;
    private static final float REWIND_POINT = 2000;
    
    private boolean can_start = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_shaker);
        
        prev_value = prev_delta = 0;
        // -1 means no scratch is playing; the sensor listener skips engine calls while it holds.
        voiceId = -1;
        
        voice = null;
                    
        voice = App.getCommon().voicePool.getAny(5479,Enums.ROLE_HIHAT);
            
        info = (TextView) findViewById(R.id.info);
        
        info.setText("Waiting for sensor...");
        // Get an instance of the SensorManager
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        // Linear acceleration excludes gravity, so a phone at rest reads near 0; devices without
        // this sensor return null and only the message is shown.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        
        if (mSensor == null)
        {
           info.setText( "sensor is not present!");
        }
        else
        {
            info.setText("Sensor present with name: " + mSensor.getName() + "\n" +
                    "Maximum Range: " + mSensor.getMaximumRange());
            
            mSensorManager.registerListener(accelerationListener, mSensor,
            SensorManager.SENSOR_DELAY_FASTEST);
        }
   
        
        
    }
    

    SensorEventListener accelerationListener = new SensorEventListener()
    {
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }

        public void onSensorChanged(SensorEvent event)
        {
            if(event.sensor.getType()==Sensor.TYPE_LINEAR_ACCELERATION)
            {
                float value = event.values[0];
                
                if(Math.abs(value)<SHAKER_THRESHOLD)
                {
                    value = 0;
                }
                
                if(value == 0)
                {
                    // While the phone is still, every reading calls scratchRewind again with the
                    // same point.
                    if(voiceId != -1) App.getCommon().soundEngine.scratchRewind(voiceId,REWIND_POINT);
                }
                else
                {       
                    // No voice plays before onResume or after onPause.
                    if(voiceId != -1) App.getCommon().soundEngine.scratchEvent(voiceId, value);
                    
                    info.setText("Accel:"+value);
                }
                
            }
        }

    };   
    
    @Override
    public void onDestroy()
    {
        mSensorManager.unregisterListener(accelerationListener);
        super.onDestroy();
    }
    @Override
    protected void onResume()
    {
        voiceId = App.getCommon().soundEngine.scratch(voice);

        App.getCommon().soundEngine.scratchRewind(voiceId,REWIND_POINT);

        super.onResume();
    }
    @Override
    protected void onPause()
    {
        // The listener stays registered while paused, so voiceId goes to -1 to keep late sensor
        // callbacks from driving a stopped id.
        App.getCommon().soundEngine.stopVoice(voiceId);
        voiceId = -1;
        App.getCommon().soundEngine.stopVoice(voice);

        super.onPause();
    }
}
