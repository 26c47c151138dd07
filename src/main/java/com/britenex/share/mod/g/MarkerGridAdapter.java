package com.britenex.share.mod.g;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britenex.orangediarydemo.data.IconStore;

/**
 * Grid cells of the marker icons with their names; selected ones are shown bright on a
 * highlighted cell, the others dimmed. It reads the selected array live, so a change shows after
 * notifyDataSetChanged().
 */
public class MarkerGridAdapter extends BaseAdapter {

	private final Context context;
	private final String[] names;
	private final int iconSize;
	private final boolean[] selected;

	public MarkerGridAdapter(Context context, String[] names, int iconSize, boolean[] selected) {
		this.context = context;
		this.names = names;
		this.iconSize = iconSize;
		this.selected = selected;
	}

	public int getCount() {
		return names.length;
	}

	public Object getItem(int position) {
		return names[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout cell = new LinearLayout(context);
		cell.setOrientation(LinearLayout.VERTICAL);
		cell.setGravity(Gravity.CENTER_HORIZONTAL);
		ImageView icon = new ImageView(context);
		icon.setImageResource(IconStore.ICONS[position]);
		cell.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
		TextView name = new TextView(context);
		name.setText(names[position]);
		name.setGravity(Gravity.CENTER);
		cell.addView(name);
		boolean on = selected[position];
		icon.setAlpha(on ? 1f : 0.3f);
		cell.setBackgroundColor(on ? 0xFFFFE0B0 : Color.TRANSPARENT);
		return cell;
	}
}
