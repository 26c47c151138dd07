/*
 * Builds one centred TextView cell per attachment type, with the type's icon above its name. The
 * count comes from AttachmentStore.typeIcons, and the item id equals the position, so the position
 * is the type number.
 */
package com.britenex.orangediarydemo.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.britenex.orangediarydemo.data.AttachmentStore;
import com.britenex.orangediarydemo.data.MyApp;

/** The attachment types 0..7 (icon above name) in type order, so a position is a type. */
public class AttachTypeAdapter extends BaseAdapter {

	private final Context context;

	public AttachTypeAdapter(Context context, int mode, int selected) {
		this.context = context;
	}

	/**
	 * MyApp.attachTypeNames must have at least this many entries, since getItem and getView index
	 * it by position.
	 */
	public int getCount() {
		return AttachmentStore.typeIcons.length;
	}

	public Object getItem(int position) {
		return MyApp.attachTypeNames[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells keep the gravity and padding set when they were first made; only the text
		// and icon are set again on each call.
		TextView cell = (TextView) convertView;
		if (cell == null) {
			cell = new TextView(context);
			cell.setGravity(Gravity.CENTER);
			cell.setPadding(4, 8, 4, 8);
		}
		cell.setText(MyApp.attachTypeNames[position]);
		cell.setCompoundDrawablesWithIntrinsicBounds(0, AttachmentStore.typeIcons[position], 0, 0);
		return cell;
	}
}
