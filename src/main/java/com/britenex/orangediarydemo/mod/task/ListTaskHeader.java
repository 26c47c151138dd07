/*
 * Shows the task lists from ExportTask as a list or a grid, and lets the user add, rename,
 * duplicate, delete, re-date, share and export them. Long-pressing a row stores its id, name and
 * date in selectedListId, selectedListName and pickedTime. The dialogs opened afterwards act on
 * that stored row. Dialogs are created once per id by onCreateDialog and refilled on each showing
 * by onPrepareDialog. Exports run on a background thread that sets label and message and posts a
 * result code to ExportHandler, which reports or shares the result on the main thread.
 */
package com.britenex.orangediarydemo.mod.task;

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
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.mod.googleapi.DocsUploader;
import com.britenex.orangediarydemo.mod.index.EntryIndex;
import com.britenex.orangediarydemo.util.EntryShareHelper;
import com.britenex.share.mod.picker.DatePickerDialog;
import com.britenex.share.mod.send.ShareHelper;
import com.britenex.share.mod.picker.TimePickerDialog;
import com.britenex.share.mod.theme.ThemeColors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ListTaskHeader extends Activity {

    private TextView titleView, subtitleView;
    private ListView listView;
    private GridView gridView;
    private TextView emptyView;
    private Display display;

    /**
     * Opened in onCreate and closed in onDestroy; every query goes through taskQuery, which wraps
     * it.
     */
    DiaryDatabase database;
    ExportTask taskQuery;
    EntryIndex helper;

    Cursor listCursor;
    String selectedListName;
    long selectedListId;
    /**
     * exportMode 1 shares or saves locally and 2 uploads to Google Docs; exportFormat 1 is HTML
     * and 3 is text; detailLevel 0 shows the grid and any other value the list.
     */
    int exportFormat, exportMode, detailLevel;
    /**
     * pickedTime holds the long-pressed list's date, which the date and then time dialogs change
     * before it is saved.
     */
    long timestamp, pickedTime;

    /**
     * label and message are written by the export threads and read by ExportHandler after the
     * thread's message arrives.
     */
    String label, unusedText, message;
    int counter, reserved, sortOrder;
    EditText newListInput, renameListInput, duplicateListInput;

    ProgressDialog progressDialog;
    String googleUser, googlePassword;
    EditText userIdInput, passwordInput;

    private SharedPreferences sp;
    SharedPreferences.Editor spe;

    /**
     * Created with the main looper, so export results are handled on the UI thread even though the
     * threads post them.
     */
    final Handler handler = new ExportHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (MyApp.debug) Log.e("ListTaskHeader: 2013-01-04", "onCreate");

        // -1 means no list has been long-pressed yet.
        selectedListId = -1;
        selectedListName = "";

        intent = getIntent();

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();

        //Get/Create db helper
        database = new DiaryDatabase(this);
        // Built before the database is opened; it must not query until database.open below has
        // run.
        taskQuery = new ExportTask(this, database);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        spe = sp.edit();

        //Draw views
        initViews();

        listView.setOnItemClickListener(new ListItemClickListener(this));
        listView.setOnCreateContextMenuListener(new ListContextListener(this));

        gridView.setOnItemClickListener(new GridItemClickListener(this));
        gridView.setOnCreateContextMenuListener(new GridContextListener(this));

        //Initialize Db connection
        database.open();
        // Preferences are loaded before refreshList, which needs sortOrder and detailLevel.
        loadPreferences();
        refreshList();
    }

    @Override
    protected void onResume() {
        if (MyApp.debug) Log.e("ListTaskHeader: 2013-01-04", "onResume");
        // Re-runs the query so that changes made on the item screen show when returning;
        // listCursor was set in onCreate.
        listCursor.requery();
        updateEmptyView();
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (MyApp.debug) Log.e("ListTaskHeader: 2013-01-04", "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (MyApp.debug) Log.e("ListTaskHeader: 2013-01-04", "onDestroy");

        //Do base Db operations
        if (listCursor != null) {
            // The cursor is closed before the database it came from.
            listCursor.close();
        }
        database.close();

        super.onDestroy();
    }

    public void loadPreferences(){

        // detailLevel defaults to 1 (list) and sortOrder to index 0.
        detailLevel = sp.getInt("todo_detail_level", 1);
        sortOrder = sp.getInt("todo_sort_order", 0);

        googleUser = sp.getString("google_user", "");
        googlePassword = sp.getString("google_pass", "");

    }

    public void refreshList(){ 

        if (listCursor != null) {
            listCursor.close();
        }

        String[] allColumns = DiaryDatabase.listColumns;
        // The stored sort index picks the ORDER BY string, so it must stay within
        // ExportTask.sortOrders.
        String sortStr = ExportTask.sortOrders[sortOrder];

        // Replaces the cursor closed above, so adapters and listeners from now on read this one.
        listCursor = taskQuery.queryLists(allColumns, sortStr);

        updateEmptyView();

        TimeView adapter = new TimeView(this, R.layout.mod_task_list_header_detail, listCursor, detailLevel);

        // Only one of the two views is visible; the grid gets 3 columns when the display is wider
        // than tall and 2 otherwise.
        if(detailLevel == 0) {

            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);

            if(display.getWidth() > display.getHeight()){
                gridView.setNumColumns(3);
            } else {
                gridView.setNumColumns(2);
            }
            gridView.setAdapter(adapter);

        }else{

            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            listView.setAdapter(adapter);

        }

    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        if (MyApp.debug) Log.e("ListTaskHeader: 2013-01-04", "onRetainNonConfigurationInstance");
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (MyApp.debug) Log.e("ListTaskHeader: 2013-01-04", "onSaveInstanceState");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (MyApp.debug) Log.e("ListTaskHeader: 2013-01-04", "onRestoreInstanceState");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (MyApp.debug) Log.e("ListTaskHeader: 2013-01-04", "onConfigurationChanged");

        //reload orientation specific resources

        if(detailLevel == 0) {
            // Recomputes the grid's columns from the display's current size; the list mode has
            // nothing to adjust.
            if(display.getWidth() > display.getHeight()){
                gridView.setNumColumns(3);
            } else {
                gridView.setNumColumns(2);
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Menu ids: 0 opens dialog 102 (new list); submenu 10 holds 11 (display option, dialog
        // 111) and 12 (sort option, dialog 112).
        menu.add(0, 0, 1, R.string.share_m_task_new_list).setIcon(R.drawable.ic_menud_m_add);

        SubMenu submenu = menu.addSubMenu(0, 10, 99, R.string.share_scr_settings).setIcon(R.drawable.ic_menud_scr_setting);
        submenu.add(1, 11, 0, R.string.share_display_option);
        submenu.add(1, 12, 0, R.string.share_sort_option);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int optionId = item.getItemId();
        switch (optionId) {
            case 0:
                showDialog(102);
                break;

            case 11:
                showDialog(111);
                break;

            case 12:
                showDialog(112);
                break;
                
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String msg;
        int optionId = item.getItemId();

        // Ids 100 to 105 come from ListContextListener and act on the long-pressed list: 100
        // rename, 101 delete, 102 date, 103 duplicate, 104 share options, 105 share directly.
        switch (optionId) {

            case 100:
                showDialog(103);
                break;
            case 101:
                showDialog(105);
                break;
            case 102:
                showDialog(109);
                break;
            case 103:
                showDialog(104);
                break;
            case 104:
                showDialog(113);
                break;
            case 105:

                //Share to social networks

                msg = getString(R.string.share_task) + ":" + selectedListName;
                // Shares the list straight away, with the task label and the list name as the
                // message.
                EntryShareHelper.share(this, selectedListId, msg);

                break;

        }
        return true;
    }

    /** Called when the dialog is created by showDialog. this is called only on its first appearance.
     * Your activity may call showDialog(int) multiple times to show the dialog.
     * The dialog instance received will be the same passed to onPrepareDialog(int, Dialog)
     * @param dialogId  The id of the dialog being created
     * @return the created dialog
     * */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        if (MyApp.debug) Log.e("ListTaskHeader: 2013-01-04", "onCreateDialog");

        final AlertDialog dialog;

        // The builders below also assign the EditText fields that the save listeners read, so
        // those fields stay null until their dialog has been created once.
        switch (dialogId) {
            case 102:
                dialog = createNewListDialog();
                break;
            case 103:
                dialog = createRenameListDialog();
                break;
            case 104:
                dialog = createDuplicateListDialog();
                break;
            case 105:
                dialog = createDeleteListDialog();
                break;
            case 109:
                dialog = createDatePickerDialog();
                break;
            case 110:
                dialog = createTimePickerDialog();
                break;
            case 111:
                dialog = createDisplayOptionDialog();
                break;
            case 112:
                dialog = createSortOrderDialog();
                break;
            case 113:
                dialog = createShareDialog();
                break;
            case 114:
                dialog = createGoogleLoginDialog();
                break;
            case 901:
                dialog = createSettingsDialog();
                break;
            // Unknown ids return null and no dialog is shown.
            default:
                dialog = null;
                break;
        }

        return dialog;
    }

    /**Called before the dialog is shown.
     * Called every time the dialog is shown.
     * @param dialogId  The id of the dialog being prepared to show
     * @param dialog    The dialog for id dialogId
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        if (MyApp.debug) Log.e("ListTaskHeader: 2013-01-04", "onPrepareDialog");

        Calendar  thisDateTime = Calendar.getInstance();

        switch (dialogId) {
            case 102:
                // Each showing starts empty, even though the dialog instance is reused.
                newListInput.setText("");

                break;

            case 103:
                renameListInput.setText(selectedListName);

                break;

            case 104:
                // Pre-fills the duplicate name; for example, the list "Groceries" becomes "Copy of
                // Groceries".
                duplicateListInput.setText("Copy of "+selectedListName);

                break;

            case 109:
                // The pickers are seeded from the long-pressed list's date, which replaces the
                // fixed values they were built with.
                thisDateTime.setTimeInMillis(pickedTime);
                ((DatePickerDialog) dialog).setDate(thisDateTime.get(Calendar.YEAR), thisDateTime.get(Calendar.MONTH),
                                              thisDateTime.get(Calendar.DAY_OF_MONTH));
                break;

            case 110:
                thisDateTime.setTimeInMillis(pickedTime);
                ((TimePickerDialog) dialog).setTime(thisDateTime.get(Calendar.HOUR_OF_DAY),
                                              thisDateTime.get(Calendar.MINUTE));
                break;

            case 114:
                // Shows the stored credentials so that the user can correct them.
                userIdInput.setText(googleUser);
                passwordInput.setText(googlePassword);

                break;
        }
    }

    public AlertDialog createSettingsDialog(){

        List<String> list = new ArrayList<String>();
        String[] items;

        // The item order must match SettingsItemListener, which maps item 0 to dialog 111 and any
        // other item to 112.
        list.add(getString(R.string.share_display_option));
        list.add(getString(R.string.share_sort_option));

        items = list.toArray(new String[list.size()]);

        return new AlertDialog.Builder(this)
            .setTitle(R.string.share_scr_settings)
            .setItems(items, new SettingsItemListener(this)
        ).create();
    }

    public AlertDialog createGoogleLoginDialog(){

        LayoutInflater factory = LayoutInflater.from(this);
        View textEntryView = factory.inflate(R.layout.shr_dia_google_login, null);

        userIdInput = (EditText) textEntryView.findViewById(R.id.dia_et_userid);
        passwordInput = (EditText) textEntryView.findViewById(R.id.dia_et_password);

        return new AlertDialog.Builder(this)
                .setTitle("Google docs")
                .setView(textEntryView)
                .setPositiveButton(R.string.share_save, new GoogleLoginSaveListener(this))
                .setNegativeButton(R.string.share_cancel, null)
                .create();
    }


    /** Create share option dialog  */
    public AlertDialog createShareDialog(){

        return new AlertDialog.Builder(this)
                .setTitle(R.string.share_share)
                .setItems(R.array.shr_m_task_send_option, new ShareOptionListener(this))
                .setNegativeButton(R.string.share_close, null)
        .create();
    }

    public AlertDialog createSortOrderDialog(){

        return new AlertDialog.Builder(this)
                .setTitle(R.string.share_sort_option)
                .setSingleChoiceItems(R.array.shr_m_task_label_sort_order, sortOrder, new SortOrderSelectListener(this))
                .setNegativeButton(R.string.share_close, null)
        .create();
    }

    public AlertDialog createDisplayOptionDialog(){

        return new AlertDialog.Builder(this)
                .setTitle(R.string.share_display_option)
                .setSingleChoiceItems(R.array.shr_m_task_label_disp_option, detailLevel, new DisplayOptionSelectListener(this))
                .setNegativeButton(R.string.share_close, null)
                .create();
    }

    public DatePickerDialog createDatePickerDialog() {

        // The initial date passed here is overwritten by onPrepareDialog before every showing.
        return new DatePickerDialog(this, new DateSetListener(this),
                1999, 2, 28);
    }

    public TimePickerDialog createTimePickerDialog() {

        // The last argument is true only when MyApp.timeFormat is 1; the hour and minute are
        // replaced in onPrepareDialog.
        return new TimePickerDialog(this, new TimeSetListener(this),
                11, 59, MyApp.timeFormat == 1);
    }

    public AlertDialog createNewListDialog(){

        LayoutInflater factory = LayoutInflater.from(this);
        View textEntryView = factory.inflate(R.layout.diag_et1, null);

        newListInput = (EditText) textEntryView.findViewById(R.id.et_01);

        return new AlertDialog.Builder(this)
        .setTitle(R.string.share_m_task_new_list)
                .setView(textEntryView)
                .setPositiveButton(R.string.share_save, new NewListSaveListener(this))
                .setNegativeButton(R.string.share_cancel, null)
        .create();
    }

    public AlertDialog createRenameListDialog(){

        LayoutInflater factory = LayoutInflater.from(this);
        View textEntryView = factory.inflate(R.layout.diag_et1, null);

        renameListInput = (EditText) textEntryView.findViewById(R.id.et_01);

        return new AlertDialog.Builder(this)
                .setTitle(R.string.share_m_task_rename_list)
                .setView(textEntryView)
                .setPositiveButton(R.string.share_save, new RenameListSaveListener(this))
                .setNegativeButton(R.string.share_cancel, null)
                .create();
    }

    public AlertDialog createDuplicateListDialog(){

        LayoutInflater factory = LayoutInflater.from(this);
        View textEntryView = factory.inflate(R.layout.diag_et1, null);

        duplicateListInput = (EditText) textEntryView.findViewById(R.id.et_01);

        return new AlertDialog.Builder(this)
                .setTitle(R.string.share_m_task_duplicate_list)
                .setView(textEntryView)
                .setPositiveButton(R.string.share_save, new DuplicateListSaveListener(this))
                .setNegativeButton(R.string.share_cancel, null)
                .create();
    }

    public AlertDialog createDeleteListDialog() {

        return new AlertDialog.Builder(this)
                .setTitle(R.string.share_delete)
                .setMessage(R.string.share_m_task_delete_list_msg)

                .setPositiveButton(R.string.share_ok, new DeleteListConfirmListener(this))
                .setNegativeButton(R.string.share_cancel, null)

                .create();
    }

    public void initViews() {

        // The theme is set before setContentView so that the inflated layout uses it.
        setTheme(R.style.MyLightTheme); 
        setContentView(R.layout.mod_task_list_header);

        //set up header
        initHeader();

        listView = (ListView) findViewById(R.id.lv_01);
        gridView = (GridView) findViewById(R.id.gv_01);
        emptyView = (TextView) findViewById(R.id.tv_nodata);

        //update header
        titleView.setText(R.string.share_m_task_title);
        emptyView.setText(R.string.share_m_task_no_header);

    }

    public void initHeader() {

        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.ll_00);
        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.ll_01);
        titleView = (TextView)    titleLayout.findViewById(R.id.tv_01);
        subtitleView = (TextView) titleLayout.findViewById(R.id.tv_02);
        ImageView iv01 = (ImageView)   titleLayout.findViewById(R.id.iv_01);
        ImageView iv02 = (ImageView)   titleLayout.findViewById(R.id.iv_02);
        ImageView iv03 = (ImageView)   titleLayout.findViewById(R.id.iv_03);
        ImageView iv04 = (ImageView)   titleLayout.findViewById(R.id.iv_04);

        // Header colours come from the theme table row chosen by MyApp.themeIndex.
        headerLayout.setBackgroundColor(ThemeColors.colors[MyApp.themeIndex][4]);
        titleLayout.setBackgroundResource(ThemeColors.headerBackgrounds[MyApp.themeIndex]);
        subtitleView.setVisibility(View.GONE);
        titleView.setTextColor(ThemeColors.colors[MyApp.themeIndex][7]);
        iv01.setVisibility(View.GONE);
        iv02.setVisibility(View.GONE);
        iv03.setImageResource(R.drawable.ic_menu4_add);
        iv04.setImageResource(R.drawable.ic_menu4_more_menu);

        iv03.setOnClickListener(new AddButtonListener(this));
        iv04.setOnClickListener(new MoreMenuListener(this));

    }

    public void updateEmptyView(){

        // Requires listCursor to be set; the "no data" text shows only when there are no lists.
        if(listCursor.getCount() > 0){
            emptyView.setVisibility(View.GONE);
        }else{
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void startExport(int exportType){

        // Share option 0 shares text (mode 1, format 3), 1 makes an HTML file to share (mode 1,
        // format 1), and 2 uploads HTML to Google Docs (mode 2, format 1). Other values keep the
        // previous mode and format.
        switch (exportType) {
            case 0:
                exportMode = 1;
                exportFormat = 3;
                break;

            case 1:
                exportMode = 1;
                exportFormat = 1;
                break;

            case 2:
                exportMode = 2;
                exportFormat = 1;
                break;
        }

        // Google export needs stored credentials
        if(exportMode == 2 && (googleUser.length() <= 0 || googlePassword.length() <= 0)){

            // With no stored user or password, no export starts; the login dialog opens instead,
            // and the user must pick the export again after saving.
            Toast.makeText(this, R.string.share_m_exp1_userid_required, Toast.LENGTH_LONG).show();
            showDialog(114);

        } else {

            // The progress dialog is indeterminate and cancelable; ExportHandler dismisses it when
            // the result arrives.
            progressDialog = ProgressDialog.show(this, null,
                    getString(R.string.share_exporting), true, true);

            new ExportThread(this).start();
        }

    }

    public void startExportAll(){

        // Uses whatever exportMode and exportFormat already hold, and both start at 0. For
        // example, with both at 0 the all-lists content is written to an HTML file.
        progressDialog = ProgressDialog.show(this, null,
                getString(R.string.share_exporting), true, true);

        new ExportAllThread(this).start();

    }

    /** Receives the result of an export thread: sends it, reports where it was saved, or the error. */
    static class ExportHandler extends Handler {
        /**
         * The weak reference lets a finished activity be collected while a message is still
         * queued.
         */
        final WeakReference<ListTaskHeader> ref;

        ExportHandler(ListTaskHeader a) {
            super(Looper.getMainLooper());
            ref = new WeakReference<ListTaskHeader>(a);
        }

        @Override
        public void handleMessage(Message msg) {
            ListTaskHeader a = ref.get();
            // When the activity is gone the result is dropped.
            if (a == null) return;
            if (a.progressDialog != null && a.progressDialog.isShowing()) a.progressDialog.dismiss();
            // what carries the thread's code: nonzero means failure, and message then holds the
            // error text or, when there was no content, the list title.
            if (msg.what != 0) {
                Toast.makeText(a, a.getString(R.string.mtask_export_failed, a.message), Toast.LENGTH_LONG).show();
            } else if (a.exportMode == 2) {
                // For uploads, message holds the address that the uploader returned.
                Toast.makeText(a, a.getString(R.string.mtask_gdocs_saved, a.message), Toast.LENGTH_LONG).show();
            } else if (a.exportFormat == 3) {
                // Text exports share the text itself; no file was written, so msg.obj is null
                // here.
                EntryShareHelper.share(a, a.selectedListId, a.message);
            } else {
                // HTML exports share the saved file, with the label and a plain-text rendering of
                // the HTML as the text.
                new ShareHelper(a).shareFile(a.label, Html.fromHtml(a.message).toString(), (File) msg.obj, "text/html");
            }
        }
    }

    static class ListItemClickListener implements AdapterView.OnItemClickListener {
        final ListTaskHeader a;

        ListItemClickListener(ListTaskHeader a) {
            this.a = a;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent i = new Intent(a, ListTaskItem.class);
            i.putExtra("mSelectedHeaderId", id);
            a.startActivity(i);
        }
    }

    static class ListContextListener implements View.OnCreateContextMenuListener {
        final ListTaskHeader a;

        ListContextListener(ListTaskHeader a) {
            this.a = a;
        }

        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Long-press info gives the row position, used to read the cursor, and the row id,
            // used as the selected list id.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            a.listCursor.moveToPosition(info.position);
            a.selectedListId = info.id;
            // Name and date are kept so that the rename, duplicate and date dialogs can refill
            // from them.
            a.selectedListName = a.listCursor.getString(a.listCursor.getColumnIndex("ztxt1"));
            a.pickedTime = a.listCursor.getLong(a.listCursor.getColumnIndex(ExportTask.LIST_DATE));
            menu.setHeaderTitle(a.selectedListName);
            menu.add(0, 100, 0, R.string.share_m_task_rename_list);
            menu.add(0, 101, 0, R.string.share_delete);
            menu.add(0, 102, 0, R.string.mtask_date_time);
            menu.add(0, 103, 0, R.string.share_m_task_duplicate_list);
            menu.add(0, 104, 0, R.string.share_export);
            menu.add(0, 105, 0, R.string.share_share);
        }
    }

    /**
     * The grid reuses the list's behaviour because both views share the same cursor and row ids.
     */
    static class GridItemClickListener extends ListItemClickListener {
        GridItemClickListener(ListTaskHeader a) {
            super(a);
        }
    }

    static class GridContextListener extends ListContextListener {
        GridContextListener(ListTaskHeader a) {
            super(a);
        }
    }

    static class SettingsItemListener implements DialogInterface.OnClickListener {
        final ListTaskHeader a;

        SettingsItemListener(ListTaskHeader a) {
            this.a = a;
        }

        public void onClick(DialogInterface dialog, int which) {
            a.showDialog(which == 0 ? 111 : 112);
        }
    }

    static class GoogleLoginSaveListener implements DialogInterface.OnClickListener {
        final ListTaskHeader a;

        GoogleLoginSaveListener(ListTaskHeader a) {
            this.a = a;
        }

        public void onClick(DialogInterface dialog, int which) {
            a.googleUser = a.userIdInput.getText().toString();
            a.googlePassword = a.passwordInput.getText().toString();
            a.spe.putString("google_user", a.googleUser);
            a.spe.putString("google_pass", a.googlePassword);
            // Saving new credentials clears the validated flag; commit writes synchronously.
            a.spe.putBoolean("google_user_validated", false);
            a.spe.commit();
        }
    }

    static class ShareOptionListener implements DialogInterface.OnClickListener {
        final ListTaskHeader a;

        ShareOptionListener(ListTaskHeader a) {
            this.a = a;
        }

        public void onClick(DialogInterface dialog, int which) {
            a.startExport(which);
        }
    }

    static class SortOrderSelectListener implements DialogInterface.OnClickListener {
        final ListTaskHeader a;

        SortOrderSelectListener(ListTaskHeader a) {
            this.a = a;
        }

        public void onClick(DialogInterface dialog, int which) {
            a.sortOrder = which;
            // The chosen index is persisted and the cursor rebuilt in the new order; single-choice
            // dialogs do not close by themselves, so the dialog is dismissed here.
            a.spe.putInt("todo_sort_order", which).commit();
            a.refreshList();
            dialog.dismiss();
        }
    }

    static class DisplayOptionSelectListener implements DialogInterface.OnClickListener {
        final ListTaskHeader a;

        DisplayOptionSelectListener(ListTaskHeader a) {
            this.a = a;
        }

        public void onClick(DialogInterface dialog, int which) {
            a.detailLevel = which;
            // refreshList switches between grid and list according to the new level.
            a.spe.putInt("todo_detail_level", which).commit();
            a.refreshList();
            dialog.dismiss();
        }
    }

    /** Keeps the time of day of pickedTime, takes the chosen day, then asks for the time. */
    static class DateSetListener implements DatePickerDialog.OnDateSetListener {
        final ListTaskHeader a;

        DateSetListener(ListTaskHeader a) {
            this.a = a;
        }

        public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(a.pickedTime);
            // Sets only year, month and day, so the hour and minute of pickedTime survive.
            c.set(year, monthOfYear, dayOfMonth);
            a.pickedTime = c.getTimeInMillis();
            // Nothing is saved yet; the date reaches the database only once a time is chosen, so
            // cancelling the time dialog drops it.
            a.showDialog(110);
        }
    }

    static class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
        final ListTaskHeader a;

        TimeSetListener(ListTaskHeader a) {
            this.a = a;
        }

        public void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(a.pickedTime);
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);
            // Seconds and milliseconds are zeroed; for example, picking 14:30 stores 14:30:00.000
            // on the chosen day.
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            a.pickedTime = c.getTimeInMillis();
            // Saves the combined date and time for the long-pressed list, then rebuilds the view,
            // which reorders it if the list is sorted by date.
            a.taskQuery.setListDate(a.selectedListId, a.pickedTime);
            a.refreshList();
        }
    }

    static class NewListSaveListener implements DialogInterface.OnClickListener {
        final ListTaskHeader a;

        NewListSaveListener(ListTaskHeader a) {
            this.a = a;
        }

        public void onClick(DialogInterface dialog, int which) {
            String name = a.newListInput.getText().toString().trim();
            // Names that are blank after trimming are ignored; for example, "   " creates nothing.
            if (name.length() == 0) return;
            a.taskQuery.insertList(name);
            a.listCursor.requery();
            // Adding the first list must hide the "no data" text.
            a.updateEmptyView();
        }
    }

    static class RenameListSaveListener implements DialogInterface.OnClickListener {
        final ListTaskHeader a;

        RenameListSaveListener(ListTaskHeader a) {
            this.a = a;
        }

        public void onClick(DialogInterface dialog, int which) {
            String name = a.renameListInput.getText().toString().trim();
            if (name.length() == 0) return;
            a.taskQuery.renameList(a.selectedListId, name);
            // A rename keeps the count, so the empty view does not need updating.
            a.listCursor.requery();
        }
    }

    static class DuplicateListSaveListener implements DialogInterface.OnClickListener {
        final ListTaskHeader a;

        DuplicateListSaveListener(ListTaskHeader a) {
            this.a = a;
        }

        public void onClick(DialogInterface dialog, int which) {
            String name = a.duplicateListInput.getText().toString().trim();
            if (name.length() == 0) return;
            a.taskQuery.duplicateList(a.selectedListId, name);
            a.listCursor.requery();
            a.updateEmptyView();
        }
    }

    static class DeleteListConfirmListener implements DialogInterface.OnClickListener {
        final ListTaskHeader a;

        DeleteListConfirmListener(ListTaskHeader a) {
            this.a = a;
        }

        public void onClick(DialogInterface dialog, int which) {
            // Deletes the long-pressed list; deleting the last one brings back the "no data" text.
            a.taskQuery.deleteList(a.selectedListId);
            a.listCursor.requery();
            a.updateEmptyView();
        }
    }

    static class AddButtonListener implements View.OnClickListener {
        final ListTaskHeader a;

        AddButtonListener(ListTaskHeader a) {
            this.a = a;
        }

        public void onClick(View v) {
            a.showDialog(102);
        }
    }

    static class MoreMenuListener implements View.OnClickListener {
        final ListTaskHeader a;

        MoreMenuListener(ListTaskHeader a) {
            this.a = a;
        }

        public void onClick(View v) {
            a.showDialog(901);
        }
    }

    /**
     * Builds the export of the selected list (format 1 HTML, 3 text) off the UI thread. Mode 1
     * keeps it in message for the handler to send; mode 2 saves it to Google Docs and keeps the
     * address. The title goes to label.
     */
    static class ExportThread extends Thread {
        final ListTaskHeader a;

        ExportThread(ListTaskHeader a) {
            this.a = a;
        }

        String title() {
            return a.selectedListName;
        }

        String content() {
            return a.taskQuery.toHtml(a.exportFormat, a.selectedListId);
        }

        @Override
        public void run() {
            // code becomes what in the handler's message: 0 for success, 1 for any failure.
            int code = 0;
            File file = null;
            a.label = title();
            String content = content();
            // A null content is reported as a failure, with the list title as the message.
            if (content == null) {
                a.message = a.label;
                code = 1;
            } else if (a.exportMode == 2) {
                DocsUploader uploader = new DocsUploader(a, a.googleUser, a.googlePassword);
                // The last argument is true for HTML and false for text.
                a.message = uploader.upload(a.label, content, a.exportFormat != 3);
                if (a.message == null) {
                    a.message = uploader.errorMessage;
                    code = 1;
                }
            } else {
                a.message = content;
                if (a.exportFormat != 3) {
                    // Characters other than word characters, spaces, dots and hyphens become
                    // underscores; for example, "Shop/list?" becomes "Shop_list_.html" in the
                    // export directory.
                    file = new File(MyApp.exportDir, a.label.replaceAll("[^\\w .-]", "_") + ".html");
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        // The file is written as UTF-8; a write error becomes the failure message.
                        out.write(content.getBytes("UTF-8"));
                        out.close();
                    } catch (IOException e) {
                        a.message = e.toString();
                        code = 1;
                    }
                }
            }
            // Posted after label and message are set, so the handler reads finished values; the
            // file is null except for a local HTML export.
            a.handler.obtainMessage(code, file).sendToTarget();
        }
    }

    /** The same over all task lists, in the current order, one after another. */
    static class ExportAllThread extends ExportThread {

        ExportAllThread(ListTaskHeader a) {
            super(a);
        }

        @Override
        String title() {
            return a.getString(R.string.share_m_task_title);
        }

        @Override
        String content() {
            StringBuilder sb = new StringBuilder();
            // Runs a fresh query in the same order as the screen and closes it below, leaving
            // listCursor untouched.
            Cursor c = a.taskQuery.queryLists(DiaryDatabase.listColumns, ExportTask.sortOrders[a.sortOrder]);
            while (c.moveToNext()) {
                sb.append(a.taskQuery.toHtml(a.exportFormat, c.getLong(c.getColumnIndex("_id"))));
                // Lists are separated by a newline in text and by a line break tag in HTML.
                sb.append(a.exportFormat == 3 ? "\n" : "<br>");
            }
            c.close();
            // Never returns null, so an export with no lists succeeds with empty content.
            return sb.toString();
        }
    }

    /** A list row or grid cell: the list's name, its date (and time in the list), done / all items. */
    static class TimeView extends ResourceCursorAdapter {
        final int detailLevel;
        final ExportTask taskQuery;

        TimeView(ListTaskHeader a, int layout, Cursor c, int detailLevel) {
            // Auto-requery is off; the activity requeries listCursor itself after each change.
            super(a, layout, c, false);
            this.detailLevel = detailLevel;
            taskQuery = a.taskQuery;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            long time = cursor.getLong(cursor.getColumnIndex(ExportTask.LIST_DATE));
            // Counts the list's items with a separate query each time a row is bound; count[0] is
            // shown before count[1].
            int[] count = taskQuery.countItems(cursor.getLong(cursor.getColumnIndex("_id")));
            ((TextView) view.findViewById(R.id.tv_title)).setText(cursor.getString(cursor.getColumnIndex("ztxt1")));
            ((TextView) view.findViewById(R.id.tv_date)).setText(DateFormat.getDateFormat(context).format(time)
                    + (detailLevel == 0 ? "" : " " + DateFormat.getTimeFormat(context).format(time)));
            ((TextView) view.findViewById(R.id.tv_progress)).setText(count[0] + " / " + count[1]);
        }
    }

}
