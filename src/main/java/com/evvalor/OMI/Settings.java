package com.evvalor.OMI;

import android.app.Activity;
import android.os.Bundle;

/**
 * Screen that shows only the settings layout.
 */
public class Settings extends Activity {

  @Override 
  public void onCreate(Bundle icicle) { 
    super.onCreate(icicle);
    // The activity keeps no state of its own; it only shows this layout.
    setContentView(R.layout.settings);
  }
}
