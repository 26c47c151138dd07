/*
 * Main diary list screen. Depending on the saved list type it shows either the labels or a
 * filtered, sorted list of entries, plus a bar of icon buttons that count entries per icon.
 * onCreate opens the database and builds the views; processPrefs copies preferences into fields;
 * loadList or queryEntries build the cursor and adapter; and setupNoItemMessage switches between
 * the list and the empty text. onResume and onNewIntent repeat parts of that chain. Long presses
 * store the chosen label or entry in shared fields that the menu and dialog callbacks then act on,
 * so a context menu must be built before its item is handled. The nested static listener classes
 * hold the activity and call back into its fields and methods, and checkPasscode runs last and may
 * hand over to the passcode screen.
 */
package com.britenex.orangediarydemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britenex.orangediarydemo.adapter.LabelAdapter;
import com.britenex.orangediarydemo.adapter.GroupedEntryAdapter;
import com.britenex.orangediarydemo.adapter.EntryListAdapter;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryImporter;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.data.IconStore;
import com.britenex.orangediarydemo.data.LabelManager;
import com.britenex.orangediarydemo.data.ListRefresher;
import com.britenex.orangediarydemo.data.ListSetup;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.mod.alarm.AlarmScheduler;
import com.britenex.orangediarydemo.mod.calendar.MonthActivity;
import com.britenex.orangediarydemo.mod.expn.ListExpnHeader;
import com.britenex.orangediarydemo.mod.passcode.ViewPasscode;
import com.britenex.orangediarydemo.mod.task.ListTaskHeader;
import com.britenex.orangediarydemo.util.AdHelper;
import com.britenex.orangediarydemo.util.EntryShareHelper;
import com.britenex.share.mod.passcode.PasscodeStore;
import com.britenex.share.mod.chooser.LabelChooserDialog;
import com.britenex.share.mod.send.ShareHelper;
import com.britenex.share.utils.CrashHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields without private are read and written by the nested listener classes, which get this
 * instance as a, so those fields are shared state between the activity and its dialogs.
 */
public class ListTop extends Activity {

    private SharedPreferences prefs;
    /**
     * One editor kept for the activity's life; each write through it is followed by commit() at
     * the call site.
     */
    SharedPreferences.Editor prefsEditor;
    
    /**
     * Built with this activity; onCreate runs it and then installs it as the default handler for
     * uncaught exceptions.
     */
    protected CrashHandler crashHandler = new CrashHandler(this);
    
    /**
     * ORDER BY clauses indexed by sortOrder, which comes from the listtop_sort_order preference
     * and the sort dialog, so that value must be 0 or 1. Both orders break ties on created by
     * groupid ascending.
     */
    public static final String[] sortOrders = {
        "created DESC, groupid ASC",
        "created ASC, groupid ASC"
    };

  //========================================================================================
    private LinearLayout topLayout, headerLayout, listLayout, iconLayout, groupLayout;
    /**
     * Holds either a LabelAdapter or a GroupedEntryAdapter; showLabels and queryEntries swap the
     * two.
     */
    private ListView listView;
    private TextView titleView, dateView, noDataText;

    /**
     * Opened in onCreate and closed in onDestroy; every query in this class goes through it.
     */
    private DiaryDatabase dataHelper;
    EntryStore entryStore;
    LabelManager labelManager;
    private AlarmScheduler alarmScheduler;
    private IconStore iconStore;
    
    private Display display;
    
    /**
     * Cursor behind noteAdapter. Each queryEntries call replaces it and closes the old one, and
     * onDestroy closes it. It stays null while the screen has only been in label mode.
     */
    Cursor noteCursor;
    GroupedEntryAdapter noteAdapter;
    /**
     * Entry chosen by the last tap or long press. notePosition is its cursor row, after the header
     * rows of the grouped list have been mapped out.
     */
    long selectedId;
    int notePosition;
    /**
     * noteTitle, noteCreated and noteGroupId are read from the cursor at long press, for the
     * context menu title and for the reminder item.
     */
    String noteTitle;
    long noteCreated;
    int noteGroupId;
    
    /**
     * Label picked by the last long press in label mode; the rename, delete, merge and icon
     * dialogs all act on it.
     */
    String currentLabel;
    EditText newLabelInput;
    EditText renameInput;
    /**
     * Icon index of currentLabel as returned by LabelManager.getIcon, or -1 when it has none; the
     * icon dialog opens with this index checked.
     */
    int selectedIndex;
    /**
     * Position in getOtherLabels(currentLabel) chosen in the merge dialog, or -1 while nothing is
     * chosen.
     */
    int mergeSelection;
    EditText maxLineEdit;
    int extraMode;
    
    /**
     * These hold copies of preferences made by processPrefs; each choice listener changes a field
     * and its stored value together.
     */
    int sortOrder;
    int detailLevel;
    int detailLines;
    int displayType; // 0 = labels, else = all entries.
    private int displayPeriod;
    private int displayCount;
    private String displayTags;
    private String screenTitle;
    
    /**
     * Taken from the mExtraStartMode extra. After the passcode check, 1 opens search, 2 the
     * calendar, and 0 opens nothing more.
     */
    private int startMode = 0;
    private static final int START_MODE_SEARCH = 1;
    private static final int START_MODE_EXPLORE = 2;
    
  //========================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Can only be used at the start.
        
        if (MyApp.debug) Log.e("ListTop", "onCreate");
        
    //Setup.
        Bundle bundle = getIntent().getExtras();
        // getInt returns 0 when the extra is absent, which keeps the normal start.
        if (bundle != null) {
            startMode = bundle.getInt("mExtraStartMode"); //0=Normal start.
        }
        
        // The handler is run first and then installed for every thread without its own handler, so
        // crashes after this point reach it.
        crashHandler.run();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        
        display = ((WindowManager)  getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        // The helper is created here but opened only further down; the stores made on the next
        // lines receive it before it is open.
        dataHelper = new DiaryDatabase(this);
        entryStore = new EntryStore(this, dataHelper);
        alarmScheduler = new AlarmScheduler(this);
        
        iconStore = new IconStore(this);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        
        // setupViews assigns the views that every later step uses, so it has to run before the
        // list setup and the listener registration.
        setupViews();
        new ListSetup(this).setup();
        
        ((MyApp) getApplicationContext()).initialize();
        
    //ListView.
        listView.setOnItemClickListener(new ListItemClickListener(this));
        // The long-press menu built by this listener fills the fields that onContextItemSelected
        // reads.
        listView.setOnCreateContextMenuListener(new ListContextMenuListener(this));

    //Database opened here, closed in onDestroy().
        dataHelper.open();
        if (MyApp.debug) Log.e("ListTop", "onCreate: Cursor:" + noteCursor + ", DBHelper: " + dataHelper);
        
        // Made after open() and before the steps that read labelManager.labels.
        labelManager = new LabelManager(this, dataHelper);
        
    //List Adapter / ListView Setup.
        processPrefs();
        // processPrefs has run just before, because loadList reads displayType, the filters and
        // the sort order from the fields it sets.
        loadList();
        // Reads noteCursor in entry mode, so it must come after loadList has made the cursor.
        setupNoItemMessage();
        
        // Last step, because it may start the passcode screen and finish this activity.
        checkPasscode();
        
        new AdHelper(this).showNotice(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (MyApp.debug) Log.e("ListTop", "onNewIntent: ");
        
    //Setup.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A new intent can carry a different start mode, which checkPasscode below acts
                // on.
                startMode = bundle.getInt("mExtraStartMode"); //0=Normal start.
            }
        }
        
        new ListSetup(this).setup();
        
        ((MyApp) getApplicationContext()).initialize();

    //Get preference values. Set-up.
        applyTheme();
        // Same chain as onCreate without rebuilding the views; applyTheme just before it
        // re-colours the existing header from MyApp.themeIndex.
        processPrefs();
        loadList();
        setupNoItemMessage();
        
        checkPasscode();
        
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        if (MyApp.debug) Log.e("ListTop", "onResume");
        
        // This updates the fields, but refreshList() only requeries the existing cursor. A period,
        // count or tag filter changed in settings takes effect when loadList() runs again, as in
        // onNewIntent().
        String filter = displayPeriod + "/" + displayCount + "/" + displayTags;
        // The period, count and tags were joined into one string before this call so a settings
        // change can be detected below. For example, 6/999/ before and 3/999/ after differ, so
        // loadList runs and builds a new cursor.
        processPrefs(); //For screen title.
        // Shows the title that processPrefs just read.
        titleView.setText(screenTitle);
        
        new ListRefresher(this).refresh(listLayout);
        
        labelManager.refresh();
    //Main List.
        if (!filter.equals(displayPeriod + "/" + displayCount + "/" + displayTags)) loadList();
        // In entry mode this requeries whatever cursor is current; in label mode it rebuilds the
        // label adapter from the labels that refresh() above reloaded.
        refreshList();
        setupNoItemMessage();
        // The icon count bar is rebuilt on every resume, so counts changed on other screens show
        // here.
        setupMyDisplayFeatures();
        
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        if (MyApp.debug) Log.e("ListTop", "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (MyApp.debug) Log.e("ListTop", "onDestroy");
        // The cursor is closed before the database it came from.
        if (noteCursor != null) noteCursor.close();
        dataHelper.close();
    }

  //========================================================================================  
    @Override
    public boolean onSearchRequested() {
        if (MyApp.debug) Log.e("ListTop", "onSearchRequested");

        // Returning true reports the search request as handled after opening the app's own search
        // screen.
        startScreen(4); //Search screen.
        return true;
    }
    
  //========================================================================================
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = getWindow();
        // Asks for a 32-bit RGBA surface for this window.
        window.setFormat(PixelFormat.RGBA_8888);
    }    

    @Override
    public void onBackPressed() {
        if (MyApp.debug) Log.e("ListTop", "onBackPressed");
        
        // Clearing this flag makes checkPasscode ask again the next time the screen starts.
        prefsEditor.putBoolean("key_pass_passcode", false); //So asks for passcode on next front entry.
        prefsEditor.commit();
        
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (MyApp.debug) Log.e("ListTop", "onConfigurationChanged");
        // Dropping the new-entry dialog makes showDialog build it afresh instead of reusing the
        // one made before the change.
        removeDialog(0); //New entry dialog.
        
        super.onConfigurationChanged(newConfig);
    }

    //========================================================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (MyApp.debug) Log.e("ListTop", "onCreateOptionsMenu");
        
        super.onCreateOptionsMenu(menu);
        
        // Item ids are the cases of onOptionsItemSelected; onPrepareOptionsMenu shows or hides
        // items 0, 1, 21, 22 and 23 by list type.
        menu.add(0, 0, 1, R.string.share_new_entry).setIcon(R.drawable.ic_menud_add);
        menu.add(0, 1, 1, R.string.listlabel_new_label).setIcon(R.drawable.ic_menud_tag_add);
        
        SubMenu lookMenu = menu.addSubMenu(0, 20, 2, R.string.listtop_entries_by).setIcon(R.drawable.ic_menud_list);
            lookMenu.add(0, 11, 1, R.string.share_calendar);
            lookMenu.add(0, 15, 11, R.string.share_search);
            lookMenu.add(0, 14, 12, R.string.listnote_all_notes);
        menu.add(0, 12, 3, R.string.share_tags).setIcon(R.drawable.ic_menud_tag);
        
        // Ids stay unique across the whole menu, including submenu items, so findItem in
        // onPrepareOptionsMenu can reach items 21 to 24.
        SubMenu extraMenu = menu.addSubMenu(1, 30, 4, R.string.listtop_extra).setIcon(R.drawable.ic_menud_task);
            extraMenu.add(0, 31, 4, R.string.share_m_task_title);
            extraMenu.add(0, 32, 4, R.string.share_m_expn_title);
        
        menu.add(0, 2, 5, R.string.share_settings).setIcon(R.drawable.ic_menud_settings);
        
        SubMenu displaySubMenu = menu.addSubMenu(1, 10, 99, R.string.share_scr_settings).setIcon(R.drawable.ic_menud_scr_setting);
            displaySubMenu.add(0, 22, 1, R.string.share_display_option);
            displaySubMenu.add(0, 21, 1, R.string.share_sort_option);
            displaySubMenu.add(0, 23, 1, R.string.share_line_option_s);
            displaySubMenu.add(0, 24, 1, R.string.common1_list_type);
            
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (MyApp.debug) Log.e("ListTop", "onPrepareOptionsMenu");
        super.onPrepareOptionsMenu(menu);
        
        // Label mode offers New Label and hides the entry-only items. Entry mode offers New Entry
        // and the display and sort options, and shows the line-count item only at detail level 1.
        // Item 23 is set only in the entry branch.
        if (displayType == 0) {
            menu.findItem(0).setVisible(false);
            menu.findItem(1).setVisible(true);
            menu.findItem(22).setVisible(false);
            menu.findItem(21).setVisible(false);
        } else {
            menu.findItem(0).setVisible(true);
            menu.findItem(1).setVisible(false);
            menu.findItem(22).setVisible(true);
            menu.findItem(21).setVisible(true);
            if (detailLevel == 1) {
                menu.findItem(23).setVisible(true);
            } else {
                menu.findItem(23).setVisible(false);
            }
        };
        
        return true;
    }    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (MyApp.debug) Log.e("ListTop", "onOptionsItemSelected");
        
        // Each id leads either to a startScreen mode or to a dialog id of onCreateDialog; unknown
        // ids fall through and still return true.
        switch (item.getItemId()) {
            case 0:
                startScreen(0); //New Entry.
                break;
                
            case 1:
                showDialog(10); //New Label.
                break;
                
            case 2:
                startScreen(7); //Settings.
                break;
                
            case 11:
                startScreen(1); //Calendar.
                break;
                
            case 12:
                startScreen(2); //List Labels.
                break;
                
            case 14: //All Notes.
                startScreen(3);
                break;
                
            case 15: //Search.
                startScreen(4);
                break;
                
            case 21: //Sort.
                showDialog(4);
                break;
                
            case 22: //Display.
                showDialog(3);
                break;
                
            case 23:
                showDialog(5);
                break;
                
            case 24:
                showDialog(6);
                break;
                
            case 31:
                startScreen(5);
                break;
                
            case 32:
                startScreen(6);
                break;
            
            default:
                break;
        };
        
        return true;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (MyApp.debug) Log.e("ListTop", "onContextItemSelected");
        
        // Only the edit case uses this intent.
        final Intent i = new Intent();
        
        // Ids 200 to 203 come from the label context menu and 100 to 106 from the entry menu. They
        // rely on currentLabel or selectedId, set when that menu was built.
        switch (item.getItemId()) {
        
            case 200: //Rename label.
                showDialog(11);
                break;
                
            case 201: //Delete label.
                showDialog(12);
                break;
                
            case 202: //Merge label.
                // Removing it first makes the merge list rebuild for the current label instead of
                // reusing an earlier label's list.
                removeDialog(13);
                showDialog(13);
                break;
                
            case 203: //New Icon dialog.
                // The chooser opens only when IconStore has a non-empty list of available icons;
                // otherwise a toast says there are none.
                if (iconStore.availableIcons != null && iconStore.availableIcons.size() != 0) {
                    // Rebuilt each time so it opens with the current label's selectedIndex
                    // checked.
                    removeDialog(14);
                    showDialog(14);

                } else {
                    Toast.makeText(this, R.string.share_m_icon_no_available, Toast.LENGTH_LONG).show();
                }
                break;
                
            case 100: //Edit Entry.
                i.setClass(this, EditEntry.class);
                // EditEntry receives only the row id, through mSelectedId.
                i.putExtra("mSelectedId", selectedId);
                startActivity(i);
                break;
                
            case 101: //Delete Entry.
                showDialog(1);
                break;
                
            case 103: //Share Dialog.
                showDialog(2);
                break;
                
            case 104: //Alarm for note + Group.
                // Uses the created time and group id read from the cursor when the menu was built.
                alarmScheduler.setReminder(selectedId, noteCreated, noteGroupId);
                break;
                
            case 105:
                EntryShareHelper.share(this, selectedId, noteTitle);
                break;
                
            case 106:
                // Groups by the same icon as the chosen entry, as the menu item's label says.
                entryStore.showGroupEntries(selectedId);
                break;
            
            default:
                break;
        }
        
        return true;
    }
    
    //========================================================================================
    @Override
    protected Dialog onCreateDialog(int id) {
        if (MyApp.debug) Log.e("ListTop", "onCreateDialog");
        
        // showDialog calls this once per id and reuses the dialog until removeDialog;
        // onPrepareDialog below runs on every show. Unknown ids return null.
        switch (id) {
            case 0:
                return createNewEntryDialog(); //New Entry.
                
            case 1: //Delete.
                return createDeleteEntryDialog();
                
            case 2: //Share.
                return createShareDialog();
                
            case 3: //Display Option.
                return createDisplayOptionDialog();
                
            case 4: //Sort Order.
                return createSortOrderDialog();
                
            case 5:
                return createMaxLineDialog();
                
            case 6:
                return createListTypeDialog();
                
            case 10:
                return createNewLabelDialog(); //New Label.
                
            case 11: //Rename Label.
                return createRenameLabelDialog();
                
            case 12: //Delete Label.
                return createDeleteLabelDialog();
                
            case 13: //Merge Label.
                return createMergeLabelDialog();
                
            case 14: //New or Change Icon Dialog.
                return createIconDialog();
                
            case 15:
                return createTemplateDialog();
                
            default:
                return null;
        }
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (MyApp.debug) Log.e("ListTop", "onPrepareDialog");
        
        // Resets the reused inputs: the line box shows the current count, the new-label box is
        // cleared, and the rename box starts from the current name.
        switch (id) {
            case 5:
                maxLineEdit.setText("" + detailLines);
                break;
                
            case 10:
                newLabelInput.setText("");
                break;
                
            case 11:
                // The default label's name is not offered as text to edit, so its rename box
                // starts empty.
                if (currentLabel.equals(LabelManager.DEFAULT_LABEL)) {
                    renameInput.setText("");
                } else {
                    renameInput.setText(currentLabel);
                }
                break;
        }
    }
    
    //========================================================================================
    public AlertDialog createMaxLineDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.dia_max_line, null);
        // Kept in a field so onPrepareDialog and MaxLineOkListener reach the same EditText.
        maxLineEdit = (EditText) textEntryView.findViewById(R.id.et_01);
        return new AlertDialog.Builder(this)
                            .setTitle(R.string.share_line_option_s)
                            .setView(textEntryView)
                            .setPositiveButton(R.string.share_ok, new MaxLineOkListener(this))
                            .setNegativeButton(R.string.share_cancel, null)
                            .create();
    }

    //========================================================================================
    public AlertDialog createTemplateDialog() {
        // Shown by startScreen mode 9 when no entry has trash M; its positive button opens the
        // settings list through TemplateSettingsListener.
        return new AlertDialog.Builder(this)
                    .setTitle(R.string.shortcut_l_tmpl)
                    .setMessage(R.string.listnote_see_attachment_dia)
                    .setPositiveButton(R.string.share_settings, new TemplateSettingsListener(this))
                    .setNegativeButton(R.string.share_close, null)
                    .create();
    }
    
    //========================================================================================
    public AlertDialog createIconDialog() {
        // The chooser gets every icon resource with its name, the list of icons still available,
        // and the current selection.
        int[] iconResIds = IconStore.ICONS;
        String[] iconLabels = iconStore.iconNames;
        List icons = iconStore.availableIcons;
        
        LabelChooserDialog chooserDialog = new LabelChooserDialog(
                this, null,
                iconResIds, iconLabels, icons,
                selectedIndex,
                new IconSelectListener(this)
        );
        
        //Delete button for removing the icon.
        if (selectedIndex != -1 && !currentLabel.equals(LabelManager.DEFAULT_LABEL)) {
            // The delete button appears only when the label already has an icon and is not the
            // default label.
            chooserDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.share_delete), new IconDeleteListener(this));
        }
        
        return chooserDialog;
    }

  //========================================================================================
    public AlertDialog createNewLabelDialog() {
    //Set up list.
        final LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.diag_et1, null);
        // Kept in a field so onPrepareDialog can clear it and NewLabelSaveListener can read it.
        newLabelInput = (EditText) view.findViewById(R.id.et_01);
        return new AlertDialog.Builder(this)
                    .setTitle(R.string.listlabel_new_label)
                    .setView(view)
                    .setPositiveButton(R.string.share_save, new NewLabelSaveListener(this))
                    .setNegativeButton(R.string.share_cancel, null)
                    .create();
    }
    
    //========================================================================================
    public AlertDialog createDeleteLabelDialog() {
        return new AlertDialog.Builder(this)
                    .setTitle(R.string.share_delete)
                    .setMessage(R.string.listlabel_really_delete_msg)
                    .setPositiveButton(R.string.share_delete_link, new DeleteLabelLinkListener(this))
                    .setNeutralButton(R.string.share_delete_all, new DeleteLabelAllListener(this))
                    .setNegativeButton(R.string.share_cancel, null)
                    .create();
    }
    
    //========================================================================================
    public AlertDialog createMergeLabelDialog() {
        // Reset so the list opens with nothing checked; MergeSaveListener ignores a save while it
        // is still -1.
        mergeSelection = -1;
        // The items are the labels other than currentLabel. The save listener calls getOtherLabels
        // again and indexes it with the stored position, so that list must keep the same order
        // between the two calls.
        return new AlertDialog.Builder(this)
                    .setTitle(R.string.listlabel_merge_label)
                    .setSingleChoiceItems(labelManager.getOtherLabels(currentLabel), mergeSelection, new MergeChoiceListener(this))
                    .setPositiveButton(R.string.share_save, new MergeSaveListener(this))
                    .setNegativeButton(R.string.share_cancel, new MergeCancelListener(this))
                    .create();
    }
    
    //========================================================================================
    public AlertDialog createRenameLabelDialog() {
        
    //Set up list.
        final LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.diag_et1, null);
        // Shared with onPrepareDialog and RenameLabelSaveListener through renameInput.
        renameInput = (EditText) textEntryView.findViewById(R.id.et_01);
        return new AlertDialog.Builder(this)
                    .setTitle(R.string.listlabel_rename_label)
                    .setView(textEntryView)
                    .setPositiveButton(R.string.share_save, new RenameLabelSaveListener(this))
                    .setNegativeButton(R.string.share_cancel, null)
                    .create();
    }
    
  //========================================================================================
    public Dialog createNewEntryDialog() {
        // The entry dialog gets the time of this call. Because showDialog reuses the dialog, that
        // time stays until the dialog is removed, as onConfigurationChanged does.
        return entryStore.createEntryDialog(0, System.currentTimeMillis(), null, -1);
    }
    
    //========================================================================================
    public AlertDialog createSortOrderDialog() {
        // The checked row is sortOrder, so the order of the array items must match sortOrders.
        return new AlertDialog.Builder(this)
                    .setTitle(R.string.share_sort_option)
                    .setSingleChoiceItems(R.array.listweek_sort_order_item, sortOrder, new SortOrderChoiceListener(this))
                    .setNegativeButton(R.string.share_close, null)
                    .create();
    }
    
    //========================================================================================
    public AlertDialog createDisplayOptionDialog() {
        // The checked row is detailLevel; its index is stored directly as the detail_level_main
        // preference.
        return new AlertDialog.Builder(this)
                    .setTitle(R.string.share_display_option)
                    .setSingleChoiceItems(R.array.listweek_detail_level_item, detailLevel, new DetailLevelChoiceListener(this))
                    .setNegativeButton(R.string.share_close, null)
                    .create();
    }
    
    //========================================================================================
    public AlertDialog createShareDialog() {
        // Item positions 0, 1 and 2 reach ShareOptionListener as which.
        return new AlertDialog.Builder(this)
                    .setTitle(R.string.share_share)
                    .setItems(R.array.listnote_share_option_item, new ShareOptionListener(this))
                    .setNegativeButton(R.string.share_close, null)
                    .create();
    }
    
    //========================================================================================
    public AlertDialog createListTypeDialog() {
        // Position 0 is the label list and 1 the entry list, matching the displayType values.
        String[] items = {getString(R.string.preffilter_text01), getString(R.string.preffilter_text02)};
        return new AlertDialog.Builder(this)
                    .setTitle(R.string.common1_list_type)
                    .setSingleChoiceItems(items, displayType, new ListTypeChoiceListener(this))
                    .setNegativeButton(R.string.share_close, null)
                    .create();
    }
    
  //========================================================================================
    public AlertDialog createDeleteEntryDialog() {
        // Confirming passes selectedId, set by the long press, to DeleteEntryOkListener.
        return new AlertDialog.Builder(this)
                .setTitle(R.string.share_delete)
                .setMessage(R.string.listnote_really_delete)
                .setPositiveButton(R.string.share_ok, new DeleteEntryOkListener(this))
                .setNegativeButton(R.string.share_cancel, null)
                .create();
    }
    
  //========================================================================================
    public void setupViews() {
        
        // The theme must be set before setContentView inflates the layout, or the views are built
        // with the old theme.
        setTheme(R.style.MyLightTheme);
        
        setContentView(R.layout.list_top);
        // Typed keys start a local search, which arrives through onSearchRequested.
        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

    //Set-up Header features.
        setupHeader();
        
    //Get object references.
        listLayout = (LinearLayout) findViewById(R.id.ll_02);
        // These are looked up after setupHeader. applyTheme below uses topLayout, headerLayout and
        // the header text views that setupHeader assigns, so that call must stay after it.
        iconLayout = (LinearLayout) findViewById(R.id.ll_icons);        
        groupLayout = (LinearLayout) findViewById(R.id.ll_group);
        listView = (ListView) findViewById(R.id.lv_01);
        noDataText = (TextView) findViewById(R.id.tv_nodata); //Set text during setupNoItemMessage().

    //Theme colors.
        applyTheme();
        
    //Ad.
        listView.setVerticalScrollBarEnabled(false);
        // AdHelper places the ad inside its own layout.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.ll_demo_ad);
        new AdHelper(this).setupAd(adLayout);
    }    
    
  //========================================================================================
    public void setupHeader() {
        topLayout = (LinearLayout) findViewById(R.id.ll_00);
        headerLayout = (LinearLayout) findViewById(R.id.ll_01);
        
        titleView = (TextView) findViewById(R.id.tv_header1);
        dateView = (TextView) findViewById(R.id.tv_header);
        
    //Populate header: title and today's date with weekday.
        titleView.setText("Orange Diary");
        // The long date in the device's format, then the short weekday name from the E pattern in
        // brackets.
        dateView.setText(DateFormat.getLongDateFormat(this).format(System.currentTimeMillis()) + " (" + DateFormat.format("E", System.currentTimeMillis()) + ")");
                
        ImageView std_icon = (ImageView) findViewById(R.id.iv_std_icon);
        std_icon.setImageResource(R.drawable.orangediaryproa_icon_main);
        // Tapping the app icon opens the quick-create choices.
        std_icon.setOnClickListener(new HeaderIconClickListener(this));
    }
    
  //========================================================================================
    public void applyTheme() {
        // Both theme tables are indexed by MyApp.themeIndex; columns 4, 8 and 7 of the colour row
        // go to the background, the title and the date.
        topLayout.setBackgroundColor(com.britenex.share.mod.theme.ThemeColors.colors[MyApp.themeIndex][4]);
        headerLayout.setBackgroundResource(com.britenex.share.mod.theme.ThemeColors.headerBackgrounds[MyApp.themeIndex]);
        
        titleView.setTextColor(com.britenex.share.mod.theme.ThemeColors.colors[MyApp.themeIndex][8]);
        dateView.setTextColor(com.britenex.share.mod.theme.ThemeColors.colors[MyApp.themeIndex][7]);
    }
    
  //========================================================================================
    public void processPrefs() {
    //Retrieve preferences.
        sortOrder = prefs.getInt("listtop_sort_order", 0);
        
        // Defaults when nothing is stored: sort 0, detail level 2, 200 lines, entry list (type 1),
        // 6 days ahead, up to 999 entries, no tag filter.
        detailLevel = prefs.getInt("detail_level_main", 2);
        detailLines = prefs.getInt("detail_level_main_line", 200);
        
        displayType = prefs.getInt("main_display_type", 1);
        displayPeriod = prefs.getInt("main_display_period", 6); //Days ahead of today.
        displayCount = prefs.getInt("main_display_count", 999);
        displayTags = prefs.getString("main_display_tags", "");    
        
        // onResume puts this title in the header.
        screenTitle = prefs.getString("main_screen_title", "Orange Diary");
    }
    
    //========================================================================================
    public void loadList() { //For All entries.
        // Label mode queries nothing, so noteCursor can stay null here; refreshList queries on
        // demand later.
        if (displayType != 0) {
            queryEntries();
        }
    }
    
    //========================================================================================
    public void queryEntries() { //Builds the selection from Tags and Time.
        List<String> myTags = new ArrayList<String>(); //Tag Filter.
        StringBuilder selection = new StringBuilder();
        
        // Entries marked T or M are always left out; T is the mark that DeleteEntryOkListener
        // sets.
        selection.append("trash NOT IN ('T','M') ");
        
        if (displayTags != null && displayTags.length() > 0) {
            // Tags are split on commas only, and each piece, spaces included, becomes a bind
            // argument. For example, work,home gives ?,? with the args work and home, so an entry
            // passes when any of its lbl rows matches either tag.
            String[] raw_tags = displayTags.split(",");
            if (raw_tags != null) {
                StringBuilder ps = new StringBuilder();
                for (String raw_tag : raw_tags) {
                    myTags.add(raw_tag);
                    if (ps.length() > 0) ps.append(",");
                    ps.append("?");
                }
                
                if (myTags != null && myTags.size() > 0) { //Tag Filter.
                    if (selection.length() > 0) selection.append(" AND ");
                    selection.append("_id IN ( SELECT noteid FROM lbl WHERE label IN (" + ps.toString() + ")) ");
                }
            }
        }
        
        // A positive period keeps entries created up to that many days after now: 6 gives now plus
        // 6 × 86400000 = 518400000 ms. Zero or less drops the time bound.
        if (displayPeriod > 0) { //Time Filter.
            if (selection.length() > 0) selection.append(" AND ");
            selection.append("created<=" + (System.currentTimeMillis() + 86400000L * displayPeriod));
        }
        
        // The old adapter and cursor are let go before being replaced; on the first call both are
        // null.
        if (noteAdapter != null) noteAdapter.release(); //Is null on startup.
        if (noteCursor != null) noteCursor.close();
        
        String[] columns = EntryStore.thumbView;
        
        String sel = selection.toString();
        String[] selArgs = null;
        if (myTags != null && myTags.size() > 0) selArgs = myTags.toArray(new String[myTags.size()]);
        // The index must be within sortOrders. The limit is displayCount as text, 999 by default.
        String order = sortOrders[sortOrder];
        String limit = "" + displayCount;
        
        if (MyApp.debug) Log.e("ListTop", "Query Selection: " + sel);
        
        noteCursor = dataHelper.query(columns, sel, selArgs, order, limit);
        EntryListAdapter noteCursorAdapter = new EntryListAdapter(this, R.layout.list_note_detail, noteCursor, dataHelper);
        // The cursor adapter draws the entry rows and GroupedEntryAdapter wraps it to insert
        // header rows, which the listeners recognise by negative ids.
        noteAdapter = new GroupedEntryAdapter(this, noteCursorAdapter);
        
        noteAdapter.setCursor(noteCursor); //Set Header values.
        listView.setAdapter(noteAdapter);
    }

    //========================================================================================
    public void showLabels() {
        // A new adapter over labelManager.labels is built each time, so label changes show without
        // any query.
        LabelAdapter labelAdapter = new LabelAdapter(this, labelManager.labels);
        listView.setAdapter(labelAdapter);
    }
    
    //========================================================================================
    public void refreshList() {
        if (displayType == 0) {
            showLabels(); //Label update.
        } else {
            // Reruns the existing query with its original selection and order. noteCursor is
            // made first when the screen was created in label mode.
            if (noteCursor == null) queryEntries();
            // requery reruns the stored query; the grouping adapter then recomputes its headers
            // from the cursor before the list is told to redraw.
            noteCursor.requery();
            noteAdapter.setCursor(noteCursor);    //watch for header row.
            noteAdapter.notifyDataSetChanged();
        }
    }
    
    //========================================================================================
    /**
     * Shows the list, or the "no data" message when there is nothing to show.
     */
    public void setupNoItemMessage() {
        if (displayType == 0) {
            if (labelManager.labels != null && labelManager.labels.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                noDataText.setVisibility(View.GONE);
                
            } else {
                listView.setVisibility(View.GONE);
                noDataText.setText(R.string.share_no_tag);
                noDataText.setVisibility(View.VISIBLE);
            }
            
        } else {
            // Entry mode expects noteCursor to exist; loadList, queryEntries or refreshList leave
            // one in entry mode before this runs.
            if (noteCursor.getCount() > 0) {
                listView.setVisibility(View.VISIBLE);
                noDataText.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.GONE);
                
                noDataText.setText(R.string.share_no_entry);
                noDataText.setVisibility(View.VISIBLE);
            }
        }
    }
    
    //========================================================================================
    /**
     * Fills the group bar with one button per icon and hides the bar when there is none.
     */
    public void setupMyDisplayFeatures() {
        int validIconCount = 0;
        
        // Old buttons are removed first, so repeated calls do not stack them.
        groupLayout.removeAllViews();
        
        if (MyApp.SHOW_STAR_ICON) {
            // Each row holds an icon id in column 0 and its entry count in column 1.
            Cursor currentCursor = dataHelper.queryIconCounts(null, -1);
            
            int count = currentCursor.getCount();
            // Buttons are added only when the cursor has more than one row; a single row leaves
            // the bar empty and hidden.
            if (count > 1) {
                int iconId;
                int gCount;
                for (int i=0; i<count; i++) {
                    currentCursor.moveToPosition(i);
                    iconId = currentCursor.getInt(0);
                    gCount = currentCursor.getInt(1);
                    
                    // Negative icon ids are skipped and not counted, so they never index
                    // IconStore.ICONS.
                    if (iconId >= 0) {
                        addGroupIcon(getResources().getDrawable(IconStore.ICONS[iconId]),
                                gCount,
                                iconId,
                                1);
                        validIconCount++;
                    }
                }
            }
            
            // Closed whether or not any buttons were added.
            currentCursor.close();
        }
        
        if (validIconCount == 0) {
            iconLayout.setVisibility(View.GONE);
        } else {
            iconLayout.setVisibility(View.VISIBLE);
        }
    }
    
    //========================================================================================
    public void addGroupIcon(Drawable d, int number, final int iconId, int mode) {
        // Six density-independent pixels; at density 2.0 that is 12 pixels on each side.
        int horizontalPadding = (int) (6 * MyApp.density);
        int verticalPadding = (int) (6 * MyApp.density);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        TextView tv = new TextView(this);
        tv.setLayoutParams(lParams);
        tv.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        
        // The count is shown as text with the icon drawn to its left.
        tv.setText("" + number);
        tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        tv.setCompoundDrawablePadding(2);
        tv.setBackgroundResource(R.drawable.bt_gen_nnn);
        
        // Each button keeps its own iconId for the entry list it opens.
        tv.setOnClickListener(new GroupIconClickListener(this, iconId));
        
        groupLayout.addView(tv);
    }
    
    //========================================================================================
    public void startScreen(int mode) {
        Intent i = new Intent();
        
        // Modes 0 to 7 come from the menus, the search key and the start mode; 8 to 11 come from
        // the header icon dialog.
        switch (mode) {
        
            case 0: //New Entry.
                showDialog(0);
                break;
                
            case 1: //Calendar.
                i.setClass(this, MonthActivity.class);
                startActivity(i);
                break;
                
            case 2: //List Labels.
                i.setClass(this, ListLabel.class);
                startActivity(i);
                break;
                
            case 3: //All Entries.
                i.setClass(this, ListEntry.class);
                // Display mode 2 asks ListEntry for all entries; the label tap uses mode 0
                // together with a label.
                i.putExtra("mSelectedDispMode", 2);
                startActivity(i);
                break;
                
            case 4: //Search Notes.
                i.setClass(this, ViewSearch.class);
                startActivity(i);
                break;
                
            case 5: //Tasks.
                i.setClass(this, ListTaskHeader.class);
                startActivity(i);
                break;
                
            case 6: //Expn.
                i.setClass(this, ListExpnHeader.class);
                startActivity(i);
                break;

            case 7: //Settings.
                i.setClass(this, MyPref.class);
                startActivity(i);
                break;
                
            case 8:
                EntryImporter.start(this, 10, -1L, null, -1);
                break;
                
            case 9:
                // Mode 9 needs entries with trash M; when there are none, the template hint dialog
                // 15 is shown instead of the importer.
                if (dataHelper.count("note", "trash='M'") == 0) {
                    showDialog(15);
                } else {
                    EntryImporter.start(this, 11, -1L, null, -1);
                }
                break;
                
            case 10:
                EntryImporter.start(this, 0, -1L, null, -1);
                break;
                
            case 11:
                EntryImporter.start(this, 3, -1L, null, -1);
                break;
                
            default:
                break;
        }
    }

    /**
     * Sends the user to the passcode screen when the lock is on and not yet passed,
     * otherwise opens the screen asked for by the start mode.
     */
    public void checkPasscode() {
        boolean hasPasscode;
        String defaultPasscode = "";
        try {
            // The value compared below. It is also the fallback when lock_passcode is missing, so
            // a passcode that was never stored counts as no lock.
            defaultPasscode = PasscodeStore.encode("PASSCODE_KEY_PLACEHOLDER", "");
        } catch (Exception e) { }
        
        hasPasscode = prefs.getBoolean("key_pass_passcode", false); //To ask only ONCE if no onBackPressed() call.
        
        boolean lockEnabled = prefs.getBoolean("lock_enabled", false);
        String currentPasscode = prefs.getString("lock_passcode", defaultPasscode);
        
        // No prompt when the lock is off, when the stored passcode equals the default, or when the
        // check was already passed since the last back press.
        if (!lockEnabled
                ||  (defaultPasscode.equals(currentPasscode))
                ||  hasPasscode
        ) {
        //Normal operation.
            if (MyApp.debug) Log.e("ListTop", "StartMode: " + startMode);
            
            // Start mode 1 opens search and 2 the calendar; other positive values open nothing.
            if (startMode > 0) {
                if (startMode == START_MODE_SEARCH) {
                    startScreen(4); //Search screen.
                } else if (startMode == START_MODE_EXPLORE) {
                    startScreen(1); //Calendar.
                }
            }
            
        } else {
            Intent i = new Intent();
            i.setClass(this, ViewPasscode.class);
            i.putExtra("mExtraMode", 0);
            // The start mode travels with the intent, and this screen finishes so it is not left
            // behind the passcode screen.
            i.putExtra("mExtraStartMode", startMode);
            startActivity(i);
            
            finish();
        }
    }

    /** A tap opens the label's entries (label mode) or the entry, browsable through the list. */
    static class ListItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * The activity whose fields this listener reads and writes.
         */
        final ListTop a;
        ListItemClickListener(ListTop a) { this.a = a; }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent i = new Intent();
            // In label mode the position indexes labelManager.labels directly, since the label
            // list has no header rows.
            if (a.displayType == 0) {
                i.setClass(a, ListEntry.class);
                i.putExtra("mSelectedDispMode", 0);
                i.putExtra("mSelectedLabel", a.labelManager.labels.get(position));
                a.startActivity(i);
                return;
            }
            if (id < 0) return; //Header row.
            a.selectedId = id;
            // List positions include header rows, so the position is mapped to a cursor row before
            // the viewer opens with the shared cursor.
            a.notePosition = a.noteAdapter.getCursorPosition(position);
            ListEntry.viewEntry(a, a.noteCursor, id, a.notePosition);
        }
    }

    /** Long press: the label menu (200..203) or the entry menu (100..106); none on a header row. */
    static class ListContextMenuListener implements View.OnCreateContextMenuListener {
        final ListTop a;
        ListContextMenuListener(ListTop a) { this.a = a; }

        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The cast holds because the listener is registered on the ListView, whose adapter
            // views supply this kind of menu info.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (a.displayType == 0) {
                a.currentLabel = a.labelManager.labels.get(info.position);
                // The icon index is looked up now so the icon dialog can open with it checked.
                a.selectedIndex = a.labelManager.getIcon(a.currentLabel);
                if (a.currentLabel.equals(LabelManager.DEFAULT_LABEL)) menu.setHeaderTitle(R.string.share_default);
                else menu.setHeaderTitle(a.currentLabel);
                menu.add(0, 200, 0, R.string.listlabel_rename_label);
                menu.add(0, 201, 1, R.string.share_delete);
                menu.add(0, 202, 2, R.string.listlabel_merge_label);
                menu.add(0, 203, 3, R.string.share_icons);
                return;
            }
            if (info.id < 0) return; //Header row.
            a.selectedId = info.id;
            a.notePosition = a.noteAdapter.getCursorPosition(info.position);
            // The cursor is moved to the mapped row, and title, created and groupid are read by
            // column name for the menu actions.
            a.noteCursor.moveToPosition(a.notePosition);
            a.noteTitle = a.noteCursor.getString(a.noteCursor.getColumnIndex("title"));
            a.noteCreated = a.noteCursor.getLong(a.noteCursor.getColumnIndex("created"));
            a.noteGroupId = a.noteCursor.getInt(a.noteCursor.getColumnIndex("groupid"));
            menu.setHeaderTitle(a.noteTitle);
            menu.add(0, 100, 0, R.string.share_edit);
            menu.add(0, 101, 1, R.string.share_delete);
            menu.add(0, 103, 2, R.string.share_share);
            menu.add(0, 104, 3, R.string.share_reminder);
            menu.add(0, 105, 4, R.string.lists_send);
            menu.add(0, 106, 5, R.string.listtop_same_icon);
        }
    }

    static class MaxLineOkListener implements DialogInterface.OnClickListener {
        final ListTop a;
        MaxLineOkListener(ListTop a) { this.a = a; }

        public void onClick(DialogInterface dialog, int which) {
            try {
                // Text that is not a whole number is caught and ignored, and values below 1 are
                // ignored too. For example, 3 stores 3 lines and refreshes the list.
                int n = Integer.parseInt(a.maxLineEdit.getText().toString().trim());
                if (n < 1) return;
                a.detailLines = n;
                a.prefsEditor.putInt("detail_level_main_line", n).commit();
                a.refreshList();
            } catch (NumberFormatException e) { }
        }
    }

    /** Opens the template list of the settings. */
    static class TemplateSettingsListener implements DialogInterface.OnClickListener {
        final ListTop a;
        TemplateSettingsListener(ListTop a) { this.a = a; }

        public void onClick(DialogInterface dialog, int which) {
            Intent i = new Intent(a, PrefTrashTemp.class);
            // Display mode 1 selects the template list of that settings screen, as the class
            // comment says.
            i.putExtra("mSelectedDispMode", 1);
            a.startActivity(i);
        }
    }

    static class IconSelectListener implements LabelChooserDialog.Callback {
        final ListTop a;
        IconSelectListener(ListTop a) { this.a = a; }

        public void itemSelected(int iconId) {
            // Stores the icon on the label, then removes dialog 14 so the next opening rebuilds it
            // with the new selection.
            a.labelManager.setIcon(a.currentLabel, iconId);
            a.selectedIndex = iconId;
            a.refreshList();
            a.removeDialog(14);
        }

        public void cancel() {
            // Cancel also removes the dialog, so no stale chooser is reused.
            a.removeDialog(14);
        }
    }

    static class IconDeleteListener implements DialogInterface.OnClickListener {
        final ListTop a;
        IconDeleteListener(ListTop a) { this.a = a; }

        public void onClick(DialogInterface dialog, int which) {
            // -1 is the no-icon value, the same value the context menu reads back into
            // selectedIndex.
            a.labelManager.setIcon(a.currentLabel, -1);
            a.selectedIndex = -1;
            a.refreshList();
            a.removeDialog(14);
        }
    }

    static class NewLabelSaveListener implements DialogInterface.OnClickListener {
        final ListTop a;
        NewLabelSaveListener(ListTop a) { this.a = a; }

        public void onClick(DialogInterface dialog, int which) {
            // The trimmed text goes to LabelManager as is, empty text included. The refresh and
            // message update follow so a first label hides the no-tag text.
            a.labelManager.addLabel(a.newLabelInput.getText().toString().trim());
            a.refreshList();
            a.setupNoItemMessage();
        }
    }

    /** Deletes the label and its links; the entries stay. */
    static class DeleteLabelLinkListener implements DialogInterface.OnClickListener {
        final ListTop a;
        DeleteLabelLinkListener(ListTop a) { this.a = a; }

        public void onClick(DialogInterface dialog, int which) {
            // false keeps the entries; the refresh and message update show the shorter label list.
            a.labelManager.deleteLabel(a.currentLabel, false);
            a.refreshList();
            a.setupNoItemMessage();
        }
    }

    /** Deletes the label and moves its entries to the trash. */
    static class DeleteLabelAllListener implements DialogInterface.OnClickListener {
        final ListTop a;
        DeleteLabelAllListener(ListTop a) { this.a = a; }

        public void onClick(DialogInterface dialog, int which) {
            a.labelManager.deleteLabel(a.currentLabel, true);
            a.refreshList();
            a.setupNoItemMessage();
            // The icon bar is rebuilt too, since entries leaving the list change the icon counts.
            a.setupMyDisplayFeatures();
        }
    }

    static class MergeChoiceListener implements DialogInterface.OnClickListener {
        final ListTop a;
        MergeChoiceListener(ListTop a) { this.a = a; }

        public void onClick(DialogInterface dialog, int which) {
            // Only records the position; nothing changes until Save.
            a.mergeSelection = which;
        }
    }

    /** Moves the label's entries to the chosen label and deletes the label. */
    static class MergeSaveListener implements DialogInterface.OnClickListener {
        final ListTop a;
        MergeSaveListener(ListTop a) { this.a = a; }

        public void onClick(DialogInterface dialog, int which) {
            if (a.mergeSelection != -1) {
                // The list is recomputed here and indexed with the stored position to get the
                // target name.
                CharSequence target = a.labelManager.getOtherLabels(a.currentLabel)[a.mergeSelection];
                a.labelManager.mergeLabel(a.currentLabel, target.toString());
                a.refreshList();
                a.setupNoItemMessage();
            }
            // Removed on every close so the next merge starts from a fresh list.
            a.removeDialog(13);
        }
    }

    static class MergeCancelListener implements DialogInterface.OnClickListener {
        final ListTop a;
        MergeCancelListener(ListTop a) { this.a = a; }

        public void onClick(DialogInterface dialog, int which) {
            a.mergeSelection = -1;
            a.removeDialog(13);
        }
    }

    static class RenameLabelSaveListener implements DialogInterface.OnClickListener {
        final ListTop a;
        RenameLabelSaveListener(ListTop a) { this.a = a; }

        public void onClick(DialogInterface dialog, int which) {
            String name = a.renameInput.getText().toString().trim();
            // The rename is requested even for empty text, but currentLabel follows the new name
            // only when it is non-empty.
            a.labelManager.renameLabel(a.currentLabel, name);
            if (name.length() > 0) a.currentLabel = name;
            a.refreshList();
        }
    }

    static class SortOrderChoiceListener implements DialogInterface.OnClickListener {
        final ListTop a;
        SortOrderChoiceListener(ListTop a) { this.a = a; }

        public void onClick(DialogInterface dialog, int which) {
            // which is the checked row; it is stored and then used as the index into sortOrders.
            a.sortOrder = which;
            a.prefsEditor.putInt("listtop_sort_order", which).commit();
            dialog.dismiss();
            a.queryEntries(); //The new ORDER BY needs a new query.
            a.setupNoItemMessage();
        }
    }

    static class DetailLevelChoiceListener implements DialogInterface.OnClickListener {
        final ListTop a;
        DetailLevelChoiceListener(ListTop a) { this.a = a; }

        public void onClick(DialogInterface dialog, int which) {
            a.detailLevel = which;
            a.prefsEditor.putInt("detail_level_main", which).commit();
            dialog.dismiss();
            a.refreshList(); //The row adapter reads the level when it binds.
        }
    }

    /** The items of listnote_share_option_item: 0 the entry, 1 the entry with its images, 2 post to Blogger. */
    static class ShareOptionListener implements DialogInterface.OnClickListener {
        final ListTop a;
        ShareOptionListener(ListTop a) { this.a = a; }

        public void onClick(DialogInterface dialog, int which) {
            // Shares the entry chosen by the last long press.
            share(a, a.dataHelper, a.entryStore, a.selectedId, which);
        }

        /** Also the week list's share dialog (same items). */
        static void share(Activity a, DiaryDatabase db, EntryStore store, long id, int which) {
            String title = "", body = "";
            // An empty cursor leaves title and body as empty strings; the cursor is closed either
            // way.
            Cursor c = db.fetchEntry(new String[] { "title", "body" }, id);
            if (c.moveToFirst()) {
                title = c.getString(0);
                body = c.getString(1);
            }
            c.close();
            // Images are loaded only for items 1 and 2; item 0 shares an empty path list.
            List paths = which > 0 ? store.imagePaths(id) : new ArrayList();
            // Items 0 and 1 go through ShareHelper; only item 2 reaches the intent below.
            if (which < 2) {
                new ShareHelper(a).shareList(title, body, paths);
                return;
            }
            Intent blog = new Intent(a, com.britenex.orangediarydemo.mod.googleapi.UploaderBlogger.class);
            blog.putExtra("mSelectedId", id);
            // The entry's tags go as one comma-separated string, with title, body and image paths
            // as the other extras.
            blog.putExtra("mExtraBloggerLabel", android.text.TextUtils.join(", ", store.loadTags(id)));
            blog.putExtra("mExtraBloggerTitle", title);
            blog.putExtra("mExtraBloggerBody", body);
            blog.putExtra("mExtraBloggerImage", (String[]) paths.toArray(new String[0]));
            a.startActivity(blog);
        }
    }

    static class ListTypeChoiceListener implements DialogInterface.OnClickListener {
        final ListTop a;
        ListTypeChoiceListener(ListTop a) { this.a = a; }

        public void onClick(DialogInterface dialog, int which) {
            a.displayType = which;
            a.prefsEditor.putInt("main_display_type", which).commit();
            dialog.dismiss();
            // Switches adapters directly instead of going through loadList; in entry mode a new
            // cursor is always built here.
            if (which == 0) a.showLabels();
            else a.queryEntries();
            a.setupNoItemMessage();
        }
    }

    /** Moves the entry to the trash. */
    static class DeleteEntryOkListener implements DialogInterface.OnClickListener {
        final ListTop a;
        DeleteEntryOkListener(ListTop a) { this.a = a; }

        public void onClick(DialogInterface dialog, int which) {
            // T is one of the trash marks the entry query leaves out, so requerying drops the
            // entry from the list.
            a.entryStore.updateTrash(a.selectedId, "T");
            a.refreshList();
            a.setupNoItemMessage();
            a.setupMyDisplayFeatures();
        }
    }

    /** The header icon offers the quick-create modes of the shortcut bar (startScreen 8..11). */
    static class HeaderIconClickListener implements View.OnClickListener {
        final ListTop a;
        HeaderIconClickListener(ListTop a) { this.a = a; }

        public void onClick(View v) {
            String[] items = new String[4];
            // ListRefresher.keys must hold at least 12 entries. Four keys are copied from index 8,
            // so position which maps to startScreen(8 + which); the third item gives mode 10, the
            // importer started with 0.
            System.arraycopy(ListRefresher.keys, 8, items, 0, 4);
            new AlertDialog.Builder(a)
                    .setTitle(R.string.share_new_entry)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            a.startScreen(8 + which);
                        }
                    })
                    .setNegativeButton(R.string.share_close, null)
                    .show();
        }
    }

    /** Lists the entries with this icon. */
    static class GroupIconClickListener implements View.OnClickListener {
        final ListTop a;
        final int iconId;
        GroupIconClickListener(ListTop a, int iconId) { this.a = a; this.iconId = iconId; }

        public void onClick(View v) {
            // Opens the entries that carry this button's icon.
            EntryStore.showIconEntries(a, iconId);
        }
    }
}
