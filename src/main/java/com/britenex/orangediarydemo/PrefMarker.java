/*
 * Shows a grid of marker icons from IconStore and lets the user switch each icon's selection on or
 * off. onCreate builds the store, the preference editor and the views, and onResume builds a fresh
 * adapter over the store's selection flags. A tap in the grid goes through MarkerItemClickListener
 * to toggleMarker. toggleMarker flips one flag, writes the serialized flags to the
 * "marker_selected" preference at once, and redraws the grid and the count line.
 */
package com.britenex.orangediarydemo;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.britenex.orangediarydemo.data.IconStore;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.share.mod.g.MarkerGridAdapter;

public class PrefMarker extends Activity {
	// ui
	private TextView statusText;
	private GridView gridView;
	
	// data
    private IconStore markerData;
	private MarkerGridAdapter markerAdapter;
	// preferences
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which initViews calls next; Android throws if a window
		// feature is requested after content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		markerData = new IconStore(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		
		initViews();
		// This has to follow initViews, because gridView is null until initViews assigns it.
		gridView.setOnItemClickListener(new MarkerItemClickListener(this));
	}
	
	
	@Override
	protected void onResume() {
		// The adapter is rebuilt on every resume from the current selection flags and the icon
		// size.
		markerAdapter = new MarkerGridAdapter(this, IconStore.iconNames, MyApp.iconSize, markerData.selected);
		gridView.setAdapter(markerAdapter);
		
		updateStatus();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return null;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (MyApp.debug) Log.e("PrefMarker", "onPrepareDialog");
	}
	
	
	//// SPECIFIC METHODS ////
	
	public void initViews() {
		setContentView(R.layout.mod_marker_view);
		
		ImageView ivIcon = (ImageView) findViewById(R.id.inc001_iv_01);
		TextView tvTitle = (TextView) findViewById(R.id.inc001_tv_01);
		Button btnSave = (Button) findViewById(R.id.inc202_bt_01);
		statusText = (TextView) findViewById(R.id.inc202_tv_01);
		
		gridView = (GridView) findViewById(R.id.gv_01);
		// Column width is 76 dp turned into pixels; with a density of 2.0 this gives 152 px, and
		// the cast drops any fraction.
		gridView.setColumnWidth((int) (76.0f * MyApp.density));
		
		ivIcon.setImageResource(R.drawable.ic_menud_star);
		tvTitle.setText(R.string.share_m_icon_select_icons);
		
		// The save button is hidden because toggleMarker commits each change as soon as it is
		// made.
		btnSave.setVisibility(View.GONE);
	}
	
	
	public void updateStatus() {
		int selectedCount = 0;
		// Counts the true flags among the first iconCount entries, so selected must hold at least
		// that many.
		for (int i = 0; i < IconStore.iconCount; ++i) {
			if (markerData.selected[i]) selectedCount++;
		}
		// With 3 of 20 icons selected this reads "<total label>: 3/20", then a line break and the
		// instruction text.
		String message = getString(R.string.share_m_icon_total_selected) + ": " + selectedCount +"/"+ IconStore.iconCount
			+ "\n" + getString(R.string.share_m_icon_instr);
		statusText.setText(message);
	}
	
	
	public void toggleMarker(int position) {
		// The grid position is used directly as the index into the selection flags.
		markerData.selected[position] = !markerData.selected[position];
		String strMarkers = markerData.serialize();
		
		prefsEditor.putString("marker_selected", strMarkers);
		// commit() writes synchronously, so the preference is stored before the grid refresh.
		prefsEditor.commit();
		
		// Tells the grid its data changed so the toggled cell is drawn again.
		markerAdapter.notifyDataSetChanged();
		updateStatus();
	}
	
	
	/**
	 * A static nested class that keeps an explicit reference to the activity instead of an
	 * implicit outer instance.
	 */
	static class MarkerItemClickListener implements android.widget.AdapterView.OnItemClickListener {
		final PrefMarker activity;
		MarkerItemClickListener(PrefMarker activity) { this.activity = activity; }
		public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
			activity.toggleMarker(position);
		}
	}
	
}
