/*
 * Shows every expense list in the diary database as a vertical list or a grid of cards, read
 * through one cursor, and lets the user add, rename, duplicate, delete, re-date, export and share
 * lists. A long press copies the pressed row's id, title and date into the current* fields, and
 * the context menu, the dialogs and their listeners then act on those fields, so that menu has to
 * be built before any of its dialogs run. Dialogs are created once per showDialog id and refilled
 * in onPrepareDialog each time they are shown. Exports run on a worker thread that leaves its
 * result in exportMessage and posts a code to the handler, which dismisses the progress dialog and
 * sends or reports the result on the UI thread.
 */
package com.britenex.orangediarydemo.mod.expn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.util.EntryShareHelper;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.mod.googleapi.DocsUploader;
import com.britenex.orangediarydemo.mod.index.EntryIndex;
import com.britenex.share.mod.picker.DatePickerDialog;
import com.britenex.share.mod.picker.TimePickerDialog;
import com.britenex.share.mod.theme.ThemeColors;
import com.britenex.share.utils.DateUtils2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ListExpnHeader extends Activity {

    // Options menu ids
    private static final int O_ADD = 0;
    /**
     * Picking the settings submenu itself falls through to the default case; only its O_DISPLAY
     * and O_SORT entries open dialogs.
     */
    private static final int O_SETTINGS = 10;
    private static final int O_DISPLAY = 11;
    private static final int O_SORT = 12;

    // Context menu ids
    private static final int O_CM_RENAME = 100;
    /**
     * These values share numbers with some dialog ids below, which does not clash because menu
     * item ids and showDialog ids are matched in separate switches.
     */
    private static final int O_CM_DELETE = 101;
    private static final int O_CM_DATE = 102;
    private static final int O_CM_DUPLICATE = 103;
    private static final int O_CM_EXPORT = 104;
    private static final int O_CM_SHARE = 105;

    // Dialog ids
    private static final int DL_EXPN_NEW = 102;
    private static final int DL_EXPN_RENAME = 103;
    private static final int DL_EXPN_DUPLICATE = 104;
    private static final int DL_EXPN_DELETE = 105;
    private static final int DL_EXPN_DATE = 109;
    private static final int DL_EXPN_TIME = 110;
    private static final int DL_EXPN_SORT = 112;
    private static final int DL_EXPN_DISPLAY = 113;
    private static final int DL_EXPN_SHARE = 114;
    /**
     * The credentials dialog, which exportAs opens when an upload is chosen but the user or the
     * password is blank.
     */
    private static final int DL_EXPN_GOOGLE0 = 115;
    /**
     * Opened from the header's more-menu icon; it offers the display and sort dialogs.
     */
    private static final int DL_EXPN_LIST_SETTINGS = 901;

    private TextView noDataView;
    private ListView listView;
    private GridView gridView;
    private TextView titleView;
    private Display display;
    /**
     * Opened in onCreate and closed in onDestroy; expnQuery runs all list queries and edits
     * through it.
     */
    DiaryDatabase dataHelper;
    EntryExporter expnQuery;
    /**
     * The single cursor behind the adapter. loadList replaces it, each edit requeries it, and
     * onDestroy closes it.
     */
    Cursor cursor;
    /**
     * Set to -1 in onCreate and then to the long-pressed list's row id; every context action works
     * on this id.
     */
    long currentId;
    int currentPosition;
    String currentTitle;
    /**
     * Millis of the pressed list's date; the date and then the time picker edit it in two steps
     * before it is saved.
     */
    long currentDate;
    EntryIndex expnItem;
    String pendingText;
    String pendingNote;
    /**
     * Format 3 is sent as text/plain by the handler and any other value as text/html; exportMode 2
     * uploads and other modes send the content through a chooser.
     */
    int exportFormat;
    int exportMode;
    /**
     * Written by the export thread before it posts to the handler, and read by the handler: the
     * exported content, the upload notice or an error text.
     */
    String exportMessage;
    private SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * 0 shows the grid and any higher value shows the list; it is also the checked item in the
     * display dialog.
     */
    int detailLevel;
    /**
     * Index into EntryExporter.sortOrders and the checked item in the sort dialog.
     */
    int sortOrder;
    String googleUser;
    String googlePass;
    ProgressDialog progressDialog;
    /**
     * Built during construction on the UI thread, so its messages are handled there even when the
     * export thread sends them.
     */
    final Handler handler = new ExpnHeaderHandler(this);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initViews, because window features cannot be requested once
        // setContentView has run.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (MyApp.debug) Log.e("ListExpnHeader: 2013-01-04", "onCreate");

        currentId = -1;
        currentTitle = "";

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        display = wm.getDefaultDisplay();

        dataHelper = new DiaryDatabase(this);
        expnQuery = new EntryExporter(this, dataHelper);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        // Runs before the listeners are attached, since it is what looks up listView and gridView.
        initViews();
        listView.setOnItemClickListener(new HeaderListItemClickListener(this));
        listView.setOnCreateContextMenuListener(new HeaderListContextMenuListener(this));
        gridView.setOnItemClickListener(new HeaderGridItemClickListener(this));
        gridView.setOnCreateContextMenuListener(new HeaderGridContextMenuListener(this));

        // The database is opened before loadList, which queries it straight away.
        dataHelper.open();

        // Loaded first because loadList reads sortOrder and detailLevel.
        loadPreferences();
        loadList();
    }


    @Override
    protected void onResume() {
        if (MyApp.debug) Log.e("ListExpnHeader: 2013-01-04", "onResume");

        // Re-reads the lists so the rows reflect changes made while another screen was in front;
        // the cursor exists here because onCreate always runs loadList first.
        cursor.requery();
        updateEmptyView();

        super.onResume();
    }


    @Override
    protected void onPause() {
        if (MyApp.debug) Log.e("ListExpnHeader: 2013-01-04", "onPause");

        super.onPause();
    }


    @Override
    protected void onDestroy() {
        if (MyApp.debug) Log.e("ListExpnHeader: 2013-01-04", "onDestroy");

        // The cursor is closed before the database it reads from.
        if (cursor != null) cursor.close();
        dataHelper.close();

        super.onDestroy();
    }


    public void loadPreferences() {
        // With nothing stored, the list mode (1) and the first sort order (0) are used, and the
        // credentials are empty strings.
        detailLevel    = prefs.getInt("expn_detail_level", 1);
        sortOrder      = prefs.getInt("expn_sort_order", 0);
        googleUser     = prefs.getString("google_user", "");
        googlePass     = prefs.getString("google_pass", "");
    }


    public void loadList() {
        // The old cursor is closed before its replacement is queried; the adapter made below takes
        // the new one.
        if (cursor != null) cursor.close();
        cursor = expnQuery.queryLists(DiaryDatabase.expnHeaderColumns, EntryExporter.sortOrders[sortOrder]);
        updateEmptyView();

        // A new adapter on each call, so it binds the new cursor with the detailLevel in force
        // now.
        ExpnHeaderAdapter adapter = new ExpnHeaderAdapter(this, R.layout.mod_expn_list_header_detail, cursor, detailLevel);

        if (detailLevel == 0) {
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);

            // Landscape gets three columns and portrait two; e.g. a 800x480 display gives 3, a
            // 480x800 display gives 2.
            if (display.getWidth() > display.getHeight()) gridView.setNumColumns(3);
            else                                          gridView.setNumColumns(2);

            gridView.setAdapter(adapter);

        } else  {
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);

            listView.setAdapter(adapter);
        }
    }


    @Override
    public Object onRetainNonConfigurationInstance() {
        if (MyApp.debug) Log.e("ListExpnHeader: 2013-01-04", "onRetainNonConfigurationInstance");

        // Returning null carries no object across a configuration change.
        return null;
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (MyApp.debug) Log.e("ListExpnHeader: 2013-01-04", "onSaveInstanceState");
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (MyApp.debug) Log.e("ListExpnHeader: 2013-01-04", "onRestoreInstanceState");
    }


   /**
    * ONCONFIGURATIONCHANGED : CALLED WHEN SCREEN IS ROTATED.
    */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (MyApp.debug) Log.e("ListExpnHeader: 2013-01-04", "onConfigurationChanged");

        // Only the grid depends on orientation; in list mode nothing is rearranged. The column
        // rule matches loadList's.
        if (detailLevel == 0) {
            if (display.getWidth() > display.getHeight()) gridView.setNumColumns(3);
            else                                          gridView.setNumColumns(2);
        }

        super.onConfigurationChanged(newConfig);
    }


    /////////////////////////////////////////////////////////////////////


   /**
    * ONCREATEOPTIONSMENU
    */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Same action as the header's add icon: both open DL_EXPN_NEW.
        menu.add(0, O_ADD, 1, R.string.share_m_task_new_list).setIcon(R.drawable.ic_menud_m_add);

        SubMenu settingsMenu = menu.addSubMenu(0, O_SETTINGS, 99, R.string.share_scr_settings).setIcon(R.drawable.ic_menud_scr_setting);
        settingsMenu.add(1, O_DISPLAY, 0, R.string.share_display_option);
        settingsMenu.add(1, O_SORT, 0, R.string.share_sort_option);

        return true;
    }


   /**
    * ONPREPAREOPTIONSMENU
    */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        return true;
    }


   /**
    * ONOPTIONSITEMSELECTED
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case O_ADD:
            showDialog(DL_EXPN_NEW);
            break;
        case O_DISPLAY:
            showDialog(DL_EXPN_DISPLAY);
            break;
        case O_SORT:
            showDialog(DL_EXPN_SORT);
            break;
        default:
            break;
        }
        // Every id is reported as handled, the unmatched ones included.
        return true;
    }


    /////////////////////////////////////////////////////////////////////


   /**
    * ONCONTEXTITEMSELECTED
    */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case O_CM_RENAME:
        // Each of these dialogs relies on currentId, currentTitle and currentDate set by the
        // context menu listener.
        showDialog(DL_EXPN_RENAME);
            break;
        case O_CM_DUPLICATE:
            showDialog(DL_EXPN_DUPLICATE);
            break;
        case O_CM_DELETE:
            showDialog(DL_EXPN_DELETE);
            break;
        case O_CM_EXPORT:
            showDialog(DL_EXPN_SHARE);
            break;
        case O_CM_DATE:
            showDialog(DL_EXPN_DATE);
            break;
        case O_CM_SHARE:
            // The text is the share label, a colon and the title; e.g. a list titled Trip gives
            // the label followed by ":Trip".
            String text = getString(R.string.share_expn)+":"+currentTitle;
            EntryShareHelper.share(this, currentId, text);
            break;
        }

        return true;
    }


    /////////////////////////////////////////////////////////////////////


   /**
    * ONCREATEDIALOG
    */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (MyApp.debug) Log.e("ListExpnHeader: 2013-01-04", "onCreateDialog");

        // An id not listed here returns null, so no dialog is shown for it.
        AlertDialog dia = null;

        switch (id) {

        case DL_EXPN_NEW:
            dia = createNewListDialog();
            break;
        case DL_EXPN_RENAME:
            dia = createRenameDialog();
            break;
        case DL_EXPN_DUPLICATE:
            dia = createDuplicateDialog();
            break;
        case DL_EXPN_DELETE:
            dia = createDeleteDialog();
            break;
        case DL_EXPN_SHARE:
            dia = createShareDialog();
            break;
        case DL_EXPN_SORT:
            dia = createSortDialog();
            break;
        case DL_EXPN_DISPLAY:
            dia = createDisplayDialog();
            break;
        case DL_EXPN_DATE:
            dia = createDateDialog();
            break;
        case DL_EXPN_TIME:
            dia = createTimeDialog();
            break;
        case DL_EXPN_GOOGLE0:
            dia = createGoogleLoginDialog();
            break;
        case DL_EXPN_LIST_SETTINGS:
            dia = createSettingsDialog();
            break;
        }

        return dia;

    } //onCreateDialog


    /////////////////////////////////////////////////////////////////////


   /**
    * ONPREPAREDIALOG
    */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (MyApp.debug) Log.e("ListExpnHeader: 2013-01-04", "onPrepareDialog");

        // Only the date and time cases use this calendar.
        Calendar c = Calendar.getInstance();

        switch (id) {

            case DL_EXPN_NEW:
                // The dialog instance is reused, so the field is cleared on each show rather than
                // keeping the last name typed.
                newNameEdit.setText("");
                break;

            case DL_EXPN_RENAME:
                renameEdit.setText(currentTitle);
                break;

            case DL_EXPN_DUPLICATE:
                // Suggests a name built from the current title; e.g. Trip becomes "Copy of Trip".
                copyNameEdit.setText("Copy of "+currentTitle);
                break;

            case DL_EXPN_DATE:
                // The picker is set from currentDate here, which overwrites the fixed start values
                // given in createDateDialog.
                c.setTimeInMillis(currentDate);
                ((DatePickerDialog)dialog).setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
                break;

            case DL_EXPN_TIME:
                // Reads currentDate after HeaderDateSetListener has already moved it to the picked
                // day, so only the time is still to come.
                c.setTimeInMillis(currentDate);
                ((TimePickerDialog)dialog).setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));

                break;

            case DL_EXPN_GOOGLE0:
                userIdEdit.setText(googleUser);
                passwordEdit.setText(googlePass);
                break;
        }
    } //onPrepareDialog


    /////////////////////////////////////////////////////////////////////


    public AlertDialog createSettingsDialog() {
        // The item order must match SettingsItemClickListener: index 0 opens the display dialog
        // and any other index the sort dialog.
        List<String> items = new ArrayList<String>();

        items.add(getString(R.string.share_display_option));
        items.add(getString(R.string.share_sort_option));

        String[] cs = items.toArray(new String[items.size()]);

        return new AlertDialog.Builder(this)
                .setTitle(R.string.share_scr_settings)
                .setItems(cs, new SettingsItemClickListener(this)).create();
    }


    /////////////////////////////////////////////////////////////////////


    EditText userIdEdit;
    EditText passwordEdit;

    public AlertDialog createGoogleLoginDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        View view = factory.inflate(R.layout.shr_dia_google_login, null);
        // Both fields are kept so onPrepareDialog can fill them and GoogleLoginSaveListener can
        // read them.
        userIdEdit = (EditText)view.findViewById(R.id.dia_et_userid);
        passwordEdit = (EditText)view.findViewById(R.id.dia_et_password);

        return new AlertDialog.Builder(this)
        .setTitle("Google docs")
        .setView(view)
        .setPositiveButton(R.string.share_save, new GoogleLoginSaveListener(this))
        .setNegativeButton(R.string.share_cancel, null).create();
    }


    /////////////////////////////////////////////////////////////////////


    public AlertDialog createShareDialog() {
        return new AlertDialog.Builder(this)
             .setTitle(R.string.share_share)
             .setItems(R.array.shr_m_task_send_option, new ShareOptionClickListener(this))
             .setNegativeButton(R.string.share_close, null).create();
    }


    /////////////////////////////////////////////////////////////////////


    public AlertDialog createSortDialog() {
        // The checked item is sortOrder at the time the dialog is first created.
        return new AlertDialog.Builder(this)
             .setTitle(R.string.share_sort_option)
             .setSingleChoiceItems(R.array.shr_m_expn_label_sort_order, sortOrder,
                 new SortOrderClickListener(this)
             )
             .setNegativeButton(R.string.share_close, null).create();
    }


    /////////////////////////////////////////////////////////////////////


    public AlertDialog createDisplayDialog() {
        return new AlertDialog.Builder(this)
             .setTitle(R.string.share_display_option)
             .setSingleChoiceItems(R.array.shr_m_expn_label_disp_option, detailLevel,
                 new DisplayOptionClickListener(this)
             )
             .setNegativeButton(R.string.share_close, null).create();
    }


    /////////////////////////////////////////////////////////////////////


    public DatePickerDialog createDateDialog() {
        // The fixed date is only a start value; onPrepareDialog sets the real one before the
        // dialog is shown.
        return new DatePickerDialog(this, new HeaderDateSetListener(this), 1999, 2, 28);
    }


    /////////////////////////////////////////////////////////////////////


    public TimePickerDialog createTimeDialog() {
        // The last argument turns on 24-hour mode when MyApp.timeFormat is 1.
        return new TimePickerDialog(this, new HeaderTimeSetListener(this), 11, 59, MyApp.timeFormat == 1);
    }


    /////////////////////////////////////////////////////////////////////


    EditText newNameEdit;

    public AlertDialog createNewListDialog() {
        LayoutInflater li = LayoutInflater.from(this);
        View view = li.inflate(R.layout.diag_et1, null);
        // Rename and duplicate inflate the same layout; each dialog keeps its own EditText field
        // so the three do not share a view.
        newNameEdit = (EditText)view.findViewById(R.id.et_01);

        return new AlertDialog.Builder(this)
        .setTitle(R.string.share_m_task_new_list)
        .setView(view)
        .setPositiveButton(R.string.share_save, new NewListSaveListener(this))
        .setNegativeButton(R.string.share_cancel, null).create();
    }


    /////////////////////////////////////////////////////////////////////


    EditText renameEdit;

    public AlertDialog createRenameDialog()
    {
        final LayoutInflater li = LayoutInflater.from(this);
        final View view = li.inflate(R.layout.diag_et1, null);
        renameEdit = (EditText)view.findViewById(R.id.et_01);

        return new AlertDialog.Builder(this)
        .setTitle(R.string.share_m_task_rename_list)
        .setView(view)
        .setPositiveButton(R.string.share_save, new RenameSaveListener(this))
        .setNegativeButton(R.string.share_cancel, null).create();
    }


    /////////////////////////////////////////////////////////////////////


    EditText copyNameEdit;

    public AlertDialog createDuplicateDialog() {
        final LayoutInflater li = LayoutInflater.from(this);
        final View view = li.inflate(R.layout.diag_et1, null);
        copyNameEdit = (EditText)view.findViewById(R.id.et_01);

        return new AlertDialog.Builder(this)
        .setTitle(R.string.share_m_task_duplicate_list)
        .setView(view)
        .setPositiveButton(R.string.share_save, new DuplicateSaveListener(this))
        .setNegativeButton(R.string.share_cancel, null).create();
    }


    /////////////////////////////////////////////////////////////////////


    public AlertDialog createDeleteDialog() {
        // Confirming deletes the list in currentId.
        return new AlertDialog.Builder(this)
        .setTitle(R.string.share_delete)
        .setMessage(R.string.share_m_task_delete_list_msg)
        .setPositiveButton(R.string.share_ok, new DeleteConfirmListener(this))
        .setNegativeButton(R.string.share_cancel, null).create();
    }


    /////////////////////////////////////////////////////////////////////


   /**
    * INITVIEWS : INITIALIZE GUI VIEWS.
    */
    public void initViews()
    {
        // The theme is set before the content is inflated so the views are built with it.
        setTheme(R.style.MyLightTheme);
        setContentView(R.layout.mod_expn_list_header);
        // Runs before titleView is used below, because it is what assigns titleView.
        initHeader();

        listView   = (ListView)findViewById(R.id.lv_01);
        gridView   = (GridView)findViewById(R.id.gv_01);
        noDataView = (TextView)findViewById(R.id.tv_nodata);

        titleView.setText(R.string.share_m_expn_title);
        noDataView.setText(R.string.share_m_expn_nodata_header);
    }


    /////////////////////////////////////////////////////////////////////


   /**
    * INITHEADER : SET UP THE TITLE BAR.
    */
    public void initHeader() {
        LinearLayout ll_00 = (LinearLayout)findViewById(R.id.ll_00);
        LinearLayout ll_01 = (LinearLayout)findViewById(R.id.ll_01);

        titleView = (TextView)ll_01.findViewById(R.id.tv_01);
        TextView subTitleView = (TextView)ll_01.findViewById(R.id.tv_02);
        ImageView helpIcon = (ImageView)ll_01.findViewById(R.id.iv_01);
        ImageView infoIcon = (ImageView)ll_01.findViewById(R.id.iv_02);
        ImageView addIcon =  (ImageView)ll_01.findViewById(R.id.iv_03);
        ImageView menuIcon = (ImageView)ll_01.findViewById(R.id.iv_04);

        // Colors come from the theme chosen by MyApp.themeIndex: entry 4 for the outer background
        // and entry 7 for the title text.
        ll_00.setBackgroundColor(ThemeColors.colors[MyApp.themeIndex][4]);
        ll_01.setBackgroundResource(ThemeColors.headerBackgrounds[MyApp.themeIndex]);
        titleView.setTextColor(ThemeColors.colors[MyApp.themeIndex][7]);

        subTitleView.setVisibility(View.GONE);
        helpIcon.setVisibility(View.GONE);
        infoIcon.setVisibility(View.GONE);
        addIcon.setImageResource(R.drawable.ic_menu4_add);
        menuIcon.setImageResource(R.drawable.ic_menu4_more_menu);

        addIcon.setOnClickListener(new AddClickListener(this));

        menuIcon.setOnClickListener(new MoreMenuClickListener(this));
    }


    /////////////////////////////////////////////////////////////////////


   /**
    * UPDATEEMPTYVIEW
    */
    public void updateEmptyView() {
        // Needs a non-null cursor, so it is only called after loadList has made one; a count of
        // zero shows the no-data text.
        if (cursor.getCount() > 0) {
            noDataView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.VISIBLE);
        }
    }


    /////////////////////////////////////////////////////////////////////


   /**
    * EXPORTAS : MAPS THE CHOSEN SHARE OPTION TO AN EXPORT MODE AND FORMAT,
    * THEN EXPORTS IN THE BACKGROUND.
    */
    public void exportAs(int i) {
        // Option 0 sends plain text (mode 1, format 3), option 1 sends HTML (mode 1, format 1) and
        // option 2 uploads HTML (mode 2, format 1). Any other value keeps the previous mode and
        // format.
        switch(i) {
            case 0: exportMode = 1; exportFormat = 3; break;
            case 1: exportMode = 1; exportFormat = 1; break;
            case 2: exportMode = 2; exportFormat = 1; break;
        }

        // An upload needs both a user and a password; if either is blank the credentials dialog
        // opens instead and nothing is exported, so the option must be chosen again after saving.
        if (exportMode == 2 && (googleUser.length() <= 0 || googlePass.length() <= 0)) {
            Toast.makeText(this, R.string.share_m_exp1_userid_required, Toast.LENGTH_LONG).show();
            showDialog(DL_EXPN_GOOGLE0);

        } else {
            // Indeterminate and cancelable; the handler dismisses it when the export thread
            // reports.
            progressDialog = ProgressDialog.show(this, null, getString(R.string.share_exporting), true, true);
            new ExportThread(this).start();
        }
    }


    /////////////////////////////////////////////////////////////////////


   /**
    * EXPORTDEFAULT
    */
    public void exportDefault() {
        // Uses whatever mode and format the last exportAs set; before any exportAs both are 0,
        // which sends the content as text/html.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.share_exporting), true, true);
        new DefaultExportThread(this).start();
    }


    /////////////////////////////////////////////////////////////////////


    /** Ends an export: sends the content (0), reports the upload (2) or the error (1). */
    static class ExpnHeaderHandler extends Handler {
        final ListExpnHeader a;

        ExpnHeaderHandler(ListExpnHeader a) {
            this.a = a;
        }

        @Override
        public void handleMessage(Message msg) {
            // The check covers a progress dialog the user has already cancelled.
            if (a.progressDialog != null && a.progressDialog.isShowing()) a.progressDialog.dismiss();
            // Code 0 carries content to send; codes 1 (error) and 2 (upload notice) are both shown
            // as a toast of exportMessage.
            if (msg.what == 0) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType(a.exportFormat == 3 ? "text/plain" : "text/html");
                i.putExtra(Intent.EXTRA_SUBJECT, a.currentTitle);
                i.putExtra(Intent.EXTRA_TEXT, a.exportMessage);
                a.startActivity(Intent.createChooser(i, a.getString(R.string.share_share)));
            } else {
                Toast.makeText(a, a.exportMessage, Toast.LENGTH_LONG).show();
            }
        }
    }


    static class HeaderListItemClickListener implements AdapterView.OnItemClickListener {
        final ListExpnHeader a;

        HeaderListItemClickListener(ListExpnHeader a) {
            this.a = a;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter passes the row id of the tapped list as id, and it is handed on under
            // mSelectedHeaderId.
            Intent i = new Intent(a, ListExpnItem.class);
            i.putExtra("mSelectedHeaderId", id);
            a.startActivity(i);
        }
    }


    static class HeaderGridItemClickListener extends HeaderListItemClickListener {
        /**
         * Tapping a grid card behaves exactly like tapping a list row.
         */
        HeaderGridItemClickListener(ListExpnHeader a) {
            super(a);
        }
    }


    /** Takes the pressed list as the current one and offers the list actions. */
    static class HeaderListContextMenuListener implements View.OnCreateContextMenuListener {
        final ListExpnHeader a;

        HeaderListContextMenuListener(ListExpnHeader a) {
            this.a = a;
        }

        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The adapter supplies the row id and position; moving the cursor to that position
            // lets the title (column 1) and date (column 2) be read from the same row.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            a.currentId = info.id;
            a.currentPosition = info.position;
            a.cursor.moveToPosition(info.position);
            a.currentTitle = a.cursor.getString(1);
            a.currentDate = a.cursor.getLong(2);

            // The current fields are filled before the menu is shown, so any item picked from it
            // finds them set.
            menu.setHeaderTitle(a.currentTitle);
            menu.add(0, O_CM_RENAME, 0, R.string.share_m_task_rename_list);
            menu.add(0, O_CM_DELETE, 0, R.string.share_delete);
            menu.add(0, O_CM_DATE, 0, R.string.expn_cm_date);
            menu.add(0, O_CM_DUPLICATE, 0, R.string.share_m_task_duplicate_list);
            menu.add(0, O_CM_EXPORT, 0, R.string.share_export);
            menu.add(0, O_CM_SHARE, 0, R.string.share_share);
        }
    }


    static class HeaderGridContextMenuListener extends HeaderListContextMenuListener {
        HeaderGridContextMenuListener(ListExpnHeader a) {
            super(a);
        }
    }


    static class SettingsItemClickListener implements DialogInterface.OnClickListener {
        final ListExpnHeader a;

        SettingsItemClickListener(ListExpnHeader a) {
            this.a = a;
        }

        public void onClick(DialogInterface dialog, int which) {
            // Index 0 matches the first item built in createSettingsDialog.
            if (which == 0) a.showDialog(DL_EXPN_DISPLAY);
            else            a.showDialog(DL_EXPN_SORT);
        }
    }


    static class GoogleLoginSaveListener implements DialogInterface.OnClickListener {
        final ListExpnHeader a;

        GoogleLoginSaveListener(ListExpnHeader a) {
            this.a = a;
        }

        public void onClick(DialogInterface dialog, int which) {
            a.googleUser = a.userIdEdit.getText().toString();
            a.googlePass = a.passwordEdit.getText().toString();
            a.prefsEditor.putString("google_user", a.googleUser);
            a.prefsEditor.putString("google_pass", a.googlePass);
            // Saving new credentials always resets google_user_validated to false.
            a.prefsEditor.putBoolean("google_user_validated", false);
            // commit writes synchronously, so the next read of the preferences sees the new
            // values.
            a.prefsEditor.commit();
        }
    }


    static class ShareOptionClickListener implements DialogInterface.OnClickListener {
        final ListExpnHeader a;

        ShareOptionClickListener(ListExpnHeader a) {
            this.a = a;
        }

        public void onClick(DialogInterface dialog, int which) {
            a.exportAs(which);
        }
    }


    static class SortOrderClickListener implements DialogInterface.OnClickListener {
        final ListExpnHeader a;

        SortOrderClickListener(ListExpnHeader a) {
            this.a = a;
        }

        public void onClick(DialogInterface dialog, int which) {
            // which is the index into EntryExporter.sortOrders; it is stored and the list reloaded
            // with a new cursor in that order.
            a.sortOrder = which;
            a.prefsEditor.putInt("expn_sort_order", which).commit();
            a.loadList();
            // A single-choice list does not close itself on a pick, so the dialog is dismissed
            // here.
            dialog.dismiss();
        }
    }


    static class DisplayOptionClickListener implements DialogInterface.OnClickListener {
        final ListExpnHeader a;

        DisplayOptionClickListener(ListExpnHeader a) {
            this.a = a;
        }

        public void onClick(DialogInterface dialog, int which) {
            // Storing and reloading here switches between grid (0) and list views through
            // loadList.
            a.detailLevel = which;
            a.prefsEditor.putInt("expn_detail_level", which).commit();
            a.loadList();
            dialog.dismiss();
        }
    }


    /** Keeps the picked day in currentDate, then asks for the time. */
    static class HeaderDateSetListener implements DatePickerDialog.OnDateSetListener {
        final ListExpnHeader a;

        HeaderDateSetListener(ListExpnHeader a) {
            this.a = a;
        }

        public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
            Calendar c = Calendar.getInstance();
            // Starting from currentDate keeps its time of day; e.g. 5 March 14:30 with 10 April
            // picked gives 10 April 14:30.
            c.setTimeInMillis(a.currentDate);
            c.set(year, monthOfYear, dayOfMonth);
            a.currentDate = c.getTimeInMillis();
            // Nothing is saved yet; the database is only written when the time is set, so
            // cancelling the time dialog leaves the stored date unchanged.
            a.showDialog(DL_EXPN_TIME);
        }
    }


    /** Stores the picked day and time as the list's date. */
    static class HeaderTimeSetListener implements TimePickerDialog.OnTimeSetListener {
        final ListExpnHeader a;

        HeaderTimeSetListener(ListExpnHeader a) {
            this.a = a;
        }

        public void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(a.currentDate);
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);
            // Seconds and milliseconds are zeroed so the stored value is a whole minute; e.g. 10
            // April 14:30:17.250 with 09:05 picked becomes 10 April 09:05:00.000.
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            a.currentDate = c.getTimeInMillis();
            // Writes the combined day and time for the list in currentId, then requeries so the
            // row shows it.
            a.expnQuery.setListDate(a.currentId, a.currentDate);
            a.cursor.requery();
        }
    }


    static class NewListSaveListener implements DialogInterface.OnClickListener {
        final ListExpnHeader a;

        NewListSaveListener(ListExpnHeader a) {
            this.a = a;
        }

        public void onClick(DialogInterface dialog, int which) {
            String name = a.newNameEdit.getText().toString().trim();
            // Blank or whitespace-only names are ignored and nothing is inserted.
            if (name.length() == 0) return;
            a.expnQuery.insertList(name);
            a.cursor.requery();
            // After the first list is added this hides the no-data text.
            a.updateEmptyView();
        }
    }


    static class RenameSaveListener implements DialogInterface.OnClickListener {
        final ListExpnHeader a;

        RenameSaveListener(ListExpnHeader a) {
            this.a = a;
        }

        public void onClick(DialogInterface dialog, int which) {
            String name = a.renameEdit.getText().toString().trim();
            // A blank name leaves the list unchanged.
            if (name.length() == 0) return;
            a.expnQuery.renameList(a.currentId, name);
            a.cursor.requery();
        }
    }


    /** A new list with the typed name and copies of all the current list's expenses. */
    static class DuplicateSaveListener implements DialogInterface.OnClickListener {
        final ListExpnHeader a;

        DuplicateSaveListener(ListExpnHeader a) {
            this.a = a;
        }

        public void onClick(DialogInterface dialog, int which) {
            // The typed name is trimmed and passed on as it is.
            a.expnQuery.copyList(a.currentId, a.copyNameEdit.getText().toString().trim());
            a.cursor.requery();
            a.updateEmptyView();
        }
    }


    static class DeleteConfirmListener implements DialogInterface.OnClickListener {
        final ListExpnHeader a;

        DeleteConfirmListener(ListExpnHeader a) {
            this.a = a;
        }

        public void onClick(DialogInterface dialog, int which) {
            a.expnQuery.deleteList(a.currentId);
            a.cursor.requery();
            // Removing the last list brings the no-data text back.
            a.updateEmptyView();
        }
    }


    static class AddClickListener implements View.OnClickListener {
        final ListExpnHeader a;

        AddClickListener(ListExpnHeader a) {
            this.a = a;
        }

        public void onClick(View v) {
            a.showDialog(DL_EXPN_NEW);
        }
    }


    static class MoreMenuClickListener implements View.OnClickListener {
        final ListExpnHeader a;

        MoreMenuClickListener(ListExpnHeader a) {
            this.a = a;
        }

        public void onClick(View v) {
            a.showDialog(DL_EXPN_LIST_SETTINGS);
        }
    }


    /**
     * Exports the current list in exportFormat: for mode 2 to Google Docs (the stand-in keeps the
     * document in a local folder), otherwise kept in exportMessage for sending.
     */
    static class ExportThread extends Thread {
        final ListExpnHeader a;

        ExportThread(ListExpnHeader a) {
            this.a = a;
        }

        @Override
        public void run() {
            // Starts at 1, the error code, and only changes when content is produced or an upload
            // succeeds.
            int what = 1;
            // A null result means the list in currentId was not found.
            String content = a.expnQuery.toHtml(a.exportFormat, a.currentId);
            if (content == null) {
                a.exportMessage = a.getString(R.string.share_m_task_requestedlist_notfound);
            } else if (a.exportMode == 2) {
                DocsUploader docs = new DocsUploader(a, a.googleUser, a.googlePass);
                // The last argument is true for every format except 3, i.e. for HTML content.
                String address = docs.upload(a.currentTitle, content, a.exportFormat != 3);
                if (address == null) {
                    a.exportMessage = docs.errorMessage;
                } else {
                    // The returned address is put into the notice, and code 2 makes the handler
                    // show it as a toast.
                    a.exportMessage = a.getString(R.string.expn_uploaded, address);
                    what = 2;
                }
            } else {
                a.exportMessage = content;
                what = 0;
            }
            // exportMessage is set before this send, so the handler always reads the result of
            // this run.
            a.handler.sendEmptyMessage(what);
        }
    }


    /** The export with the current mode and format; the credential check is exportAs's. */
    static class DefaultExportThread extends ExportThread {
        /**
         * Runs ExportThread's run unchanged with the fields as they stand.
         */
        DefaultExportThread(ListExpnHeader a) {
            super(a);
        }
    }


    /** A list's name and total, and in list mode (detailLevel above 0) its date. */
    static class ExpnHeaderAdapter extends ResourceCursorAdapter {
        final ListExpnHeader a;
        final int detailLevel;

        ExpnHeaderAdapter(Context context, int layout, Cursor c, int detailLevel) {
            // Automatic requery is off; the activity requeries the cursor itself after each
            // change.
            super(context, layout, c, false);
            // The context must be this activity, since the total and count are read through its
            // expnQuery.
            a = (ListExpnHeader) context;
            this.detailLevel = detailLevel;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Column 0 is the list id, used below for a total query and a count query per bound
            // row.
            long id = cursor.getLong(0);
            long date = cursor.getLong(2);
            ((TextView) view.findViewById(R.id.tv_title)).setText(cursor.getString(1));
            ((TextView) view.findViewById(R.id.tv_amount)).setText(EntryExporter.money(a.expnQuery.total(id)) + " / " + a.expnQuery.count(id));
            TextView dateView = (TextView) view.findViewById(R.id.tv_date);
            // The date shows only in list mode and only when one is set (above 0); a grid card or
            // an undated list hides it.
            dateView.setVisibility(detailLevel > 0 && date > 0 ? View.VISIBLE : View.GONE);
            // The text is formatted with the app's date and time formats even when the view is
            // hidden.
            dateView.setText(DateUtils2.formatDate(MyApp.dateFormat, date) + " " + DateUtils2.formatTime(MyApp.timeFormat, date));
        }
    }

}
