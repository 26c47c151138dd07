/*
 * Shows a month grid of diary entries in a ViewSwitcher whose two MonthView pages take turns:
 * changing month fills the hidden page and slides it in. The navigation buttons, the date picker
 * and the options menu all go through showMonth or through the managed-dialog pair showDialog and
 * onCreateDialog, where the dialog id picks the builder. The display flags and the tag filter come
 * from the default shared preferences in loadSettings. The choice listeners write them back, and
 * each is pushed onto a MonthView before it reloads or lays out again. Static nested listeners
 * hold the activity and change its fields directly; the remark dialog leaves its lookup results
 * (entry id, day key, colour) in fields that the save, delete and colour listeners read later. The
 * activity opens the database just before its own queries and writes and closes it after them.
 */
package com.britenex.orangediarydemo.mod.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.data.LabelManager;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.data.RemarkStore;
import com.britenex.orangediarydemo.data.TagFilter;
import com.britenex.share.mod.picker.DatePickerDialog;
import com.britenex.share.mod.passcode.PasscodeStore;
import com.britenex.share.mod.theme.ThemeColors;
import com.britenex.share.mod.week.WeekStartHelper;
import com.britenex.share.utils.DateUtils2;

import java.util.Calendar;

/**
 * Builds the switcher's pages as its factory and listens to the incoming slide animations, so that
 * each new page is told when its slide has finished.
 */
public class MonthActivity extends Activity implements Animation.AnimationListener, ViewSwitcher.ViewFactory{

    private SharedPreferences prefs;
    /**
     * One editor is made in onCreate and kept for the activity's life; TagChoiceListener and
     * ScreenChoiceListener put values into it and commit each change at once.
     */
    SharedPreferences.Editor prefsEditor;

    private LinearLayout topBar;  //titlebar
    private LinearLayout navBar;
    private ImageView backButton;
    private ImageView forwardButton;
    private ImageView gotoButton;
    private ImageView settingsButton;
    private ImageView filterButton;
    private ImageView prevColorButton;
    private ImageView nextColorButton;
    private TextView titleLabel;
    private TextView monthTitle;
    private TextView tagView;

    /**
     * Comes from WeekStartHelper in onCreate and rotates the seven weekday header labels.
     */
    private int weekStartDay;//first day in week

    /**
     * The seven header TextViews from left to right; label i gets the name worked out from
     * weekDayValues[i] shifted by weekStartDay.
     */
    private static final int[] dayLabelIds = new int[] {
            R.id.day0, R.id.day1, R.id.day2, R.id.day3,
            R.id.day4, R.id.day5, R.id.day6};

    /**
     * Calendar.SUNDAY to Calendar.SATURDAY are 1 to 7, the range that DateUtils.getDayOfWeekString
     * accepts.
     */
    private static final int[] weekDayValues =
        new int[] { Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};

    /**
     * The time whose month is on screen; showMonth replaces it after each switch, and
     * onSaveInstanceState stores it.
     */
    private  Time selectedTime;
    /**
     * Taken from the intent extra, overridden by saved state; zero after both means the current
     * moment.
     */
    private long initialTime;

    private static final String TAG = "MonthActivity";

    /**
     * Options menu item ids, matched in onOptionsItemSelected.
     */
    private static final int MENU_ITEM_CREATE =0;
    private static final int MENU_ITEM_SCR_SETTINGS =22;
    private static final int MENU_ITEM_FILTER =23;

    /**
     * Managed dialog ids; onCreateDialog maps each one to its builder, and removeDialog discards a
     * built dialog so that the next showDialog builds it again from current fields.
     */
    private static final int DIALOG_ON_CREATE =0;
    private static final int DIALOG_ON_DELETE =1;
    private static final int DIALOG_ON_NOTE =2;
    private static final int DIALOG_ON_GOTO =3;
    private static final int DIALOG_ON_SCR_SETTINGS =4;

    private static final int DIALOG_ON_FILTER =5;

    /**
     * Colour swatches in the remark dialog; swatch n is painted with RemarkStore.colors[n], and
     * cellCount is how many colours the prev/next buttons cycle through.
     */
    private final int cellIds[]= {R.id.tv_00,R.id.tv_01,R.id.tv_02,R.id.tv_03,R.id.tv_04,R.id.tv_05};
    public final int cellCount= cellIds.length;
    /**
     * Filled again each time createRemarkDialog inflates its layout, so the entries always belong
     * to the latest remark dialog.
     */
    TextView cellViews[] = new TextView[cellCount];

    private Animation slideDownIn;
    private Animation slideDownOut;

    private Animation slideUpIn;
    private Animation slideUpOut;

    /**
     * Holds the two MonthView pages made by makeView; getCurrentView is the visible one and
     * getNextView the hidden one.
     */
    ViewSwitcher monthSwitcher;

    /**
     * Becomes true once the options menu has been prepared, after which createAddDialog uses the
     * current time instead of the selected day; setMenuPrepared can set it back.
     */
    boolean menuPrepared = false;

    boolean showWeekNumbers;
    boolean showEntryTitles;
    String filterTag;

    DiaryDatabase diaryDatabase;
    EntryStore entryStore;
    RemarkStore remarkStore;

    private LabelManager labelManager;
    TagFilter tagPicker;

    //add remark diagaram
    EditText titleEdit;
    /**
     * Colour being edited in the remark dialog, from 0 to cellCount-1; changed by showColor and
     * saved by SaveListener.
     */
    int colorIndex;
    String entryTitle;
    /**
     * Midnight of the selected day with the millisecond field at 999, used both as the query key
     * and as the insert key.
     */
    long dayStartMillis;
    /**
     * Colour stored with the remark, or 4 when the day has none; colorIndex starts as a copy of
     * it.
     */
    int selectedColorIndex;
    /**
     * Row id of the day's remark, or -1 when the query found none; SaveListener and
     * DeleteConfirmListener act on it.
     */
    long selectedEntryId;

    @Override
    public View makeView() {
        // ViewSwitcher.setFactory calls this twice, once per page; in onCreate that happens after
        // selectedTime and loadSettings have run, so both pages start with the same time, flags
        // and filter.
        MonthView wv = new MonthView(this);
        wv.setLayoutParams(new ViewSwitcher.LayoutParams(ViewSwitcher.LayoutParams.FILL_PARENT,
                ViewSwitcher.LayoutParams.FILL_PARENT));
        wv.setSelectedTime(selectedTime);
        wv.setShowWeekNumbers(showWeekNumbers);
        wv.setShowEntryTitles(showEntryTitles);
        wv.setFilterTag(filterTag);
        return wv;
    }

    /**
     * Fills the hidden page for newTime, swaps it in and records newTime as the shown month; slide
     * chooses the animation direction.
     */
    public void showMonth(Time newTime, boolean slide){
        // Get the old time.
        MonthView oldView = (MonthView) monthSwitcher.getCurrentView();
        Time oldTime = oldView.getTime();

        monthTitle.setText(formatTitle(newTime));	// title label

        // With slide false the switcher keeps whichever animations were set last.
        if (slide) {
            // Months are compared as year*12+month, so year 9 month 11 gives 119 and year 10 month
            // 0 gives 120; moving from 120 to 119 slides down, and an equal index slides up.
            int oldIndex = oldTime.year * 12 + oldTime.month;
            int newIndex = newTime.year * 12 + newTime.month;
            if (newIndex < oldIndex) {
                monthSwitcher.setInAnimation(slideDownIn);
                monthSwitcher.setOutAnimation(slideDownOut);
            } else {
                monthSwitcher.setInAnimation(slideUpIn);
                monthSwitcher.setOutAnimation(slideUpOut);
            }
        }

        // Get the view in index 1 and set the view data
        MonthView newView = (MonthView) monthSwitcher.getNextView();
        newView.setSelectionMode(0);
        newView.setSelectedTime(newTime);
        newView.setShowWeekNumbers(showWeekNumbers);
        newView.setShowEntryTitles(showEntryTitles);
        newView.setFilterTag(filterTag);

        // get the view in index 1 to rearray its data
        newView.reloadEntries();
        newView.refreshLayout();
        // showNext runs the in-animation, whose end calls onAnimationEnd and then onSlideEnd on
        // this page, which is by then the current view.
        monthSwitcher.showNext();
        newView.requestFocus();

        // Set only after the switch; BackListener and ForwardListener read it to work out the next
        // month.
        selectedTime = newTime;
    }

    //get week first day.
    int getWeekStart() {
        return weekStartDay;
    }

    //current monthview refresh
    void refreshCurrentView() {
        // Reloads only the visible page; the hidden page is filled again when showMonth next uses
        // it.
        MonthView view = (MonthView) monthSwitcher.getCurrentView();
        view.reloadEntries();
    }
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only the two in-animations carry this listener, so this runs once per switch, on the
        // page that has just come in.
        MonthView view = (MonthView) monthSwitcher.getCurrentView();
        view.onSlideEnd();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(MyApp.debug)
            Log.e(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        // Has to come before setContentView, which initViews calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        if( b != null ) {
            // The extra holds milliseconds; when it is absent getLong returns 0, which is replaced
            // by the current time further down.
            initialTime = b.getLong("mExtraTime");
        }
        // A recreated screen goes back to the day that was selected when its state was saved.
        if( savedInstanceState != null ) {
            initialTime = savedInstanceState.getLong("EVENT_BEGIN_TIME", initialTime);
        }

        diaryDatabase = new DiaryDatabase(this);	//database
        entryStore = new EntryStore(this, diaryDatabase);
        remarkStore = new RemarkStore(this, diaryDatabase);

        prefs = PreferenceManager.getDefaultSharedPreferences(MonthActivity.this);
        prefsEditor = prefs.edit();

        // Sets the content view and finds the buttons, so the listeners can only be attached after
        // it.
        initViews();
        // Get the components for the month view
        backButton.setOnClickListener(new BackListener(this));
        forwardButton.setOnClickListener(new ForwardListener(this));
        gotoButton.setOnClickListener(new GotoListener(this));
        settingsButton.setOnClickListener(new SettingsListener(this));

        filterButton.setOnClickListener(new FilterListener(this));
        tagView.setOnClickListener(new TagListener(this));

        // Must run before setFactory, because makeView copies the flags and filter into each new
        // page.
        loadSettings();

        // Read the passcode settings
        String pass = "";
        try {
            pass = PasscodeStore.encode("paSSion", "");
        } catch(Exception e) {

        }

        prefs.getBoolean("key_pass_passcode", false);
        prefs.getBoolean("lock_enabled", false);
        prefs.getString("lock_passcode", pass);


        if(initialTime == 0) {
            initialTime = System.currentTimeMillis();
        }

        selectedTime = new Time();
        selectedTime.set(initialTime);
        // Normalising with true ignores the isDst field and fills in the derived fields such as
        // the weekday.
        selectedTime.normalize(true);

        weekStartDay = WeekStartHelper.getWeekStart(this);

        // With weekStartDay 0, j is -1 and label i shows day value i+1, Sunday to Saturday; with
        // weekStartDay 1, j is 0 and the labels show 2 to 7 and then wrap to 1. The final +1
        // brings the 0-6 remainder back into Calendar's 1-7 range.
        int j = weekStartDay - 1;
        for (int i = 0; i < 7; i++) {
            int innerIndex = (weekDayValues[i] + j) % 7;
            String dayString =
                DateUtils.getDayOfWeekString(innerIndex + 1,
                        DateUtils.LENGTH_MEDIUM);
            TextView label = (TextView) findViewById(dayLabelIds[i]);
            label.setText(dayString);
        }
        monthTitle.setText(formatTitle(selectedTime));	// title label

        // setFactory makes both pages at once; the first one becomes the current view and takes
        // focus.
        monthSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
        monthSwitcher.setFactory(this);
        monthSwitcher.getCurrentView().requestFocus();

        // Set up our animation
        slideDownIn = AnimationUtils.loadAnimation(this, R.anim.slide_down_in);
        slideDownOut = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);

        slideUpIn = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
        slideUpOut = AnimationUtils.loadAnimation(this, R.anim.slide_up_out);

        // Only the in-animations get the listener; with the out-animations as well, onSlideEnd
        // would be called twice per switch.
        slideDownIn.setAnimationListener(MonthActivity.this);
        slideUpIn.setAnimationListener(MonthActivity.this);

        // Kept open through creating LabelManager, building the tag filter and the first filtered
        // reload in updateTagFilter.
        diaryDatabase.open();	//database
        labelManager = new LabelManager(this, diaryDatabase);

        // tagPicker must be created before updateTagFilter, which reads its filter label.
        tagPicker = labelManager.createTagFilter();
        // Restores the ticks from the selection string that loadSettings read from preferences.
        tagPicker.setSelection(filterTag);
        updateTagFilter();

        diaryDatabase.close();	//database
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(MyApp.debug)
            Log.e(TAG, "onResume");

        // Reloads the visible page each time the activity comes back to the front, so entries
        // changed elsewhere show up.
        refreshView();
    }

    @Override
    protected void onPause() {
        if(MyApp.debug)
            Log.e(TAG, "onPause");


        // All six dialogs are discarded so that each one is built again with fresh data the next
        // time it opens.
        removeDialog(DIALOG_ON_CREATE);
        removeDialog(DIALOG_ON_DELETE);
        removeDialog(DIALOG_ON_NOTE);
        removeDialog(DIALOG_ON_GOTO);
        removeDialog(DIALOG_ON_SCR_SETTINGS);
        removeDialog(DIALOG_ON_FILTER);
        super.onPause();
    }

    /**
     * Defaults are week numbers on, entry titles on and an empty filter; the keys are the same
     * ones ScreenChoiceListener and TagChoiceListener write.
     */
    public void loadSettings() {
        showWeekNumbers = prefs.getBoolean("show_week_num", true);
        showEntryTitles = prefs.getBoolean("calendar_show_entries", true);
        filterTag =	prefs.getString("key_calendar_filter_tag", "");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Sets a 32-bit window format with dithering, matching the dithering turned on for the nav
        // bar background in initViews.
        window.setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // onCreate reads this key back, so a recreated screen shows the same month and day.
        savedInstanceState.putLong("EVENT_BEGIN_TIME", selectedTime.toMillis(true));

        removeDialog(DIALOG_ON_CREATE);
        removeDialog(DIALOG_ON_DELETE);
        removeDialog(DIALOG_ON_NOTE);
        removeDialog(DIALOG_ON_GOTO);
        removeDialog(DIALOG_ON_SCR_SETTINGS);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(MyApp.debug)
            Log.e(TAG, "onRestoreInstanceState");
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(MyApp.debug)
            Log.e(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if(MyApp.debug)
            Log.e(TAG, "onCreateOptionsMenu");

        // Create is in group 0; the two settings items share group 1 and order 99.
        menu.add(0, MENU_ITEM_CREATE, 0, R.string.share_new_entry)
        .setIcon(R.drawable.ic_menud_add);
        menu.add(1, MENU_ITEM_SCR_SETTINGS, 99, R.string.share_scr_settings)
        .setIcon(R.drawable.ic_menud_scr_setting);
        menu.add(1, MENU_ITEM_FILTER, 99, R.string.share_filter)
        .setIcon(R.drawable.ic_menud_filter);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Once this has run, createAddDialog stops using the selected day.
        menuPrepared = true;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_ITEM_CREATE:
        {
            showDialog(DIALOG_ON_CREATE);
        }
        break;
        case MENU_ITEM_SCR_SETTINGS:
        {
            showDialog(DIALOG_ON_SCR_SETTINGS);
        }
        break;
        case MENU_ITEM_FILTER:
        {
            showDialog(DIALOG_ON_FILTER);
        }
        break;
        default:
            break;
        }

        // Items handled above still go on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Any unknown id returns null.
        switch (id) {
        case DIALOG_ON_CREATE:
            dialog = createAddDialog();
            break;
        case DIALOG_ON_DELETE:
            dialog = createDeleteDialog();
            break;
        case DIALOG_ON_NOTE:
            dialog = createRemarkDialog();
            break;
        case DIALOG_ON_GOTO:
            dialog = createGotoDialog();
            break;
        case DIALOG_ON_SCR_SETTINGS:
            dialog = createScreenSettingsDialog();
            break;
        case DIALOG_ON_FILTER:
            dialog = createFilterDialog();
            break;
        default:
            dialog = null;
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        Calendar c;
        switch (id) {
        // onPrepareDialog runs on every showDialog, even for a cached dialog, so the picker always
        // opens on today, whatever month createGotoDialog seeded it with.
        case DIALOG_ON_GOTO: // reset goto dialog to today
            c = Calendar.getInstance();
            ((DatePickerDialog) dialog).setDate(
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            break;

        default:
            break;
        }
    }

    /**
     * Ticks go through TagChoiceListener and take effect one by one as they are made, so the
     * dialog needs only a Close button.
     */
    public AlertDialog createFilterDialog(){
        return new AlertDialog.Builder(MonthActivity.this)
        .setTitle(R.string.share_tags)
        .setMultiChoiceItems(tagPicker.getNames(), tagPicker.getChecked(), new TagChoiceListener(MonthActivity.this))
        .setNegativeButton(R.string.share_close, null)
        .create();
    }

    public AlertDialog createScreenSettingsDialog(){
        // The order here fixes the indices ScreenChoiceListener tests: 0 is week numbers, 1 is
        // entry titles.
        String items[] = new String[]{
                getString(R.string.share_m_ecal_show_weeknum),
                getString(R.string.share_m_ecal_show_entries)
        };
        boolean checkedItems[] = new boolean[]{
                showWeekNumbers,
                showEntryTitles
        };

        return new AlertDialog.Builder(MonthActivity.this)
        .setTitle(R.string.share_screen_settings)
        .setMultiChoiceItems(items, checkedItems, new ScreenChoiceListener(MonthActivity.this))
        .setNegativeButton(R.string.share_close, null)
        .create();
    }

    public AlertDialog createRemarkDialog() {

        View remarkView = LayoutInflater.from(this).inflate(R.layout.diag_remark_title, null);

        titleEdit = (EditText) remarkView.findViewById(R.id.et_title);
        prevColorButton = (ImageView) remarkView.findViewById(R.id.iv_00);
        nextColorButton = (ImageView) remarkView.findViewById(R.id.iv_01);

        // Each swatch is painted with the colour at its own index in RemarkStore.colors.
        for (int n = 0; n < cellCount; n++){
            cellViews[n] = (TextView) remarkView.findViewById(cellIds[n]);
            cellViews[n].setBackgroundColor(RemarkStore.colors[n]);
        }

        // enter current field time ,if want today, input long value here
        long millisTime = ((MonthView) monthSwitcher.getCurrentView()).getSelectedTimeInMillis();

        //hand the time and convert to day standard
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millisTime);
        //Must set this value.
        cal.set (Calendar.HOUR_OF_DAY, 0);
        cal.set (Calendar.MINUTE, 0);
        cal.set (Calendar.SECOND, 0);
        cal.set (Calendar.MILLISECOND, 999);
        dayStartMillis = cal.getTimeInMillis();

        //take the value in database
        diaryDatabase.open();
        String[] queryFields = DiaryDatabase.columns;
        // The same value is given as both bounds so that only the remark stored under that day key
        // matches; the first row supplies the id in column 0, the title in column 2 and the colour
        // index in column 3.
        Cursor cursor = diaryDatabase.query(
            queryFields, dayStartMillis, dayStartMillis, null);
        if (cursor.moveToFirst()) {
            selectedEntryId = cursor.getLong(0);
            entryTitle = cursor.getString(2);
            selectedColorIndex = cursor.getInt(3);
        } else {
            // With no remark the id is -1, there is no title and colour 4 is preselected.
            selectedEntryId = -1;
            entryTitle = null;
            selectedColorIndex = 4;
        }
        cursor.close();
        diaryDatabase.close();

        //set text value to each place.
        if (selectedEntryId < 0) {
            titleEdit.setText("");
        } else {
            titleEdit.setText(entryTitle);
        }
        // colorIndex is the working copy the colour buttons change; selectedColorIndex keeps what
        // was read.
        colorIndex = selectedColorIndex;
        titleEdit.setTextColor(RemarkStore.colors[colorIndex]);

        // Only the swatch at colorIndex shows the "O" mark; showColor moves it the same way.
        for (int i = 0; i < cellCount; i++)
            cellViews[i].setText("");
        cellViews[colorIndex].setText("O");

        // Colors can be changed with the prev/next color buttons
        prevColorButton.setOnClickListener(new PrevColorListener(this));
        nextColorButton.setOnClickListener(new NextColorListener(this));

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(R.string.gridcalendar_date_label)
        .setView(remarkView)
        .setPositiveButton(R.string.share_save, new SaveListener(this))
        .setNegativeButton(R.string.share_cancel, new CancelListener(this));

        // Delete is offered only for a positive id; for -1 the dialog has just Save and Cancel.
        if (selectedEntryId > 0)
            builder.setNeutralButton(R.string.share_delete, new DeleteListener(this));

        return builder.create();
    }

    public DatePickerDialog createGotoDialog(){
        // Seeded with the visible page's date, though onPrepareDialog resets it to today before it
        // is shown.
        MonthView monthView = (MonthView) monthSwitcher.getCurrentView();
        Time temp =	monthView.getTime();
        DatePickerDialog datePickerDialog =
            new DatePickerDialog(this, new GotoDateListener(this),
                    temp.year, temp.month, temp.monthDay);
        datePickerDialog.setTitle("Go to");
        return  datePickerDialog;
    }

    public Dialog createAddDialog(){
        long time;
        // Without the options menu, use the start of the selected day
        if (!menuPrepared){
            time = ((MonthView) monthSwitcher.getCurrentView()).getSelectedTimeInMillis();
            // Before the menu has been prepared, the new entry defaults to the start of the
            // selected day.
            time = DateUtils2.startOfDay(time);
        } else {
            time = System.currentTimeMillis();
        }

        // EntryStore builds the whole dialog; the activity only supplies the time.
        return  entryStore.createEntryDialog(0, time, null, -1);
    }

    public AlertDialog createDeleteDialog(){
        // OK runs DeleteConfirmListener, which deletes the row held in selectedEntryId.
        return new AlertDialog.Builder(MonthActivity.this)
        .setTitle(R.string.share_delete)
        .setMessage(R.string.gridcalendar_really_delete_msg)
        .setPositiveButton(R.string.share_ok,
            new DeleteConfirmListener(this))
        .setNegativeButton(R.string.share_cancel, null)
        .create();
    }

    void refreshView() {
        refreshCurrentView();
    }

    public String formatTitle(Time time) {
        // Shows the abbreviated month and the year with no day; toMillis(false) takes the isDst
        // field as set.
        return DateUtils.formatDateTime(this, time.toMillis(false),
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY
                | DateUtils.FORMAT_ABBREV_MONTH);
    }

    public void setMenuPrepared(boolean b) {
        menuPrepared = b;
    }

    public void initViews() {
        // The theme is set before setContentView so that the layout inflates with it.
        this.setTheme(R.style.MyLightTheme);
        this.setContentView(R.layout.shr_grid_calendar);

        topBar = (LinearLayout) findViewById(R.id.ll_00);
        navBar = (LinearLayout) findViewById(R.id.ll_01);

        titleLabel = (TextView) navBar.findViewById(R.id.tv_02);
        monthTitle = (TextView) navBar.findViewById(R.id.tv_01);	// title label
        // Get the components for the month view
        backButton = (ImageView) navBar.findViewById(R.id.iv_back);
        forwardButton = (ImageView) navBar.findViewById(R.id.iv_forward);
        gotoButton = (ImageView) navBar.findViewById(R.id.iv_goto);
        settingsButton = (ImageView) navBar.findViewById(R.id.iv_03);

        filterButton = (ImageView) navBar.findViewById(R.id.iv_04);

        tagView = (TextView) findViewById(R.id.tv_tag);
        // Colours come from the ThemeColors row for MyApp.themeIndex: entry 0 for the top bar, 7
        // for the month title and 8 for the screen title.
        topBar.setBackgroundColor(ThemeColors.colors[MyApp.themeIndex][0]);
        navBar.getBackground().setDither(true);
        navBar.setBackgroundResource(ThemeColors.headerBackgrounds[MyApp.themeIndex]);
        monthTitle.setTextColor(ThemeColors.colors[MyApp.themeIndex][7]);
        titleLabel.setTextColor(ThemeColors.colors[MyApp.themeIndex][8]);
        titleLabel.setText(R.string.gridcalendar_title);
    }

    public void updateTagFilter() {
        // Only the visible page is filtered here; the hidden page gets filterTag in showMonth.
        MonthView view = (MonthView) monthSwitcher.getCurrentView();
        view.setFilterTag(filterTag);
        view.reloadEntries();

        // A null or empty filter hides the tag label; any other value shows tagPicker's label.
        if (filterTag != null && filterTag.length() > 0){
            tagView.setVisibility(View.VISIBLE);
            tagView.setText(tagPicker.getSummary());
        } else {
            tagView.setVisibility(View.GONE);
        }

    }

    /** Back and forward: the month before or after the shown one. */
    static class BackListener implements View.OnClickListener {
        /**
         * step is -1 for back; ForwardListener passes +1.
         */
        private final MonthActivity a;
        private final int step;
        BackListener(MonthActivity a) { this(a, -1); }
        BackListener(MonthActivity a, int step) { this.a = a; this.step = step; }

        public void onClick(View v) {
            // Day 1 first, so that the 31st never rolls over into the following month.
            Time t = new Time(a.selectedTime);
            t.monthDay = 1;
            t.month += step;
            // Month overflow is carried into the year: month 11 plus 1 gives 12, which normalises
            // to month 0 of the next year, and month 0 minus 1 goes to month 11 of the year
            // before.
            t.normalize(true);
            a.showMonth(t, true);
        }
    }

    static class ForwardListener extends BackListener {
        ForwardListener(MonthActivity a) { super(a, 1); }
    }

    static class GotoListener implements View.OnClickListener {
        private final MonthActivity a;
        GotoListener(MonthActivity a) { this.a = a; }

        public void onClick(View v) { a.showDialog(DIALOG_ON_GOTO); }
    }

    /**
     * The settings button and the menu item open the same dialog.
     */
    static class SettingsListener implements View.OnClickListener {
        private final MonthActivity a;
        SettingsListener(MonthActivity a) { this.a = a; }

        public void onClick(View v) { a.showDialog(DIALOG_ON_SCR_SETTINGS); }
    }

    static class FilterListener implements View.OnClickListener {
        private final MonthActivity a;
        FilterListener(MonthActivity a) { this.a = a; }

        public void onClick(View v) { a.showDialog(DIALOG_ON_FILTER); }
    }

    /** The filter label opens the tag list, where the filter is changed or cleared. */
    static class TagListener implements View.OnClickListener {
        private final MonthActivity a;
        TagListener(MonthActivity a) { this.a = a; }

        public void onClick(View v) { a.showDialog(DIALOG_ON_FILTER); }
    }

    /** Stores the ticked tags in the same form as the preference screen and refilters the month. */
    static class TagChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
        private final MonthActivity a;
        TagChoiceListener(MonthActivity a) { this.a = a; }

        /**
         * Every tick changes tagPicker, then its selection string is saved and committed at once,
         * and updateTagFilter refilters the visible page and updates the label.
         */
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            a.tagPicker.setChecked(which, isChecked);
            a.filterTag = a.tagPicker.getSelection();
            a.prefsEditor.putString("key_calendar_filter_tag", a.filterTag).commit();
            a.updateTagFilter();
        }
    }

    static class ScreenChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
        private final MonthActivity a;
        ScreenChoiceListener(MonthActivity a) { this.a = a; }

        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            // Index 0 is week numbers; any other index is treated as entry titles.
            if (which == 0) {
                a.showWeekNumbers = isChecked;
                a.prefsEditor.putBoolean("show_week_num", isChecked);
            } else {
                a.showEntryTitles = isChecked;
                a.prefsEditor.putBoolean("calendar_show_entries", isChecked);
            }
            a.prefsEditor.commit();
            MonthView v = (MonthView) a.monthSwitcher.getCurrentView();
            v.setShowWeekNumbers(a.showWeekNumbers);
            v.setShowEntryTitles(a.showEntryTitles);
            // refreshLayout only, with no reload, because neither flag changes which entries were
            // read.
            v.refreshLayout(); // the entries read stay; only how they are shown changed
        }
    }

    static class PrevColorListener implements View.OnClickListener {
        private final MonthActivity a;
        PrevColorListener(MonthActivity a) { this.a = a; }

        public void onClick(View v) {
            // cellCount is added before subtracting so the value never goes negative: with 6
            // swatches, index 0 goes to (0+6-1)%6 = 5, the last swatch.
            showColor(a, (a.colorIndex + a.cellCount - 1) % a.cellCount);
        }
    }

    static class NextColorListener implements View.OnClickListener {
        private final MonthActivity a;
        NextColorListener(MonthActivity a) { this.a = a; }

        public void onClick(View v) {
            // Wraps past the end: with 6 swatches, index 5 goes to (5+1)%6 = 0.
            showColor(a, (a.colorIndex + 1) % a.cellCount);
        }
    }

    /** Marks the chosen swatch and colours the title with it, as createRemarkDialog does. */
    static void showColor(MonthActivity a, int index) {
        // Only colorIndex changes here; nothing is stored until SaveListener runs.
        a.colorIndex = index;
        for (int i = 0; i < a.cellCount; i++)
            a.cellViews[i].setText("");
        a.cellViews[index].setText("O");
        a.titleEdit.setTextColor(RemarkStore.colors[index]);
    }

    /** Stores the day's remark under the day key createRemarkDialog looked it up with. */
    static class SaveListener implements DialogInterface.OnClickListener {
        private final MonthActivity a;
        SaveListener(MonthActivity a) { this.a = a; }

        public void onClick(DialogInterface dialog, int which) {
            String t = a.titleEdit.getText().toString();
            a.diaryDatabase.open();
            // A missing remark (-1) is inserted under dayStartMillis; otherwise the existing row
            // is updated by its id with the new title and colour.
            if (a.selectedEntryId < 0)
                a.remarkStore.insert(a.dayStartMillis, t, a.colorIndex);
            else
                a.remarkStore.update(a.selectedEntryId, t, a.colorIndex);
            a.diaryDatabase.close();
            // Discarding the dialog makes the next open query the day again, so it shows what was
            // just saved.
            a.removeDialog(DIALOG_ON_NOTE);
            a.refreshCurrentView();
        }
    }

    static class CancelListener implements DialogInterface.OnClickListener {
        private final MonthActivity a;
        CancelListener(MonthActivity a) { this.a = a; }

        /**
         * Removed rather than only dismissed, so the next open reads the day afresh and drops
         * unsaved edits.
         */
        public void onClick(DialogInterface dialog, int which) { a.removeDialog(DIALOG_ON_NOTE); }
    }

    /** Asks before deleting; selectedEntryId stays set for DeleteConfirmListener. */
    static class DeleteListener implements DialogInterface.OnClickListener {
        private final MonthActivity a;
        DeleteListener(MonthActivity a) { this.a = a; }

        public void onClick(DialogInterface dialog, int which) {
            // The remark dialog is discarded first; the confirm dialog then uses the id still held
            // in the activity.
            a.removeDialog(DIALOG_ON_NOTE);
            a.showDialog(DIALOG_ON_DELETE);
        }
    }

    static class GotoDateListener implements DatePickerDialog.OnDateSetListener {
        private final MonthActivity a;
        GotoDateListener(MonthActivity a) { this.a = a; }

        public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
            Time t = new Time();
            // Time.set takes day, month and year in that order; showMonth then works out the slide
            // direction from the month index.
            t.set(dayOfMonth, monthOfYear, year);
            t.normalize(true);
            a.showMonth(t, true);
        }
    }

    static class DeleteConfirmListener implements DialogInterface.OnClickListener {
        private final MonthActivity a;
        DeleteConfirmListener(MonthActivity a) { this.a = a; }

        public void onClick(DialogInterface dialog, int which) {
            a.diaryDatabase.open();
            // After the delete, refreshCurrentView reloads the visible page so the removed remark
            // disappears from the grid.
            a.remarkStore.delete(a.selectedEntryId);
            a.diaryDatabase.close();
            a.removeDialog(DIALOG_ON_NOTE);
            a.refreshCurrentView();
        }
    }
}
