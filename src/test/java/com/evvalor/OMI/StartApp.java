package com.evvalor.OMI;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host: Robolectric creates App from the manifest and Main as the system
 * does; this runner lets the app load for some seconds, then prints what the screen shows and
 * saves a picture of each pager page under target/. Run it with the README's start command.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ViewPager pager = main.findViewById(R.id.pager);
		View list = page(pager, 0), mainPage = page(pager, 1), orch = page(pager, 2);

		System.out.println("== Status panel");
		printTexts(main.findViewById(R.id.status_panel));
		System.out.println("== Band list");
		ListAdapter rows = ((ListView) list.findViewById(R.id.man_listview)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, null);
			System.out.println(text(row, R.id.bandman_role) + "  " + text(row, R.id.bandman_name));
		}
		System.out.println("== Orchestra page");
		System.out.println("name: " + ((EditText) orch.findViewById(R.id.orchname_edit)).getText());
		LinearLayout verses = orch.findViewById(R.id.verse_base);
		for (int i = 0; i < verses.getChildCount(); i++)
			System.out.println("verse tab: " + text(verses.getChildAt(i), R.id.verse_name));
		System.out.println("== Main page");
		System.out.println("verse title: " + text(mainPage, R.id.poetry_title));

		save(list, "page-list.png");
		save(mainPage, "page-main.png");
		save(orch, "page-orch.png");
	}

	private static View page(ViewPager pager, int idx) {
		return ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, idx)).getView();
	}

	private static String text(View parent, int id) {
		TextView v = parent.findViewById(id);
		return v == null ? "" : v.getText().toString();
	}

	private static void printTexts(View v) {
		if (v instanceof TextView) System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
	}

	private static void save(View v, String name) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		File f = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + f.getAbsolutePath());
	}
}
