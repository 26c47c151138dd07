package com.britenex.share.mod.chooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * A list of the offered icons with their names, the current one highlighted. A tap hands the
 * chosen icon id to the callback; Cancel or Back calls cancel().
 */
public class LabelChooserDialog extends AlertDialog {

	public interface Callback {
		/** The icon id chosen (an element of the offered ids). */
		void itemSelected(int iconId);

		void cancel();
	}

	/**
	 * @param title may be null (no title)
	 * @param iconResIds drawable per icon id
	 * @param names name per icon id
	 * @param ids the icon ids offered, in order
	 * @param selected the current icon id, highlighted
	 */
	public LabelChooserDialog(Context context, String title, final int[] iconResIds, final String[] names,
			final List ids, final int selected, final Callback callback) {
		super(context);
		if (title != null) setTitle(title);

		final Context ctx = context;
		ListView list = new ListView(context);
		list.setAdapter(new BaseAdapter() {
			public int getCount() { return ids.size(); }
			public Object getItem(int position) { return ids.get(position); }
			public long getItemId(int position) { return position; }

			public View getView(int position, View convertView, ViewGroup parent) {
				int id = ((Number) ids.get(position)).intValue();
				LinearLayout row = new LinearLayout(ctx);
				row.setPadding(16, 8, 16, 8);
				ImageView icon = new ImageView(ctx);
				icon.setImageResource(iconResIds[id]);
				row.addView(icon);
				TextView name = new TextView(ctx);
				name.setText(names[id]);
				name.setPadding(16, 0, 0, 0);
				row.addView(name);
				if (id == selected) row.setBackgroundColor(Color.LTGRAY);
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				dismiss();
				callback.itemSelected(((Number) ids.get(position)).intValue());
			}
		});
		setView(list);

		setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callback.cancel();
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				callback.cancel();
			}
		});
	}
}
