/*
 * Asks the user for one line of text in a full-screen dialog with a title, a text field and yes/no
 * image buttons. Every way of closing it reads the field, dismisses the dialog, then reports the
 * text to the listener with a code: 0 for yes or the keyboard's Done action, 1 for no. Focus is
 * requested once the field is laid out, and the keyboard is shown on each start.
 */
package com.evvalor.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvalor.OMI.R;
import com.evvalor.tools.Utils;

public class InputTextDialog extends Dialog {

	private TextView titleView;
	private EditText editText;
	private InputTextDialogListener listener = null;
	private ImageView buttonYes, buttonNo;

	/**
	 * Views are looked up here so that setTitle and setText can be used before the dialog is first
	 * shown.
	 */
	public InputTextDialog(Context c) {
		super(c, R.style.choose_dialog);
		setContentView(R.layout.dialog_text);
		titleView = (TextView) findViewById(R.id.alert_title);
		editText = (EditText) findViewById(R.id.edit_text);
		buttonYes = (ImageView) findViewById(R.id.alert_button_yes);
		buttonNo = (ImageView) findViewById(R.id.alert_button_no);
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setLayout(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		getWindow().setGravity(Gravity.CENTER);

		buttonYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is captured before dismiss, so the listener receives what was typed
				// even after the dialog closes.
				String txt = editText.getText().toString();
				dismiss();
				if (listener != null)
					listener.onClick(0, txt);
			}

		});

		buttonNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String txt = editText.getText().toString();
				dismiss();
				if (listener != null)
					listener.onClick(1, txt);
			}
		});
		buttonYes.setVisibility(View.VISIBLE);
		buttonNo.setVisibility(View.VISIBLE);

		// Done counts as yes (code 0). Any other action returns false, so the field's default
		// handling still applies.
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String txt = editText.getText().toString();
					dismiss();
					if (listener != null)
						listener.onClick(0, txt);
					handled = true;
				}
				return handled;
			}
		});

		// Single-line mode together with IME_ACTION_DONE gives the keyboard a Done key, which
		// reaches the action listener above instead of inserting a newline.
		editText.setSingleLine();
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Posting defers requestFocus until the field is attached and laid out.
		editText.post(new Runnable() {
			@Override
			public void run() {
				editText.requestFocus();
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs on every show, so the keyboard opens each time the dialog appears.
		Utils.showKeyboard(getContext(), editText);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	@Override
	public void setTitle(int title) {
		titleView.setText(getContext().getString(title));
	}

	public void setText(String t) {
		editText.setText(t);
		// Places the cursor after the last character. t must not be null, since its length is
		// read.
		editText.setSelection(t.length());
	}

	public void setListener(InputTextDialogListener l) {
		listener = l;
	}

	/**
	 * which is 0 for the yes button or the Done key, and 1 for the no button. text is the field
	 * content at that moment.
	 */
	public interface InputTextDialogListener {
		public void onClick(int which, String text);
	}
}
