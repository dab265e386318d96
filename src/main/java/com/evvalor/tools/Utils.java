/*
 * Static helpers for views and text. They convert dp to pixels, split strings and comma lists into
 * parts or ints, format int arrays, read the screen's pixel size, resize a view through its layout
 * params, and show or hide the soft keyboard. Each method works on its own and keeps no state.
 */
package com.evvalor.tools;

import android.content.Context;
import android.graphics.Point;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class Utils {
	
	public static int dp2px(Context c, int dp) {
		// Scales by display density and rounds, so at density 2.0, 6 dp gives 12 px.
		final float scale = c.getResources().getDisplayMetrics().density;
		return Math.round(dp * scale);
		
	}
	
	public static List<String> split(String s, String separator) {
		List<String> array = new ArrayList<String>();

		// Null or empty input gives an empty list, and empty pieces are dropped, so "a,,b," split
		// on "," gives [a, b].
		while (s != null && s.length() > 0) {
			int p = s.indexOf(separator);
			String v;
			if (p == -1)
				v = s;
			else
				v = s.substring(0, p);
			if (p == -1)
				s = null;
			else
				s = s.substring(p + separator.length());
			if (v.length() > 0)
				array.add(v);
		}
		return array;
	}

	static public int[] parseIntArray(String s) {
		ArrayList<Integer> array = new ArrayList<Integer>();
		while (s != null && s.length() > 0) {
			int p = s.indexOf(",");
			String v;
			if (p == -1)
				v = s;
			else
				v = s.substring(0, p);
			if (p == -1)
				s = null;
			else
				s = s.substring(p + 1);

			// Pieces that fail to parse are logged and skipped, so "1,x,3" gives {1, 3};
			// Integer.valueOf rejects spaces, so " 2" is dropped too.
			if (v.length() > 0){
				Integer id=null;
				try {id=Integer.valueOf(v);}catch(Exception e){}
				if (id==null)
					Log.e("+++","Parse int Array: value is not a number:"+v);
				else
					array.add(id);
			}

		}
		int[] ar = new int[array.size()];
		for (int i = 0; i < array.size(); i++) {
			ar[i] = array.get(i);
		}
		return ar;
	}

	static public String arrayToString(int[] arr) {
		// {1,2,3} gives "[1,2,3]" and an empty array gives "[]".
		String s = "[";
		for (int i = 0; i < arr.length; i++) {
			s += arr[i] + (i < arr.length - 1 ? "," : "");
		}
		return s + "]";
	}

	static public Point getScreenSize(Context c) {
		WindowManager mgr = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics metrics = new DisplayMetrics();
		mgr.getDefaultDisplay().getMetrics(metrics);

		Point point = new Point();
		point.x = metrics.widthPixels;
		point.y = metrics.heightPixels;
		return point;

	}
	
	/**
	 * A value of -1 leaves that dimension as it is, so MATCH_PARENT, which is also -1, cannot be
	 * set here; layout params of any other type are left untouched.
	 */
	public static void setSize(View v,int w,int h) {
		if (v.getLayoutParams() instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
			if (w!=-1) lp.width = w;
			if (h!=-1) lp.height = h;
			v.setLayoutParams(lp);


		}
		
		if (v.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
			if (w!=-1) lp.width = w;
			if (h!=-1) lp.height = h;
			v.setLayoutParams(lp);
		
		
		}
	}
	
	public static int atoi(String s,String comment){
		int ret=0;
		try {
			// A string that cannot be parsed, including null, returns 0 after the comment and the
			// input are logged.
			ret=Integer.valueOf(s);
		} catch (NumberFormatException e) {
			
			Log.e("+++",comment+" from string:"+s+"ERROR:"+e.getMessage());
		}
		return ret;
	}
	
	public static void hideKeyboard(Context context, IBinder windowToken)
	{
	    InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
	    mgr.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	public static void showKeyboard(Context context, View keyboardItem)
	{
	    InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    mgr.showSoftInput(keyboardItem, InputMethodManager.SHOW_IMPLICIT);
	}

}
