/*
 * Shows a full-screen list of PoolItem values so the user can pick one. The list given to setList
 * is handed to a PoolItemAdapter in onCreate. A tap closes the dialog and passes the tapped item
 * to the ExternalListener, if one is set.
 */
package com.evvalor.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvalor.OMI.Pools.PoolItemAdapter;
import com.evvalor.OMI.R;
import com.evvalor.tools.PoolItem;

import java.util.List;

public class ChooseDialog<T extends PoolItem> extends Dialog {

	private TextView titleView;
	private ListView listView;
	private List<T> list;
	private Context context;
	private PoolItemAdapter<T> adapter;
	private ExternalListener listener = null;

	/**
	 * The layout is inflated here rather than in onCreate, so setTitle can be called on a new
	 * dialog before it is shown.
	 */
	public ChooseDialog(Context c) {
		super(c, R.style.choose_dialog);
		setContentView(R.layout.dialog_choose);
		titleView = (TextView) findViewById(R.id.choose_title);
		listView = (ListView) findViewById(R.id.choose_list);
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getContext();
		getWindow().setLayout(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		getWindow().setGravity(Gravity.CENTER);

		// The adapter is built only in onCreate, which runs on the first show. Call setList before
		// that, or the adapter gets a null list.
		adapter = new PoolItemAdapter<T>(context, R.layout.item_choose);
		listView.setAdapter(adapter);

		adapter.setList(list);
		adapter.notifyDataSetChanged();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item is read from the view's own adapter, which is the one set in onCreate.
				PoolItemAdapter<T> adapter = (PoolItemAdapter<T>) parent
						.getAdapter();
				T item = adapter.getItem(position);
				// The dialog is dismissed before the listener runs. With no listener, a tap only
				// closes it.
				dismiss();
				if (listener != null)
					listener.onClick(item);
			}
		});
	}

	public void setList(List<T> l) {
		this.list = l;
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	@Override
	public void setTitle(int title) {
		titleView.setText(getContext().getString(title));
	}

	public void setListener(ExternalListener l) {
		listener = l;
	}

	/**
	 * This is a non-static inner class, so it is created through a dialog instance (dialog.new
	 * ExternalListener() {...}) and shares that dialog's T.
	 */
	public abstract class ExternalListener {
		public abstract void onClick(T item);
	}
}
