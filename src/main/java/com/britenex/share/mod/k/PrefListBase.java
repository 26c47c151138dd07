package com.britenex.share.mod.k;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.britenex.orangediarydemo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose and order items of entryKeys. The choice is stored under KEY_SELECTION
 * as the chosen indexes in their order, joined by "~" (defaultSelection when nothing is stored).
 */
public abstract class PrefListBase extends Activity {

	/** Preference that holds the "~"-joined selection (also read by the shortcut bar). */
	public static final String KEY_SELECTION = "prf_showhide_shortcut_order1";

	protected String[] entryKeys;
	protected String[] entryValues;
	protected String defaultSelection = "";

	/** Item indexes in the order shown. */
	final List<Integer> order = new ArrayList<Integer>();
	SharedPreferences prefs;
	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shr_pref_list);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		listView = (ListView) findViewById(R.id.lv_01);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		applyDefaults();

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Moves the item to the top, keeping every tick.
				List<Integer> checked = checkedItems();
				order.add(0, order.remove(position));
				showList(checked);
				return true;
			}
		});
		findViewById(R.id.bt_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	/** Subclasses set entryKeys, entryValues and defaultSelection, then call super: shows the stored choice. */
	public void applyDefaults() {
		List<Integer> selected = new ArrayList<Integer>();
		for (String s : prefs.getString(KEY_SELECTION, defaultSelection).split("~")) {
			try {
				int i = Integer.parseInt(s.trim());
				if (i >= 0 && i < entryKeys.length && !selected.contains(i)) selected.add(i);
			} catch (NumberFormatException e) { }
		}
		order.clear();
		order.addAll(selected);
		for (int i = 0; i < entryKeys.length; i++) {
			if (!order.contains(i)) order.add(i);
		}
		showList(selected);
	}

	void showList(List<Integer> checked) {
		List<String> names = new ArrayList<String>();
		for (int i : order) names.add(entryKeys[i]);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		for (int p = 0; p < order.size(); p++) listView.setItemChecked(p, checked.contains(order.get(p)));
	}

	List<Integer> checkedItems() {
		List<Integer> checked = new ArrayList<Integer>();
		for (int p = 0; p < order.size(); p++) {
			if (listView.isItemChecked(p)) checked.add(order.get(p));
		}
		return checked;
	}

	void save() {
		StringBuilder sb = new StringBuilder();
		for (int i : checkedItems()) {
			if (sb.length() > 0) sb.append('~');
			sb.append(i);
		}
		prefs.edit().putString(KEY_SELECTION, sb.toString()).commit();
		Toast.makeText(this, R.string.shr2_saved, Toast.LENGTH_SHORT).show();
		finish();
	}
}
