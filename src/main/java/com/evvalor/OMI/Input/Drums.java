/*
 * Inflates the drums input layout when the activity is created, and gives the instance a
 * twelve-slot Button array and an empty Integer-to-Integer map; the chromatic flag starts true.
 */
package com.evvalor.OMI.Input;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.evvalor.OMI.R;

import java.util.HashMap;

public class Drums extends Activity 
{
    private boolean chromatic = true;
    
    private Button keyboardButtons[];
    private View.OnTouchListener toneListener; 
    private HashMap<Integer, Integer> currentKeys;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_drums);
        keyboardButtons = new Button[12];
        currentKeys = new HashMap<Integer, Integer>();
    }
    
}
