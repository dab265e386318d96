/*
 * Shows a list of integers as text cells and can highlight cells by position. setList installs the
 * values and a matching array of mark flags, all false. mark, unmark and unmarkAll set or clear
 * those flags, and getView colours each cell from its flag. The flags change without
 * notifyDataSetChanged, so a cell shows its new colour only when it is next bound.
 */
package com.evvalor.OMI.Editors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvalor.OMI.Orch.Man;
import com.evvalor.OMI.R;

import java.util.List;

public class MelodyAdapter extends BaseAdapter {
    private Context mContext;
    private List<Integer> list = null;
    private LayoutInflater mLayoutInflater;
    private int item_layout;
    private boolean marks[];

    public MelodyAdapter(Context context, int lay) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        item_layout = lay;
    }

    public int getCount() {
        return (list == null) ? 0 : list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(item_layout, null);
            holder = new ViewHolder();
            holder.btValue = (TextView) convertView.findViewById(R.id.melody_value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Integer val = (Integer) this.getItem(position);

        holder.btValue.setText("" + val);
        // Marked cells get a translucent red background, the others a translucent white one.
        holder.btValue.setBackgroundColor(marks[position] ? 0x99DD0000 : 0x66FFFFFF);


        return convertView;
    }


    public void setList(List<Integer> values) {
        // Keeps the caller's list itself, not a copy; marks is recreated to match its size, with
        // every flag cleared.
        list = values;
        marks = new boolean[list.size()];
        notifyDataSetChanged();
    }


    /**
     * Index of the last marked cell, 0 until mark is first called.
     */
    private int marked = 0;

    public void mark(int index) {
        if (list != null && index < list.size()) {
            marks[index] = true;
            marked = index;
        }
    }

    public void unmark() {
        if (list != null) {
            // Clears only the most recent mark: after mark(3) then mark(5), unmark clears 5 and 3
            // stays set.
            marks[marked] = false;
        }
    }

    /**
     * Needs setList to have run first, since marks is created there.
     */
    public void unmarkAll() {
        for (int i = 0; i < marks.length; i++) {
            marks[i] = false;
        }
    }


    public abstract class ExternalListener {
        public abstract void onClick(Man m);
    }

    static class ViewHolder {
        TextView btValue;
    }

}
