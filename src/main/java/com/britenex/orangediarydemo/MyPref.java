/*
 * Builds the settings screen from two preference XML resources. Most entries open their own
 * activity, some with extras that choose a mode or target, and a few open dialogs through
 * showDialog ids. onCreate records the theme, date format, time format, icon flag and display
 * type. onBackPressed reads them again and, if any differ, shows a restart prompt instead of
 * leaving. While resumed, the screen listens for preference changes so that a new currency value
 * reaches MyApp.currencySymbol at once. The static setDefaultSettings and initPreferences pair
 * writes a fixed set of defaults into a separate store and then copies that store over the live
 * preferences.
 */
package com.britenex.orangediarydemo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.IconStore;
import com.britenex.orangediarydemo.data.LabelManager;
import com.britenex.orangediarydemo.data.TagFilter;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.mod.passcode.ViewPasscode;
import com.britenex.share.mod.backup.PrefBackupConfig;
import com.britenex.share.mod.backup.PrefBackupLog;
import com.britenex.share.mod.chooser.LabelChooserDialog;
import com.britenex.share.mod.k.PrefListBase;
import com.britenex.share.utils.DateUtils2;

import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One editor, prefsEditor, is shared by every listener here, and each write commits at once. That
 * is why the values are already stored when onBackPressed reads them again.
 */
public class MyPref extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Current values, refreshed in onBackPressed. The initial* fields below hold the values read
     * in onCreate, and the two sets are compared.
     */
    private int defaultTheme;
    private int dateFormat;
    private int timeFormat;
    private boolean iconEnabled;
    private int mainDisplayType;
    /**
     * Set only at the end of onCreate, so they hold the values as of the latest creation of this
     * activity.
     */
    private int initialTheme;
    private int initialDateFormat;
    private int initialTimeFormat;
    private boolean initialIconEnabled;
    private int initialDisplayType;

    /**
     * Rebuilt in every onResume. createIconsDialog reads its names and available icons, so the
     * icons dialog can only be built after a resume.
     */
    IconStore iconStore;
    /**
     * Built in createTagsDialog and then changed in place by that dialog's click listener.
     */
    TagFilter tagStore;
    /**
     * Read once in onCreate and used only to preselect the tag dialog. Clicks in the dialog store
     * the new selection in preferences but do not update this field.
     */
    String calendarFilterTag;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this); 
        prefsEditor = prefs.edit();

        // Must run before any findPreference call below. The about entries come from a second
        // resource added later, so lookups of those keys must follow that call.
        addPreferencesFromResource(R.xml.preferences);

        // If the package lookup fails, the title stays empty, and the help category title built
        // later ends with that empty string. For example, with version name 2.1 the title is the
        // app name followed by " v2.1".
        String title = "";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            title = getString(R.string.app_name) + " v" + pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        setTitle(title);
        
        getPreferenceScreen().findPreference("prf_showhide_shortcut_order1").setIntent(new Intent(this, PrefShortcut.class));

        getPreferenceScreen().findPreference("default_theme2").setIntent(new Intent(this, PrefTheme2.class));

        
        // Opened by the literal id 1, which onCreateDialog maps to createDateTimeDialog. Unlike
        // the other dialog ids, it has no named constant.
        getPreferenceScreen().findPreference("prf_format_date_time").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
            public boolean onPreferenceClick(Preference preference) {
                showDialog(1);
                return true;  
            } 
        }); 
        getPreferenceScreen().findPreference("prf_thumbnail_choice").setIntent(new Intent(this, PrefThumbnail.class));        

        getPreferenceScreen().findPreference("marker_selected").setIntent(new Intent(this, PrefMarker.class));        
        
        // The icons dialog removes itself on both selection and cancel. Each opening therefore
        // builds it again and preselects the icon stored at that moment.
        getPreferenceScreen().findPreference("default_groupid").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
            public boolean onPreferenceClick(Preference preference) {
                showDialog(DIALOG_CALENDAR_ICONS_PICKER_ID);
                return true;
            }
        });

        getPreferenceScreen().findPreference("pref_main_display_period").setIntent(new Intent(this, PrefFilter.class)); 

        getPreferenceScreen().findPreference("export_auto").setIntent(new Intent(this, PrefAutoExport.class)); 
        
        Preference preferenceImport = getPreferenceScreen().findPreference("import_file");
        Intent iImport = new Intent(this, PrefImportFile.class);
        iImport.putExtra("mSelectedDispMode", 0);
        preferenceImport.setIntent(iImport);

        getPreferenceScreen().findPreference("import_csv_file").setIntent(new Intent(this, ListImportFile1.class));
        getPreferenceScreen().findPreference("prf_import_gdocs").setIntent(new Intent(this, ListImportGDocs1.class));

        // The three export entries all open PrefExport1 and differ only in mExtraExportTarget: 0
        // for the sdcard key, 1 for the email key and 2 for the gdocs key. Each is null-checked,
        // so the XML may leave any of them out.
        Preference preferenceExport1 = getPreferenceScreen().findPreference("prf_export_sdcard");
        if (preferenceExport1!=null) {
            Intent iExport1 = new Intent(this, PrefExport1.class);//export to sdcard
            iExport1.putExtra("mExtraExportTarget", 0);
            preferenceExport1.setIntent(iExport1);
        }
        
        preferenceExport1 = getPreferenceScreen().findPreference("prf_export_email");
        if (preferenceExport1!=null) {
            Intent iExport1 = new Intent(this, PrefExport1.class);//export to email
            iExport1.putExtra("mExtraExportTarget", 1);
            preferenceExport1.setIntent(iExport1);                        
        }
        
        getPreferenceScreen().findPreference("prf_calendar_filter").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 
            public boolean onPreferenceClick(Preference preference) {
                // The calendar's tag filter dialog.
                showDialog(DIALOG_TAGS_ID);
                return true;  
            } 
        });
        
        preferenceExport1 = getPreferenceScreen().findPreference("prf_export_gdocs");
        if (preferenceExport1!=null) {
            Intent iExport1 = new Intent(this, PrefExport1.class);
            iExport1.putExtra("mExtraExportTarget", 2);
            preferenceExport1.setIntent(iExport1);                        
        }
        
        
        // The trash, template and backup-restore lookups have no null check, so they require the
        // XML to define those keys. Trash and templates share PrefTrashTemp, with
        // mSelectedDispMode 0 and 1 respectively.
        Preference preferenceDelete = getPreferenceScreen().findPreference("trash");
        Intent i = new Intent(this, PrefTrashTemp.class);//delete
        i.putExtra("mSelectedDispMode", 0);
        preferenceDelete.setIntent(i);
        
        //template
        Preference preferenceTemplate = getPreferenceScreen().findPreference("pref_template");
        Intent i2 = new Intent(this, PrefTrashTemp.class);
        i2.putExtra("mSelectedDispMode", 1);
        preferenceTemplate.setIntent(i2);
        
        Preference preferencePasscode = getPreferenceScreen().findPreference("prf_passcode_set");
        if (preferencePasscode!=null){
            Intent i1 = new Intent(this, ViewPasscode.class);
            i1.putExtra("mExtraMode", 1);
            preferencePasscode.setIntent(i1);
        }
                
		//backup and restore
        Preference preferenceBackup = getPreferenceScreen().findPreference("prf_backup_restore");
        Intent i1 = new Intent(MyPref.this, PrefBackupLocal.class);
        i1.putExtra("mExtraBackupMode", 2);
        preferenceBackup.setIntent(i1);

        preferenceBackup = getPreferenceScreen().findPreference("prf_backup_restore_dropbox");
        preferenceBackup.setIntent(new Intent(MyPref.this, PrefBackupDrbx.class));
        
        preferenceBackup = getPreferenceScreen().findPreference("prf_auto_backup");
        if (preferenceBackup!=null) {
            // Hands the backup config the app base directory, the action string it uses for
            // backups, and a flag to include photos.
            Intent iBackup = new Intent(this, PrefBackupConfig.class);

            iBackup.putExtra("mExtraBaseDir", MyApp.baseDir);
            iBackup.putExtra("mExtraActionBackup", "com.britenex.orangediarydemo.ACTION_BACKUP");
            iBackup.putExtra("mExtraIncludePhoto", true);
            preferenceBackup.setIntent(iBackup);
        }

        preferenceBackup = getPreferenceScreen().findPreference("backup_log");
        if (preferenceBackup!=null) {
            Intent iBackup = new Intent(this, PrefBackupLog.class);
            // The same log path is passed by PrefAutoExport's browse button, so both screens show
            // the same log.
            iBackup.putExtra("mExtraBackupLogAbsolutePath", com.britenex.orangediarydemo.mod.backup.BackupInfo.logPath);
            preferenceBackup.setIntent(iBackup);
        }
        
        
        //import and export demo
        getPreferenceScreen().findPreference("prf_data_transfer_demo").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog ad = new AlertDialog.Builder(MyPref.this)
                        .setIcon(R.drawable.ic_dialog_info)
                        .setTitle(R.string.pref_data_transfer_demo)
                        .setMessage(R.string.share_m_help_feature_data_transfer_demo)
                        .setPositiveButton(R.string.share_ok, null)
                        .create();
                ad.show();
                return true;
            }
        });
        

        // A click resets the live preferences in two steps. First the fixed defaults are written
        // into the private store named key_export_default_value. Then every entry of that store is
        // copied over the current values through prefsEditor. Keys not in that store keep their
        // values. Because theme and format keys are among those reset, the next Back can show the
        // restart prompt.
        getPreferenceScreen().findPreference("prf_export_default_value").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                String keyExportDefaultValue = "key_export_default_value";
                
                Resources res = getResources();
                SharedPreferences defaultPrefs = getSharedPreferences(keyExportDefaultValue, MODE_PRIVATE);
                
                com.britenex.orangediarydemo.MyPref.setDefaultSettings(res, defaultPrefs);
                com.britenex.orangediarydemo.MyPref.initPreferences(res, defaultPrefs, prefsEditor);
                return true;
            }
        });

        
        // layoutIds[1] picks the middle entry of the three-element table. The click listener
        // returns true, so a click on the header is consumed and does nothing.
        Preference preferenceHeader = getPreferenceScreen().findPreference("header");
        preferenceHeader.setLayoutResource(layoutIds[1]);
        preferenceHeader.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                return true;
            }
         });
        
        // Appended after the main resource, so these entries appear below the settings. The
        // prf_help0 lookup just below only works after this call.
        addPreferencesFromResource(R.xml.shr_preferences_about);

        // The cast requires prf_help0 to be a PreferenceCategory in the about XML.
        PreferenceCategory helpScreen = (PreferenceCategory)getPreferenceScreen().findPreference("prf_help0");
        helpScreen.setTitle(getString(R.string.share_help)+" . . . "+title);

        //prf about
        getPreferenceScreen().findPreference("about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(MyPref.this, PrefAbout2.class);
                startActivity(i);
                return true;

            }            
        });

        // The prf_rate entry gets a new title and opens PrefUpgrade2 instead of whatever the XML
        // gives it.
        Preference preferenceUpgrade = getPreferenceScreen().findPreference("prf_rate");
        preferenceUpgrade.setTitle(R.string.share_about_demo); 
        preferenceUpgrade.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
             public boolean onPreferenceClick(Preference preference) {
                 Intent i = new Intent(MyPref.this, PrefUpgrade2.class);
                 startActivity(i);
                 return true;
             }            
        });
        
        getPreferenceScreen().findPreference("prf_help").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(MyPref.this, PrefHelp1.class);
                startActivity(i);
                return true;

            }            
        });        
        
        getPreferenceScreen().findPreference("prf_more_apps").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(MyPref.this, PrefMoreApps.class);
                startActivity(i);
                return true;
            }            
        });     
        
        // The admin tools entry is added under the help category only when key_admintools_unlock
        // is true. Nothing in this class sets that key.
        if (prefs.getBoolean("key_admintools_unlock", false)){
            Preference mAdminToolsPref = new Preference(this);
            mAdminToolsPref.setIntent(new Intent(this, PrefAdmintools.class));
            mAdminToolsPref.setTitle(R.string.share_m_admintools_title);
            helpScreen.addPreference(mAdminToolsPref);
        }

        //check current value if needed.
        defaultTheme = prefs.getInt("default_theme2", 15);
        this.dateFormat = prefs.getInt("format_date1", 7);
        this.timeFormat = prefs.getInt("format_time1", 0);
        this.iconEnabled = prefs.getBoolean("icon_enabled", true);
        this.mainDisplayType = prefs.getInt("main_display_type", 1);
        this.calendarFilterTag = prefs.getString("key_calendar_filter_tag", "");
        
        initialTheme = this.defaultTheme;
        initialDateFormat = this.dateFormat;
        initialTimeFormat = this.timeFormat;
        initialIconEnabled = this.iconEnabled;
        initialDisplayType = this.mainDisplayType;
    }
    
    @Override 
    protected void onResume() { 
        // Registered here and unregistered in onPause, so currency changes are handled only while
        // this screen is in front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        iconStore = new IconStore(this);
        
        // Read on every resume, so a value changed while this screen was not listening is still
        // applied.
        readCurrencySymbol();
        
        super.onResume(); 
    } 
    
    /** Reads the currency symbol into MyApp.currencySymbol; on resume and when it is changed here. */
    private void readCurrencySymbol() {
        String prefCurrencyValue = prefs.getString("format_currency1", "");
        // An empty value, which is the default, means follow the device locale.
        // Currency.getInstance throws for a locale with no supported country, and then "$" is
        // used.
        if (prefCurrencyValue == null || prefCurrencyValue.length() <= 0){
            // fall back to the locale's currency symbol
            try {
                Currency cur = Currency.getInstance(Locale.getDefault());
                prefCurrencyValue = cur.getSymbol();
            } catch (Exception e) {
                prefCurrencyValue = "$";
            }
        }
        // A static field, so every screen that reads MyApp.currencySymbol sees the new symbol
        // without reloading preferences.
        MyApp.currencySymbol = prefCurrencyValue;
    }
    
    @Override 
    protected void onPause() {
        super.onPause(); 
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this); 
    } 
    
    /**
     * Back is intercepted so that changed display settings cannot be left behind without the
     * prompt. Choosing Later only closes the dialog, so the next Back prompts again while any
     * value still differs.
     */
    public void onBackPressed() {
        defaultTheme = prefs.getInt("default_theme2", 15);
        this.dateFormat = prefs.getInt("format_date1", 7);
        this.timeFormat = prefs.getInt("format_time1", 0);
        this.iconEnabled = prefs.getBoolean("icon_enabled", true);
        this.mainDisplayType = prefs.getInt("main_display_type", 1);
        
        // any change of these display settings asks for an app restart
        boolean bRestart = false;
        // Example: the screen opened with date format 7 and the user picked 3 in the date dialog.
        // That choice committed 3, the re-read gives 3, and since 3 != 7, bRestart becomes true.
        if (initialTheme!=this.defaultTheme) bRestart = true;
        if (initialDateFormat!=this.dateFormat) bRestart = true;
        if (initialTimeFormat!=this.timeFormat) bRestart = true;
        if (initialIconEnabled!=this.iconEnabled) bRestart = true;
        if (initialDisplayType!=this.mainDisplayType) bRestart = true;
        
        if (bRestart){
                // The dialog is built once and kept under this id, so later prompts reuse the same
                // instance.
                showDialog(DIALOG_PROMPT_RESTART_APP);
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (MyApp.debug) Log.e("MyPref", "onConfigurationChanged");
        
        super.onConfigurationChanged(newConfig);

        // Dropping the icon dialog makes the next showDialog build it again for the new
        // configuration.
        removeDialog(DIALOG_CALENDAR_ICONS_PICKER_ID); 
    }
    
    
    /**
     * Three header layouts. This class uses only index 1.
     */
    private static int[] layoutIds = new int[]{R.layout.pref_header_lite, R.layout.pref_header_demo, R.layout.pref_header_pro};    
    
    /**
     * Only the currency key is handled here. The other display settings are compared on Back
     * instead.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("format_currency1".equals(key)) readCurrencySymbol();
    }    
    
    //dialog
    private final static int DIALOG_TAGS_ID = 2;
    private final static int DIALOG_CALENDAR_ICONS_PICKER_ID = 3;
    
    /**
     * Dialog ids in use are 1 (literal), 2, 3 and 5. Any other id leaves dialog null.
     */
    private final static int DIALOG_PROMPT_RESTART_APP = 5;

    @Override 
    protected Dialog onCreateDialog(int id){ 
        Dialog dialog = null; 
        switch(id){ 
        case 1:
            dialog = createDateTimeDialog();
            break;
        case DIALOG_TAGS_ID:
            dialog = createTagsDialog();
            break;
        case DIALOG_CALENDAR_ICONS_PICKER_ID:
            dialog = createIconsDialog();
            break;
            
        case DIALOG_PROMPT_RESTART_APP:
            dialog = createRestartDialog();
            break;
        } 
        return dialog; 
    } 

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    }
    
    /**
     * Opens the database only long enough to build the tag filter and preselect calendarFilterTag,
     * then closes it. The names and checked arrays are fixed when the dialog is built, and this
     * dialog id is never removed.
     */
    public AlertDialog createTagsDialog(){
        final DiaryDatabase dataHelper = new DiaryDatabase(this);
        dataHelper.open();        
        tagStore = new LabelManager(this, dataHelper).createTagFilter();
        tagStore.setSelection(calendarFilterTag);
        dataHelper.close();


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.share_tags);
        builder.setMultiChoiceItems(tagStore.getNames(), tagStore.getChecked(), new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Each click writes the flag into the array, records it on the filter, applies the
                // selection again, and commits the resulting string to key_calendar_filter_tag at
                // once. There is no OK button, because every click is already saved.
                tagStore.getChecked()[which] = isChecked;                
                tagStore.setChecked(which, isChecked);
                tagStore.setSelection(tagStore.getSelection());

                prefsEditor.putString("key_calendar_filter_tag", tagStore.getSelection()).commit();
            }
        });
        builder.setNegativeButton(R.string.share_close, null);
        return builder.create();
    }
    
    /**
     * Builds a LabelChooserDialog over the static icon table and iconStore's labels and available
     * icons. The icon stored under default_groupid is preselected, with 81 as the default,
     * matching setDefaultSettings. A selection commits the new value and removes the dialog, so
     * the next opening shows it.
     */
    public AlertDialog createIconsDialog(){
        int iconResIds[] = IconStore.ICONS;
        String iconLabels[] = iconStore.iconNames;
        List icons = iconStore.availableIcons;
        int selectedIcon = prefs.getInt("default_groupid", 81);
        
        String dialogTitle = getString(R.string.share_icons);

        return new LabelChooserDialog(this
                , dialogTitle
                , iconResIds, iconLabels, icons, selectedIcon
                , new LabelChooserDialog.Callback(){
                    public void itemSelected(int nSelectedItem){ prefsEditor.putInt("default_groupid", nSelectedItem).commit(); removeDialog(DIALOG_CALENDAR_ICONS_PICKER_ID); }  

                    public void cancel() {
                        removeDialog(DIALOG_CALENDAR_ICONS_PICKER_ID);
                    }                    
                }
        );
    }

    /**
     * Date formats (a sample of today in each) as a single choice, and a 24-hour check box; each
     * choice is stored at once (format_date1, format_time1).
     */
    public AlertDialog createDateTimeDialog(){
        // Builds ten samples, for format indexes 0 to 9, all from the same instant. The chosen
        // list position is stored directly as format_date1, so position equals format index. For
        // example, the default 7 preselects the eighth sample. The samples show the time of the
        // first build, because the dialog is kept by showDialog.
        long now = System.currentTimeMillis();
        String[] samples = new String[10];
        for (int i = 0; i < samples.length; i++) samples[i] = DateUtils2.formatDate(i, now);
        CheckBox clock24 = new CheckBox(this);
        clock24.setText(R.string.mypref_24_hour);
        // A checked box means format_time1 is 1 and an unchecked box means 0. Each toggle commits
        // at once.
        clock24.setChecked(prefs.getInt("format_time1", 0) == 1);
        clock24.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                prefsEditor.putInt("format_time1", isChecked ? 1 : 0).commit();
            }
        });
        return new AlertDialog.Builder(this)
                .setTitle(R.string.prefs_format_date_time)
                .setSingleChoiceItems(samples, prefs.getInt("format_date1", 7), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefsEditor.putInt("format_date1", which).commit();
                    }
                })
                .setView(clock24)
                .setNegativeButton(R.string.share_close, null)
                .create();
    }

    /** The app's default setting values, written into the defaults store. */
    public static void setDefaultSettings(Resources res, SharedPreferences defaults) {
        // Writes into the given store and commits. The keys read elsewhere in this class get the
        // same defaults their reads use: theme 15, date 7, time 0, icons true, icon 81, display 1.
        // An empty format_currency1 means the locale currency.
        defaults.edit()
                .putInt("default_theme2", 15)
                .putInt("format_date1", 7)
                .putInt("format_time1", 0)
                .putBoolean("icon_enabled", true)
                .putString("format_currency1", "")
                .putInt("default_groupid", 81)
                .putString("key_calendar_filter_tag", "")
                .putInt("main_display_type", 1)
                .putInt("main_display_period", 6)
                .putInt("main_display_count", 999)
                .putString("main_display_tags", "")
                .putInt("listtop_sort_order", 0)
                .putInt("detail_level_main", 2)
                .putInt("detail_level_main_line", 200)
                .putInt("default_textsizet", 20)
                .putInt("default_textsizeb", 16)
                .putInt("default_textcolor", 0xff121212)
                .putInt("default_texttype", 0)
                .putInt("default_textsizet1", 18)
                .putInt("default_textsizeb1", 14)
                .putString(PrefListBase.KEY_SELECTION, "0~1~2~3~4~5~6~7")
                .commit();
    }

    /** Copies every value of the defaults store into the preferences through the editor, and commits. */
    public static void initPreferences(Resources res, SharedPreferences defaults, SharedPreferences.Editor editor) {
        // Only Integer, Boolean and String values are copied. Values of other types, such as Long,
        // Float or string sets, are skipped. Because the editor is shared, any edits already
        // pending on it are committed too.
        for (Map.Entry<String, ?> e : defaults.getAll().entrySet()) {
            Object v = e.getValue();
            if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
            else if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
            else if (v instanceof String) editor.putString(e.getKey(), (String) v);
        }
        editor.commit();
    }

    public AlertDialog createRestartDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.share_restart);
        builder.setMessage(R.string.share_m_theme2_restart_message);
        builder.setPositiveButton(R.string.share_m_theme2_restart_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Commits the theme value re-read in onBackPressed, then reopens the main screen (which
                // reloads the display settings) and finishes this screen.
                prefsEditor.putInt("default_theme2", MyPref.this.defaultTheme).commit();

                //force to restart
                startActivity(new Intent(MyPref.this, ListTop.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        });
        builder.setNegativeButton(R.string.share_m_theme2_later, null);
        return builder.create();
    }
    
}
