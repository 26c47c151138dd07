/*
 * Shows the diary's labels from LabelManager and manages them through numbered managed dialogs.
 * The ids are 0 new label, 1 rename, 2 delete, 3 merge, 5 new entry and 6 icon choice. The
 * database is opened in onResume and closed in onPause, and each onResume builds a new
 * LabelManager and binds its labels list. A long press records currentLabel, its icon id in
 * selectedIndex, and lastSelection. The context menu and the dialog listeners then act on that
 * label and reload the list afterwards. A plain tap opens ListEntry for the label. currentLabel
 * and selectedIndex are saved across recreation so the rebuilt dialogs still know their label.
 */
package com.britenex.orangediarydemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.data.LabelManager;
import com.britenex.share.mod.chooser.LabelChooserDialog;
import com.britenex.share.mod.theme.ThemeColors;

/**
 * All listeners are static nested classes that reach this activity through field a and change its
 * package-level fields.
 */
public class ListLabel extends Activity {

	/**
	 * Used here only to build the new-entry dialog.
	 */
	EntryStore entryStore;
	/**
	 * Null until the first onResume or a restore, and replaced on every resume; its labels list is
	 * indexed by list position.
	 */
	LabelManager labelStore;
    // ui components
    private ListView listView;
    private TextView noDataText;
    // database helper
    private DiaryDatabase dataHelper;
    private SharedPreferences prefs;
	/**
	 * The label from the last long press; the rename, delete, merge and icon dialogs all act on
	 * it.
	 */
	String currentLabel;
    /**
     * selectedIndex holds currentLabel's icon id, with -1 meaning no icon, as set by the icon
     * listeners; mergeSelection is an index into getOtherLabels(currentLabel), with -1 meaning
     * nothing chosen.
     */
    int selectedIndex, mergeSelection;
	private com.britenex.orangediarydemo.data.IconStore iconStore;

    /**
     * Row position of the last long press, -1 before any.
     */
    int lastSelection = -1;
	/**
	 * Each is assigned when its dialog is created, so it exists only after dialog 0 or 1 has been
	 * built.
	 */
	EditText renameInput, newLabelInput;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Has to come before setContentView in initLayout.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.dataHelper = new DiaryDatabase(this);
		this.entryStore = new EntryStore(this, this.dataHelper);
		this.iconStore = new com.britenex.orangediarydemo.data.IconStore(this);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		this.initLayout();
		
        this.listView.setOnItemClickListener(new LabelItemClickListener(this));
        
        this.listView.setOnCreateContextMenuListener(new LabelContextMenuListener(this));
	} 

	@Override
    protected void onResume(){
    	super.onResume();
		// Opened before onRefresh and before the LabelManager is built, and closed again in
		// onPause, so the database is open only while the activity is in front.
		this.dataHelper.open();
		this.onRefresh();
    	// Rebuilt on every resume; loadLabelList then binds its labels list.
    	this.labelStore = new LabelManager(this, this.dataHelper);
		this.loadLabelList();
		this.updateEmptyView();
    }
	@Override
    protected void onPause(){
		this.dataHelper.close();
    	super.onPause();
    }
	@Override
    protected void onDestroy(){
    	super.onDestroy();
    }


	
	// ###################################################################################
	// ----- ACTIVITY RESTORE
	// ###################################################################################


	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the label and its icon id are kept; lastSelection and mergeSelection are not saved.
        outState.putString("currentLabel", this.currentLabel);
        outState.putInt("selectedIndex", this.selectedIndex);
    }
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The open dialogs are rebuilt right after this, before onResume: they need the label
        // picked and a label store.
        this.currentLabel = savedInstanceState.getString("currentLabel");
        this.selectedIndex = savedInstanceState.getInt("selectedIndex");
        this.labelStore = new LabelManager(this, this.dataHelper);
        super.onRestoreInstanceState(savedInstanceState);
    }
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}


	// ###################################################################################
	// ----- MENUS
	// ###################################################################################


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Both items use order 3, so their relative order is left to the menu; their ids 0 and 1
		// are what onOptionsItemSelected switches on.
		MenuItem item = menu.add(0, 0, 3, R.string.listlabel_new_label);
		item.setIcon(R.drawable.ic_menud_tag_add);
		MenuItem item2 = menu.add(0, 1, 3, R.string.share_new_entry);
		item2.setIcon(R.drawable.ic_menud_add);
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case 0:
			showDialog(0);
			break;
		case 1:
			showDialog(5);
			break;
		}
    	// Returns the superclass result rather than true, although both known ids have already
    	// been handled.
    	return super.onOptionsItemSelected(item);
	}
	/**
	 * Handle label context menu selection
	 */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
      // The ids match the items LabelContextMenuListener adds: 0 rename, 1 delete, 2 merge, 3
      // icon.
      switch (item.getItemId()) {
        case 0:
            this.showDialog(1);
            break;
        case 1:
        	this.showDialog(2);
            break;
        case 2:
    		// Removing first forces createMergeDialog to run again, so the choice list is built
    		// for the current label and mergeSelection starts at -1; a cached dialog would still
    		// hold the earlier label's list.
    		this.removeDialog(3);
    		this.showDialog(3);
        	break;
        case 3:
    		// The icon dialog opens only when icons are available; a null or empty availableIcons
    		// shows a toast instead.
    		if(this.iconStore.availableIcons != null && this.iconStore.availableIcons.size() != 0){
    			// Rebuilt every time because both the preselected icon and the presence of the
    			// Delete button depend on the current label.
    			this.removeDialog(6);
    			this.showDialog(6);
    		}
    		else Toast.makeText(this, R.string.share_m_icon_no_available, Toast.LENGTH_LONG).show();
    		break;
      }
      // Always reports the item as handled, including ids it does not know.
      return true;
    }


	// ###################################################################################
	// ----- DIALOG HANDLING
	// ###################################################################################


	@Override
	protected Dialog onCreateDialog(int id) {
		if(MyApp.debug) Log.e("ListLabel", "onCreateDialog");

		Dialog dialog = null;
		// Id 4 has no case, and any unknown id returns null.
		switch (id) {
		case 0:
			dialog = createNewLabelDialog();
			break;
		case 1:
			dialog = createRenameDialog();
			break;
		case 2:
			dialog = createDeleteDialog();
			break;
		case 3:
			dialog = createMergeDialog();
			break;
		case 5:
			dialog = this.createEntryDialog();
			break;
		case 6:
			dialog = this.createIconDialog();
			break;
		}
		return dialog;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		if(MyApp.debug) Log.e("ListLabel", "onPrepareDialog");

		switch (id) {
		case 0:
			// Cleared on every showing, because the managed dialog and its input are reused.
			this.newLabelInput.setText("");
			break;
			
		case 1:
			// Needs currentLabel from a long press, which is the only path to dialog 1; the
			// default label opens with an empty field instead of its stored name.
			if(this.currentLabel.equals(LabelManager.DEFAULT_LABEL)) this.renameInput.setText("");
			else this.renameInput.setText(this.currentLabel);
			break;
		}
	}

    /**
     * create dialog to add an entry
     * @return
     */
    public Dialog createEntryDialog(){
    	return this.entryStore.createEntryDialog(5, -1L, null, -1);
    }
    /**
     * create dialog to choose a label icon
     * @return
     */
    public AlertDialog createIconDialog(){
	// Receives the current label's icon id through selectedIndex, and LabelIconSelectListener as
	// the callback.
	LabelChooserDialog diag = new LabelChooserDialog(
		this,
		getString(R.string.share_icons),
		com.britenex.orangediarydemo.data.IconStore.ICONS,
		this.iconStore.iconNames,
		this.iconStore.availableIcons,
		this.selectedIndex,
		new LabelIconSelectListener(this));
	    // The neutral Delete button is added only when the label has an icon and is not the
	    // default label.
	    if(this.selectedIndex != -1 && !this.currentLabel.equals(LabelManager.DEFAULT_LABEL)){
	    	diag.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.share_delete),
				new LabelIconDeleteListener(this));
	    }
    	return diag;
    }
    /**
     * create dialog to add a label
     * @return
     */
    public AlertDialog createNewLabelDialog(){
    	LayoutInflater factory = LayoutInflater.from(this);
    	final View diagTextLayout1 = factory.inflate(R.layout.diag_et1, null);
    	this.newLabelInput = (EditText)diagTextLayout1.findViewById(R.id.et_01);
    	return new AlertDialog.Builder(this)
    	.setTitle(R.string.listlabel_new_label)
    	.setView(diagTextLayout1)
    	.setPositiveButton(R.string.share_save, new LabelNewLabelListener(this))
    	.setNegativeButton(R.string.share_cancel, null)
    	.create();
    }
    /**
     * create dialog to delete a label
     * @return
     */
    public AlertDialog createDeleteDialog(){
    	// Three choices: the neutral button deletes the label together with its entries, the
    	// positive one removes only the label and its links.
    	return new AlertDialog.Builder(this)
    	.setTitle(R.string.share_delete)
    	.setMessage(R.string.listlabel_really_delete_msg)
    	.setPositiveButton(R.string.share_delete_link, new LabelDeleteLinkListener(this))
    	.setNeutralButton(R.string.share_delete_all, new LabelDeleteAllListener(this))
    	.setNegativeButton(R.string.share_cancel, null)
    	.create();
    }
    /**
     * create dialog to merge a label into another
     * @return
     */
    public AlertDialog createMergeDialog(){
    	// Reset before building, and passed as the checked item, so that with -1 no row starts out
    	// selected.
    	this.mergeSelection = -1;
    	return new AlertDialog.Builder(this)
    	.setTitle(R.string.listlabel_merge_label)
    	.setSingleChoiceItems(this.labelStore.getOtherLabels(this.currentLabel), this.mergeSelection,
    		new LabelMergeChoiceListener(this))
    	.setPositiveButton(R.string.share_save, new LabelMergeSaveListener(this))
    	.setNegativeButton(R.string.share_cancel, new LabelMergeCancelListener(this))
    	.create();
    }
    /**
     * create dialog to rename a label
     * @return
     */
    public AlertDialog createRenameDialog(){
    	LayoutInflater factory = LayoutInflater.from(this);
    	final View diagTextLayout = factory.inflate(R.layout.diag_et1, null);
    	this.renameInput = (EditText)diagTextLayout.findViewById(R.id.et_01);
    	return new AlertDialog.Builder(this)
    	.setTitle(R.string.listlabel_rename_label)
    	.setView(diagTextLayout)
    	.setPositiveButton(R.string.share_save, new LabelRenameListener(this))
    	.setNegativeButton(R.string.share_cancel, null)
    	.create();
    }
    

	// ###################################################################################
	// ----- INITIALIZATION
	// ###################################################################################


	public void initLayout(){
		// The theme is set before setContentView so the views inflated next use it.
		setTheme(R.style.MyLightTheme);
		setContentView(R.layout.list_label);
		// Has to follow setContentView, because it looks up header views in that layout.
		initHeader();

        this.listView = (ListView) findViewById(R.id.lv_01);
        this.noDataText = (TextView) findViewById(R.id.tv_nodata);
        this.noDataText.setText(R.string.listlabel_nodata);
	}
	public void initHeader(){
        LinearLayout llMain = (LinearLayout) findViewById(R.id.ll_00);
        LinearLayout llTitle = (LinearLayout) findViewById(R.id.ll_01);
        TextView tvTitle = (TextView) llTitle.findViewById(R.id.tv_01);
        TextView tvSubTitle = (TextView) llTitle.findViewById(R.id.tv_02);
        ImageView ivLeft = (ImageView) llTitle.findViewById(R.id.iv_01);
        ImageView ivLeft2 = (ImageView) llTitle.findViewById(R.id.iv_02);
        ImageView ivRight1 = (ImageView) llTitle.findViewById(R.id.iv_03);
        ImageView ivRight2 = (ImageView) llTitle.findViewById(R.id.iv_04);

        // themed colors
        llMain.setBackgroundColor(ThemeColors.colors[MyApp.themeIndex][4]);
        // Background and title text colour both come from row MyApp.themeIndex of the ThemeColors
        // tables.
        llTitle.setBackgroundResource(ThemeColors.headerBackgrounds[MyApp.themeIndex]);
        tvSubTitle.setVisibility(View.GONE);
        tvTitle.setTextColor(ThemeColors.colors[MyApp.themeIndex][7]);

        ivLeft.setVisibility(View.GONE);
        ivLeft2.setVisibility(View.GONE);

        // The two right-hand header icons duplicate the options menu: new entry through dialog 5
        // and new label through dialog 0.
        ivRight1.setImageResource(R.drawable.ic_menu4_add);
        ivRight2.setImageResource(R.drawable.ic_menu4_tag_add);

        tvTitle.setText(R.string.share_tags);

        ivRight1.setOnClickListener(new LabelNewEntryClickListener(this));
        ivRight2.setOnClickListener(new LabelNewTagClickListener(this));

	}
	

	/**
	 * Empty hook called from onResume after the database opens and before the label list is
	 * loaded.
	 */
	public void onRefresh() {
	}

	
	// ###################################################################################
	// ----- UI-UPDATE
	// ###################################################################################


	
	final void loadLabelList(){
		// A new adapter on every call, wrapping labelStore.labels as it is after the latest
		// change.
		com.britenex.orangediarydemo.adapter.LabelAdapter adapter = new com.britenex.orangediarydemo.adapter.LabelAdapter(this, this.labelStore.labels);
        this.listView.setAdapter(adapter);
	}
	/**
	 * Show the empty view when there are no labels
	 */
	public void updateEmptyView(){
		// labelStore is null until the first onResume or restore. A null store, a null list and an
		// empty list all show the empty text.
		if(this.labelStore == null || this.labelStore.labels == null || this.labelStore.labels.size() <= 0) this.noDataText.setVisibility(View.VISIBLE);
		else this.noDataText.setVisibility(View.GONE);
	}

	/** A tap opens the entries of the label. */
	static class LabelItemClickListener implements AdapterView.OnItemClickListener {
		final ListLabel a;

		LabelItemClickListener(ListLabel a) {
			this.a = a;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent i = new Intent(a, ListEntry.class);
			// Opens ListEntry in display mode 0, passing the label string from the row's position.
			i.putExtra("mSelectedDispMode", 0);
			i.putExtra("mSelectedLabel", a.labelStore.labels.get(position));
			a.startActivity(i);
		}
	}

	/** Long press: remembers the label and its icon, and offers rename, delete, merge and icon. */
	static class LabelContextMenuListener implements View.OnCreateContextMenuListener {
		final ListLabel a;

		LabelContextMenuListener(ListLabel a) {
			this.a = a;
		}

		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// The menu info belongs to the ListView, so its position indexes labelStore.labels
			// directly.
			int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			a.lastSelection = position;
			a.currentLabel = a.labelStore.labels.get(position);
			// Stores the label's icon id, which createIconDialog and the Delete-button check read.
			a.selectedIndex = a.labelStore.getIcon(a.currentLabel);
			// The default label is shown by its localized name instead of the stored value.
			if (a.currentLabel.equals(LabelManager.DEFAULT_LABEL)) menu.setHeaderTitle(R.string.share_default);
			else menu.setHeaderTitle(a.currentLabel);
			// The ids 0 to 3 are the cases onContextItemSelected switches on.
			menu.add(0, 0, 0, R.string.listlabel_rename_label);
			menu.add(0, 1, 1, R.string.share_delete);
			menu.add(0, 2, 2, R.string.listlabel_merge_label);
			menu.add(0, 3, 3, R.string.share_icons);
		}
	}

	static class LabelIconSelectListener implements LabelChooserDialog.Callback {
		final ListLabel a;

		LabelIconSelectListener(ListLabel a) {
			this.a = a;
		}

		public void itemSelected(int iconId) {
			// The icon is stored first, then selectedIndex is updated and the cached dialog is
			// removed, so the next opening rebuilds it with the new icon.
			a.labelStore.setIcon(a.currentLabel, iconId);
			a.selectedIndex = iconId;
			a.loadLabelList();
			a.updateEmptyView();
			a.removeDialog(6);
		}

		public void cancel() {
			a.removeDialog(6);
		}
	}

	static class LabelIconDeleteListener implements DialogInterface.OnClickListener {
		final ListLabel a;

		LabelIconDeleteListener(ListLabel a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// An id of -1 removes the icon, the same value createIconDialog treats as having none.
			a.labelStore.setIcon(a.currentLabel, -1);
			a.selectedIndex = -1;
			a.loadLabelList();
			a.updateEmptyView();
			a.removeDialog(6);
		}
	}

	static class LabelNewLabelListener implements DialogInterface.OnClickListener {
		final ListLabel a;

		LabelNewLabelListener(ListLabel a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// The name is trimmed before being added, and the list is rebound so the new label
			// shows.
			a.labelStore.addLabel(a.newLabelInput.getText().toString().trim());
			a.loadLabelList();
			a.updateEmptyView();
		}
	}

	/** Deletes the label and its links; the entries stay. */
	static class LabelDeleteLinkListener implements DialogInterface.OnClickListener {
		final ListLabel a;

		LabelDeleteLinkListener(ListLabel a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// false keeps the entries and removes only the label and its links;
			// LabelDeleteAllListener passes true.
			a.labelStore.deleteLabel(a.currentLabel, false);
			a.loadLabelList();
			a.updateEmptyView();
		}
	}

	/** Deletes the label and moves its entries to the trash. */
	static class LabelDeleteAllListener implements DialogInterface.OnClickListener {
		final ListLabel a;

		LabelDeleteAllListener(ListLabel a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			a.labelStore.deleteLabel(a.currentLabel, true);
			a.loadLabelList();
			a.updateEmptyView();
		}
	}

	static class LabelMergeChoiceListener implements DialogInterface.OnClickListener {
		final ListLabel a;

		LabelMergeChoiceListener(ListLabel a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Only records the row; nothing changes until the positive button is pressed.
			a.mergeSelection = which;
		}
	}

	/** Moves the label's entries to the chosen label and deletes the label. */
	static class LabelMergeSaveListener implements DialogInterface.OnClickListener {
		final ListLabel a;

		LabelMergeSaveListener(ListLabel a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// With no row chosen (-1) nothing is merged, but the dialog is still removed.
			if (a.mergeSelection != -1) {
				// getOtherLabels is called again with the same currentLabel that built the dialog,
				// so mergeSelection indexes the same array the user saw.
				CharSequence target = a.labelStore.getOtherLabels(a.currentLabel)[a.mergeSelection];
				a.labelStore.mergeLabel(a.currentLabel, target.toString());
				a.loadLabelList();
				a.updateEmptyView();
			}
			// Removed so the next merge starts from a new dialog with no row selected.
			a.removeDialog(3);
		}
	}

	static class LabelMergeCancelListener implements DialogInterface.OnClickListener {
		final ListLabel a;

		LabelMergeCancelListener(ListLabel a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			a.mergeSelection = -1;
			a.removeDialog(3);
		}
	}

	static class LabelRenameListener implements DialogInterface.OnClickListener {
		final ListLabel a;

		LabelRenameListener(ListLabel a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// The new name is trimmed before the rename, and the list is rebound to show it.
			a.labelStore.renameLabel(a.currentLabel, a.renameInput.getText().toString().trim());
			a.loadLabelList();
			a.updateEmptyView();
		}
	}

	static class LabelNewEntryClickListener implements View.OnClickListener {
		final ListLabel a;

		LabelNewEntryClickListener(ListLabel a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.showDialog(5);
		}
	}

	static class LabelNewTagClickListener implements View.OnClickListener {
		final ListLabel a;

		LabelNewTagClickListener(ListLabel a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.showDialog(0);
		}
	}
}
