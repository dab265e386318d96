package com.evvalor.OMI;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host: Robolectric creates App from the manifest and Main as the system
 * does, with the stand-in data server running; this runner lets the app load until its orchestra
 * is complete (or 30 seconds pass), then prints what the screen shows and saves a picture of each
 * pager page under target/. Run it with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends BandTest {

	@Test
	public void start() throws Exception {
		// Main is built and set up as the system would start it.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Band.idleUntil(Band::loaded, 30);
		// orch may still be null if loading did not finish within the wait.
		System.out.println("== Orchestra loaded state: " + (App.getCommon().orch == null ? "none" : App.getCommon().orch.loaded));
		ViewPager pager = main.findViewById(R.id.pager);
		// The band list and the orchestra page fill when shown, as when a user swipes to them.
		for (int page : new int[] { Main.PAGE_LIST, Main.PAGE_PROP }) {
			main.goTo(page);
			Band.idleUntil(() -> false, 1);
		}
		View list = page(pager, Main.PAGE_LIST), mainPage = page(pager, Main.PAGE_MAIN), orch = page(pager, Main.PAGE_PROP);

		System.out.println("== Status panel");
		printTexts(main.findViewById(R.id.status_panel));
		System.out.println("== Band list");
		ListAdapter rows = ((ListView) list.findViewById(R.id.man_listview)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows are built fresh from the adapter with no view to reuse and no parent.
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

		// The pictures are taken after returning to the main page.
		main.goTo(Main.PAGE_MAIN);
		Band.idleUntil(() -> false, 1);
		save(list, "page-list.png");
		save(mainPage, "page-main.png");
		save(orch, "page-orch.png");
	}

	private static View page(ViewPager pager, int idx) {
		return ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, idx)).getView();
	}

	private static String text(View parent, int id) {
		TextView v = parent.findViewById(id);
		// A row or page without that view prints as empty.
		return v == null ? "" : v.getText().toString();
	}

	private static void printTexts(View v) {
		if (v instanceof TextView) System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
	}

	private static void save(View v, String name) throws Exception {
		// Views never laid out have zero size, which createBitmap rejects.
		Bitmap bmp = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		// The target folder must already exist, or FileOutputStream throws.
		File f = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + f.getAbsolutePath());
	}
}
