/*
 * Shows a titled list of strings with a back button and closes only through that button or a row
 * tap. A tap records the row as selected, redraws the list so the check mark moves, forwards the
 * click to the caller's listener, then cancels. The inner adapter reads the dialog's selected
 * field directly to place the check icon, so the selection lives in the dialog, not the adapter.
 * show does nothing while the hosting activity is finishing.
 */
package com.dordezo.privatebrowser.app.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordezo.privatebrowser.R;

public class SelectorDialog extends Dialog {

	private String[] array;
	private String title;
	private Context context;
	private android.widget.AdapterView.OnItemClickListener listener;
	/**
	 * Each row's text is compared with this by equals, so every row whose text matches shows the
	 * check mark, duplicates included.
	 */
	private String selected;
	private String backTitle;

	public SelectorDialog(
			Context context,
			String title,
			String backTitle,
			String[] array,
			String selected,
			AdapterView.OnItemClickListener listener
	) {
		super(context);
		this.context = context;
		this.title = title;
		this.array = array;
		this.listener = listener;
		this.selected = selected;
		this.backTitle = backTitle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selector_dialog);

		Button backBtn = findViewById(R.id.back_btn);
		backBtn.setText(backTitle);
		backBtn.setOnClickListener((v) -> cancel());

		TextView titleView = findViewById(R.id.selector_dialog_title);
		titleView.setText(title);
		ListView listView = findViewById(R.id.selector_dialog_list);
		ListAdapter adapter = new ListAdapter(context, array);

		listView.setAdapter(adapter);
		// With cancelable off, the back key and outside touches do not close the dialog.
		setCancelable(false);

		listView.setOnItemClickListener((adapterView, view, i, l) -> {
			// This is set before notifyDataSetChanged so the redraw already uses the new value;
			// the caller's listener then runs while the dialog is still showing.
			selected = array[i];
			adapter.notifyDataSetChanged();
			listener.onItemClick(adapterView, view, i, l);
			cancel();
		});
		// Replaces the default dialog window background with a transparent one, so only the
		// layout's own views are drawn.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public void show() {
		// Android can throw BadTokenException when a dialog is shown on a finishing activity's
		// window, so showing is skipped then.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		super.show();
	}

	public class ListAdapter extends BaseAdapter {

		private String[] array;

		private String checkedItem;
		private Context context;

		public ListAdapter(Context context, String[] array) {
			this.context = context;
			this.array = array;
		}

		public String getCheckedItem() {
			return checkedItem;
		}

		public void setCheckedItem(String checkedItem) {
			this.checkedItem = checkedItem;
		}

		@Override
		public int getCount() {
			return array.length;
		}

		@Override
		public Object getItem(int i) {
			return array[i];
		}

		@Override
		public long getItemId(int i) {
			// The item id is just the row position.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// A fresh row is inflated on every call and the passed-in view is not reused, so each
			// row's check state is set from scratch.
			view = getLayoutInflater().inflate(R.layout.selecor_item, null);
			TextView tv = view.findViewById(R.id.selector_item_title);
			String tvText = array[i];
			tv.setText(tvText);
			ImageView checkIcon = view.findViewById(R.id.selector_item_check_icon);
			boolean isSelected = tvText.equals(selected);
			if (isSelected) {
				checkIcon.setVisibility(View.VISIBLE);
			} else {
				checkIcon.setVisibility(View.GONE);
			}
			return view;
		}
	}
}
