/*
 * Activity for choosing and auditioning a scale, held as a Lad. The user picks a scale from the
 * pool and a key note from twelve, sees one button per scale step and a twelve-key keyboard
 * marking which keys belong to the scale, and can play the scale up and down with the test button.
 * The scale starts as the pool entry whose id came in LAD_ID, or else the orchestra's current one.
 * Every change of scale or key runs showScale and then showNatural to rebuild the step buttons and
 * recolour the keyboard. OK returns the chosen scale's id under the same LAD_ID key.
 */
package com.evvalor.OMI.Editors;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evvalor.Enums;
import com.evvalor.OMI.App;
import com.evvalor.OMI.Orch.Lad;
import com.evvalor.OMI.R;
import com.evvalor.audio.Ticker;
import com.evvalor.audio.Voice;
import com.evvalor.dialogs.ChooseDialog;
import com.evvalor.tools.MenuDialog;

import java.util.List;

public class LadEditor extends Activity {
    /**
     * Intent extra key used both for the incoming scale id and for the id returned in the result.
     */
    public static final String LAD_ID = "lad_id";

    private Button key_choose_btn;
    private Button lad_choose_btn;
    private LinearLayout lad_placeholder;
    private Ticker ticker;
    private Button[] keyboardButtons;
    private Voice voice;
    /**
     * Index of the next preview note; it is reset to 0 on each test press and advanced by the
     * ticker.
     */
    private int step;
    private Lad lad = null;
    private List<Lad> list = null;
    private View.OnTouchListener toneListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_lad);

        // The default of 0 is never used, because the extra is checked first; without the extra,
        // the scale currently set on the orchestra's params is edited.
        if (getIntent().hasExtra(LAD_ID)) {
            int ladId = getIntent().getIntExtra(LAD_ID, 0);
            lad = App.getCommon().ladPool.get(ladId);
        } else {
            lad = App.getCommon().orch.getParams().lad;
        }
        list = App.getCommon().ladPool.getAll();
        // Voice used for every preview note, requested from the voice pool with the current voice
        // id and ROLE_SOLO.
        voice = App.getCommon().voicePool.getAny(App.getCommon().current_voice_id, Enums.ROLE_SOLO);

        lad_choose_btn = (Button) findViewById(R.id.lad_choose_btn);
        lad_choose_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChooseDialog<Lad> dlg = new ChooseDialog<>(LadEditor.this);
                dlg.setTitle("Choose Scale");
                dlg.setList(list);
                dlg.setListener(dlg.new ExternalListener() {
                    public void onClick(Lad item) {
                        // The chosen scale keeps the current key note, if any, and the orchestra
                        // is recalculated for its number of steps.
                        if (lad != null) item.key = lad.key;
                        lad = item;
                        App.getCommon().orch.recalcDimention(item.dimention);
                        showScale();
                        showNatural();
                    }
                });
                dlg.show();
            }
        });

		key_choose_btn = (Button) findViewById(R.id.key_choose_btn);
        key_choose_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MenuDialog dlg = new MenuDialog(LadEditor.this);
                dlg.setTitle("Choose Key Note");
                // Item ids 0 to 11 become lad.key and are used to index ScaleKeyNames.
                for (int i = 0; i < 12; i++) {
                    dlg.addItem(new MenuDialog.MenuDialogItem(i, 0, Enums.ScaleKeyNames[i]));
                }
                dlg.setListener(new MenuDialog.MenuDialogListener() {
                    public void onClick(MenuDialog.MenuDialogItem item) {
                        if (lad == null) return;
                        lad.key = item.id;
                        showScale();
                        showNatural();
                    }
                });
                dlg.show();
            }
        });


        lad_placeholder = (LinearLayout) findViewById(R.id.lad_placeholder);

        Button btnTest = (Button) findViewById(R.id.btnTest);
        btnTest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Restarts the preview from the first step on every press; no scale, no preview.
                if (lad == null) return;
                step = 0;
                ticker.start();
            }
        });

		ticker = new Ticker(new Runnable() {
            public void run() {
                int dim = lad.dimention;
                int tone;
                // Plays up through to[], then down through back[] in reverse, both from the key
                // note as the scale buttons do. With dimention 7:
                // steps 0-6 use to[0..6], step 7 uses back[6] and step 13 uses back[0]. The ticker
                // stops after step 13, so 14 notes in all.
                if (step < dim) {
                    tone = lad.key + lad.to[step];
                } else {
                    tone = lad.key + lad.back[dim*2 - step - 1];
                }
                App.getCommon().soundEngine.play(voice, tone);
                step++;
                if (step >= lad.dimention*2) ticker.stop();
            }
        });

        // Twelve fixed keyboard keys; array index i matches the tone number the touch listener
        // plays for that key.
        keyboardButtons = new Button[12];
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

        toneListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Maps the touched key's id to its index 0 to 11; the tone played is that raw
                    // index, not offset by lad.key.
                    int n = 0;
                    if (v.getId() == R.id.btnTone1) n = 0;
                    if (v.getId() == R.id.btnTone2) n = 1;
                    if (v.getId() == R.id.btnTone3) n = 2;
                    if (v.getId() == R.id.btnTone4) n = 3;
                    if (v.getId() == R.id.btnTone5) n = 4;
                    if (v.getId() == R.id.btnTone6) n = 5;
                    if (v.getId() == R.id.btnTone7) n = 6;
                    if (v.getId() == R.id.btnTone8) n = 7;
                    if (v.getId() == R.id.btnTone9) n = 8;
                    if (v.getId() == R.id.btnTone10) n = 9;
                    if (v.getId() == R.id.btnTone11) n = 10;
                    if (v.getId() == R.id.btnTone12) n = 11;

                    App.getCommon().soundEngine.play(voice, n);
                }
                // Returns false so the button's own touch handling still runs.
                return false;
            }
        };

        for (int i = 0; i < 12; i++) {
            keyboardButtons[i].setOnTouchListener(toneListener);
        }

        Button ok = (Button) findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // With no scale chosen the verse keeps its own.
                if (lad != null) setResult(RESULT_OK, new Intent().putExtra(LAD_ID, lad.id));
                finish();
            }
        });

        showScale();
        showNatural();
    }

    /**
     * Rebuilds the row of step buttons, one per scale degree, after the key or scale changes,
     * removing the buttons of the previous scale first.
     */
    private void showScale() {
        // With no scale, showNatural shows the keys disabled and the buttons keep their labels.
        if (lad == null) return;
        key_choose_btn.setText(Enums.ScaleKeyNames[lad.key]);
        lad_choose_btn.setText(lad.name);
        lad_placeholder.removeAllViews();
        for (int i=0; i<lad.dimention; i++) {
            Button btn = new Button(LadEditor.this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
            btn.setLayoutParams(params);
            // The label wraps into 0 to 11 but the tag keeps the unwrapped tone, so key 10 with
            // step offset 4 is labelled with ScaleKeyNames[2] and plays tone 14.
            btn.setText(Enums.ScaleKeyNames[(lad.key + lad.to[i])%12]);
            btn.setTag(lad.key + lad.to[i]);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int t = (int) v.getTag();
                    App.getCommon().soundEngine.play(voice, t);
                }
            });
            lad_placeholder.addView(btn);
        }
    }

    /**
     * Recolours the twelve keys. A key whose index equals (key + offset) mod 12 for some offset in
     * to[] or back[] keeps its natural colour and stays playable; the others turn grey and lose
     * their touch listener.
     */
    private void showNatural() {
        if (lad == null) {showDisabled();return;}
        for (int i = 0; i < 12; i++) {
            if (indexOf(lad.to, i, lad.key) != -1 || indexOf(lad.back, i, lad.key) != -1) {
                // Indices 1, 3, 6, 8 and 10 get the black-key drawable with white text; the rest
                // get the white one with black text.
                keyboardButtons[i].setBackgroundResource((i == 1 || i == 3 || i == 6 || i == 8 || i == 10) ? R.drawable.key_black : R.drawable.key_white);
                keyboardButtons[i].setTextColor((i == 1 || i == 3 || i == 6 || i == 8 || i == 10) ? Color.WHITE : Color.BLACK);
                // The label is the 1-based position in to[]: key 2 with to {0, 2, 4, ...} labels
                // key 4 as 2, and a key found only in back[] is labelled 0.
                keyboardButtons[i].setText("" + (indexOf(lad.to, i, lad.key) + 1));
                keyboardButtons[i].setOnTouchListener(toneListener);
            } else {
                keyboardButtons[i].setBackgroundResource(R.drawable.key_grey);
                keyboardButtons[i].setOnTouchListener(null);
                keyboardButtons[i].setText("");
            }
        }
    }

    /**
     * Used when no scale is set: all keys go grey, yet they keep toneListener and still play.
     */
    private void showDisabled() {
        for (int i = 0; i < 12; i++) {
            keyboardButtons[i].setBackgroundResource((R.drawable.key_grey));
            keyboardButtons[i].setOnTouchListener(toneListener);
        }
    }
    /**
     * Returns the first index i where (array[i] + plus) mod 12 equals el, or -1 when none does;
     * for example, array {0, 4, 7} with plus 5 and el 0 gives 2, since 12 mod 12 is 0.
     */
    private int indexOf(int[] array, int el, int plus) {
        for (int i=0; i<array.length; i++) {
            if ((array[i] + plus)%12 == el) return i;
        }
        return -1;
    }

    @Override
    protected void onPause() {
        // Stops any running preview so notes do not keep playing after the editor leaves the
        // foreground.
        ticker.stop();
        super.onPause();
    }
}
