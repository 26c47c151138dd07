/*
 * One simple_list_item_1 row per label, with the default label's row showing the localized
 * "Default" text in place of its stored name.
 */
package com.britenex.orangediarydemo.adapter;

import java.util.List;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.data.LabelManager;

/** One row per label name; the default label shows as "Default". */
public class LabelAdapter extends ArrayAdapter<Object> {

	@SuppressWarnings("unchecked")
	public LabelAdapter(Context context, List labels) {
		super(context, android.R.layout.simple_list_item_1, labels);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		// Only the shown text changes; getItem still returns the stored default label.
		if (LabelManager.DEFAULT_LABEL.equals(getItem(position)))
			view.setText(R.string.share_default);
		return view;
	}
}
