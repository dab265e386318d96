/*
 * Feeds MenuDialog's item list to a ListView, inflating the given item layout for each row and
 * filling its text and picture from each MenuDialogItem. A null list shows zero rows.
 */
package com.evvalor.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvalor.OMI.R;

import java.util.ArrayList;
import java.util.List;

public class MenuDialogAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<MenuDialog.MenuDialogItem> list;
    private int item_layout;

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView tvName;
        ImageView ivPicture;
    }

    public MenuDialogAdapter(Context context, int lay) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(this.mContext);
        item_layout = lay;
    }

    @Override
    public int getCount() {
        return (list == null) ? 0 : list.size();
    }

    @Override
    public MenuDialog.MenuDialogItem getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated without a parent view, so the layout_ attributes on the layout's root are
            // not applied.
            convertView = mLayoutInflater.inflate(item_layout, null);

            viewHolder = new ViewHolder();
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.choose_item_text);
            viewHolder.ivPicture = (ImageView) convertView.findViewById(R.id.choose_item_picture);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        MenuDialog.MenuDialogItem item = getItem(position);
        viewHolder.tvName.setText(item.text);
        viewHolder.ivPicture.setImageResource(item.pic_id);

        return convertView;
    }

    /**
     * Creates the list on first use. When the list came from setList, the item is added to that
     * shared list.
     */
    public void addItem(MenuDialog.MenuDialogItem item) {
        if (list == null)  list = new ArrayList<MenuDialog.MenuDialogItem>();
        list.add(item);
    }

    /**
     * Keeps the caller's list reference, so changes made to it appear after notifyDataSetChanged.
     */
    public void setList(List<MenuDialog.MenuDialogItem> l) {  list = l;  }

    // External listener and callback
    public abstract class ExternalListener {
        public abstract void onClick(MenuDialog.MenuDialogItem item);
    }
}
