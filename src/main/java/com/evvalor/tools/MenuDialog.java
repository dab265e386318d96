/*
 * Shows a full-screen dialog built from the dialog_choose layout that lists icon-and-text items
 * and reports the tapped item to a MenuDialogListener. Items have to be added with addItem before
 * the dialog is first shown, because onCreate hands that same list to a MenuDialogAdapter, which
 * draws it. A tap dismisses the dialog unless setPersistable(true) was called.
 */
package com.evvalor.tools;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvalor.OMI.R;

import java.util.ArrayList;
import java.util.List;

public class MenuDialog extends Dialog {
    /**
     * id identifies the item for changeItem and for the listener; pic_id is a drawable resource
     * shown beside text.
     */
    public static class MenuDialogItem {
        public int id;
        int pic_id;
        public String text;
        public MenuDialogItem(int idx, int res, String t) {
            id = idx;  pic_id = res;  text = t;
        }
    }

    private Context context;
    private TextView titleView;
    private ListView listView;
    private boolean persistable = false;

    public void setPersistable(boolean apersist) {
        persistable = apersist;
    }

    private List<MenuDialogItem> list;
    public void addItem(MenuDialogItem item) {
        if (list == null)  list = new ArrayList<MenuDialogItem>();
        list.add(item);
    }

    /**
     * Replaces the first item whose id equals aid and redraws through the adapter made in
     * onCreate. An unknown id leaves the list unchanged.
     */
    public void changeItem(int aid, MenuDialogItem item) {
        if (list == null)  list = new ArrayList<MenuDialogItem>();
        int idx = -1;
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).id == aid) {
                idx = i;
                break;
            }
        if (idx != -1) {  list.set(idx, item);  adapter.notifyDataSetChanged();  }
    }

    private MenuDialogAdapter adapter;

    public MenuDialog(Context c) {
        super(c, R.style.choose_dialog);
        setContentView(R.layout.dialog_choose);
        titleView = (TextView) findViewById(R.id.choose_title);
        listView = (ListView) findViewById(R.id.choose_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();

        // MATCH_PARENT in both directions, so the window fills the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setGravity(Gravity.CENTER);

        // The adapter receives this list itself rather than a copy, so later addItem calls on a
        // non-null list show up after a redraw.
        adapter = new MenuDialogAdapter(this.context, R.layout.item_choose);
        listView.setAdapter(adapter);
        adapter.setList(list);
        adapter.notifyDataSetChanged();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Taps do nothing until a listener is set. Otherwise the dialog is dismissed
                // first, unless it is persistable, and then the listener runs.
                if (listener != null) {
                    MenuDialogAdapter adapter = (MenuDialogAdapter)parent.getAdapter();
                    MenuDialogItem item = adapter.getItem(pos);
                    if (!persistable)  MenuDialog.this.dismiss();
                    if (listener != null) listener.onClick(item);
                }
            }
        });
    }

    /**
     * Writes to the title view inside the custom layout rather than to the window title.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void setTitle(int title) {
        titleView.setText(title);
    }

    // Interface and callback
    public interface MenuDialogListener {
        void onClick(MenuDialogItem item);
    }
    private MenuDialogListener listener = null;
    public void setListener(MenuDialogListener l) {
        listener = l;
    }

}
