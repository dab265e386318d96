/*
 * Binds a play/pause button and a two-state sliding panel at the top of a screen. The button stops
 * the shared looper from App.getCommon() if it is running, or else prepares and then starts it,
 * and relabels itself from the looper's running state. The panel is measured once to compute a
 * collapsed offset that leaves only the handle showing. Clicks on the drawer flip it between its
 * two states, and each state change refreshes the button label.
 */
package com.evvalor.OMI;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evvalor.tools.Utils;
import com.evvalor.views.Drawer;

public class TopSlider {

  private static final int HANDLE_SIZE = 40;

  public Drawer panel = null;

  private final Button btnStart;

  public TopSlider(Activity me) {
    this.btnStart = (Button) me.findViewById(R.id.topPlay);
    this.btnStart.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        App.getCommon().orch.check("topSlider start");
        if (App.getCommon().looper.isRunning()) {
          App.getCommon().looper.stop();
        } else {
          App.getCommon().looper.prepare();
          App.getCommon().looper.start();
        }
        updateButton();
      }
    });
    LinearLayout panel_base = (LinearLayout)me.findViewById(R.id.panel_base);
    // Zero specs mean UNSPECIFIED, so this yields the content's natural height even before layout
    // has run.
    panel_base.measure(0, 0);
    int h = panel_base.getMeasuredHeight();
    // collapsed state leaves only the handle visible; expanded state is fully shown
    int states[] = new int[2];
    // For example, if the panel measures 300 px and the handle converts to 60 px, state 0 is -240,
    // leaving 60 px visible.
    states[0] = -h + Utils.dp2px(me, HANDLE_SIZE);
    states[1] = 0;
    this.panel = new Drawer(panel_base);
    this.panel.setStableStates(states);
    this.panel.setLimit(Utils.dp2px(me, HANDLE_SIZE/2));
    this.panel.doSwitch(0);
    
    this.panel.setOnChangeListener(new Drawer.OnChangeListener(){

      @Override
      public void onChange(int prev_state, int new_state) {
        updateButton();
      }

      @Override
      public void onClick(int current_state) {
        switch (panel.getState()) {
          case 0: panel.doSwitch(1);break;
          case 1: panel.doSwitch(0);break;
        }
      }
    });
    this.updateButton();
  }

  private void updateButton() {
    this.btnStart.setText(App.getCommon().looper.isRunning() ? "||" : ">");
  }

}
