/*
 * Shows the shuffle editing screen by inflating its layout when the activity is created.
 */
package com.evvalor.OMI;

import android.app.Activity;
import android.os.Bundle;

public class ShuffleActivity extends Activity {

  @Override 
  public void onCreate(Bundle icicle) { 
    super.onCreate(icicle);
    setContentView(R.layout.edit_shuffle);
  }
	
	
}
