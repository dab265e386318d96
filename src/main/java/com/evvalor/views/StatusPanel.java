/*
 * Keeps a column of white text rows in a LinearLayout taken from the activity. A map holds each
 * row under a string key, so the row can be changed or removed later.
 */
package com.evvalor.views;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

public class StatusPanel {
	private LinearLayout panel;
	private Context context;
	private HashMap<String, TextView> hash;

	public StatusPanel(Activity activity, int layoutId) {
		context = activity;
		panel = (LinearLayout) activity.findViewById(layoutId);
		hash = new HashMap<String, TextView>();
	}

	public void post(String key, String text) {
		TextView v = new TextView(context);

		v.setText(text);
		v.setTextColor(0xFFFFFFFF);
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		panel.addView(v);
		// Posting an existing key adds another row; the map then holds only the newest one, so
		// change and del reach only that row.
		hash.put(key, v);
	}

	public void change(String key, String text) {
		TextView v = hash.get(key);
		if (v != null) {
			v.setText(text);
		}
	}

	public void del(String key) {
		TextView v = hash.get(key);
		if (v!=null)
			panel.removeView(v);
		hash.remove(key);

	}

	public void clear() {
		panel.removeAllViews();
		hash.clear();

	}

}
