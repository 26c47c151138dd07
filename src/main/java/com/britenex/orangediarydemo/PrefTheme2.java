/*
 * Edits the app's look: the background theme, the main-screen title, the text colour, the font
 * type and two pairs of title/body text sizes, with a live preview laid out like the real screens.
 * Each onResume fills the fields from the default SharedPreferences through loadPrefs and redraws
 * the preview from them. Dialogs 0–4 (built in onCreateDialog) and the colour picker change only
 * the fields and the preview. Only Save writes the fields back and closes the screen. Cancel
 * closes it without writing, and Default resets the fields. Because onResume reloads the
 * preferences, unsaved edits give way to the stored values whenever the activity resumes.
 */
package com.britenex.orangediarydemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.share.mod.colorpickr.ColorPickerDialog;
import com.britenex.share.mod.theme.ThemeColors;
import com.britenex.share.utils.DateUtils2;

public class PrefTheme2 extends Activity {
	
	//// VARIABLES ////
	
	//// UI VIEWS ////
	private static final int[] sizeButtonIds = { R.id.iv_00, R.id.iv_01, R.id.iv_02, R.id.iv_03 };
	/**
	 * Index 0 is the title preview and index 1 is the body preview inside both text-size dialogs.
	 */
	private static final int[] textViewIds = { R.id.tv_00, R.id.tv_01 };
	private static final int imageIdCount = sizeButtonIds.length;
	private static final int textIdCount = textViewIds.length;
	
	/**
	 * A button's position in this array is the font type stored in textType and passed to
	 * ThemeColors.getTypeface, from 0 to 11.
	 */
	private static final int[] typeButtonIds = {
		R.id.btn_01, R.id.btn_02, R.id.btn_03, R.id.btn_04,
		R.id.btn_05, R.id.btn_06, R.id.btn_07, R.id.btn_08,
		R.id.btn_09, R.id.btn_10, R.id.btn_11, R.id.btn_12,
	};
	private static final int typeButtonCount = typeButtonIds.length;
	/**
	 * Sized to ThemeColors.themeCount and filled by createThemeDialog. The index of each view is
	 * the theme index it selects.
	 */
	private ImageView[] themeImageViews = new ImageView[ThemeColors.themeCount];
	private ImageView[] sizeImageViews = new ImageView[imageIdCount];
	/**
	 * Refilled each time dialog 2 or 4 is built. resizeText and resizeText1 write to the views set
	 * by whichever of the two dialogs was built last.
	 */
	private TextView[] sizeTextViews = new TextView[textIdCount];
	private Button[] typeButtons = new Button[typeButtonCount];
	
	EditText titleEdit;
	
	private LinearLayout mainScreenLayout, tagListLayout;
	TextView mainTitleView;
	private TextView labelView, courseLabel;
	private TextView timeView, dateView;
	
	private LinearLayout noteListLayout, noteViewLayout;
	private TableLayout noteTable;
	/**
	 * Note-view preview. It uses titleTextSize, bodyTextSize, textColor and textType.
	 */
	TextView titleView, bodyView;
	
    /**
     * Note-list preview. Only titleTextSize1 and bodyTextSize1 apply to it.
     */
    TextView titleView1, bodyView1;
	
	private Button btnTheme;
	private Button btnMainTitle, btnTextColor;
	private Button btnTextSize, btnTextSize1, btnFont;
	private Button btnSave, btnDefault, btnCancel;
	
	//// APP DATA ////
	
	// application data
	int themeIndex;
	String mainTitle;
	/**
	 * The sizes are passed to TextView.setTextSize(float), so they are in sp. The suffixed pair
	 * drives the list preview and the plain pair drives the note view.
	 */
	int titleTextSize1, titleTextSize;
	int bodyTextSize1, bodyTextSize;
	/**
	 * A packed ARGB colour. The default 0xff121212 has a full alpha byte.
	 */
	int textColor;
	/**
	 * A font index from 0 to 11, matching the positions in typeButtonIds.
	 */
	int textType;
	
	// app preference data
	private SharedPreferences prefs;
	/**
	 * Created once in onCreate and reused by savePrefs.
	 */
	SharedPreferences.Editor prefsEditor;
	
	
	//// ACTIVITY HOOKS ////
	
	//// ACTIVITY LOAD ////
	/**
	 * onCreate - called when activity gets created
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView in initViews, or requesting the feature fails.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		
		// Views must be looked up before the listeners are attached, because every button field is
		// null until then.
		initViews();
		btnTheme.setOnClickListener(new ThemeButtonListener(this));
		btnMainTitle.setOnClickListener(new MainTitleListener(this));
		btnTextSize.setOnClickListener(new TextSizeListener(this));
		btnTextColor.setOnClickListener(new TextColorListener(this));
		btnFont.setOnClickListener(new FontListener(this));
		btnTextSize1.setOnClickListener(new TextSize1Listener(this));
		btnSave.setOnClickListener(new SaveListener(this));
		btnDefault.setOnClickListener(new DefaultListener(this));
		btnCancel.setOnClickListener(new CancelListener(this));
	}
	
	@Override
	protected void onResume() {
		// Reads the stored values on every resume, which replaces any edits not yet saved.
		// applyTheme then colours the layouts from themeIndex.
		loadPrefs();// load prefs
		applyTheme();
		
		mainTitleView.setText(mainTitle);
		
		titleView1.setTextSize(titleTextSize1);
		this.bodyView1.setTextSize(bodyTextSize1);
		// The body preview is "(short date, time) " followed by a string resource. Both parts come
		// from the current clock and the app's date and time formats.
		String bodyText = "("+ DateUtils2.formatShortDate(MyApp.dateFormat, System.currentTimeMillis()) +", "+ DateUtils2.formatTime(MyApp.timeFormat, System.currentTimeMillis(), "h:mm") +") "
			+ getString(R.string.preftheme2_body2);
		this.bodyView1.setText(bodyText);
		
		String dateText = DateUtils2.formatDate(MyApp.dateFormat, System.currentTimeMillis());
		dateView.setText(dateText);
		// The time preview shows the day of week from the "EE" pattern, then a line break, then
		// the time.
		String timeText = DateUtils2.formatWithPattern(this, "EE", System.currentTimeMillis()) +"\n"+ DateUtils2.formatTime(MyApp.timeFormat, System.currentTimeMillis(), "h:mm");
		timeView.setText(timeText);
		
		titleView.setTextSize(titleTextSize);
		titleView.setTextColor(textColor);
		titleView.setTypeface(ThemeColors.getTypeface(this, textType));
		
		bodyView.setTextSize(bodyTextSize);
		bodyView.setTextColor(textColor);
		bodyView.setTypeface(ThemeColors.getTypeface(this, textType));
		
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
	
	
	//// SPECIFIC METHODS ////
	
	//// DATA METHODS ////
	
	public void loadPrefs() {
		// These defaults (theme 15, title 20, body 16, colour 0xff121212, type 0, list sizes 18
		// and 14) are the same values DefaultListener puts back.
		themeIndex = prefs.getInt("default_theme2", 15);
		mainTitle = prefs.getString("main_screen_title", "Orange Diary");
		titleTextSize = prefs.getInt("default_textsizet", 20);
		bodyTextSize = prefs.getInt("default_textsizeb", 16);
		textColor = prefs.getInt("default_textcolor", 0xff121212);
		textType = prefs.getInt("default_texttype", 0);
		
		titleTextSize1 = prefs.getInt("default_textsizet1", 18);
		bodyTextSize1 = prefs.getInt("default_textsizeb1", 14);
		
		if (MyApp.debug) Log.e("PrefTheme2", themeIndex +"/"+ titleTextSize +"/"+ textColor +"/"+ textType);
	}
	
	/**
	 * Writes every edited field, including the main title, in a single commit.
	 */
	public void savePrefs() {
		prefsEditor.putInt("default_theme2", themeIndex);
		prefsEditor.putInt("default_textsizet", titleTextSize);
		prefsEditor.putInt("default_textsizeb", bodyTextSize);
		prefsEditor.putInt("default_textcolor", textColor);
		prefsEditor.putInt("default_texttype", textType);
		
		prefsEditor.putInt("default_textsizet1", titleTextSize1);
		prefsEditor.putInt("default_textsizeb1", bodyTextSize1);
		prefsEditor.putString("main_screen_title", mainTitle);
		
		prefsEditor.commit();
		// Closes the activity once the values are stored.
		finish();// go back
	}
	
	/**
	 * The picker opens at the given colour. ColorPickedListener receives the chosen colour and
	 * changes only the field and the previews.
	 */
	public void openColorPicker(int color) {
		new ColorPickerDialog(this, color, new ColorPickedListener(this)).show();
	}
	
	
	//// DIALOG METHODS ////
	
	public AlertDialog createThemeTitleDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		View inputView = factory.inflate(R.layout.diag_et1, null);
		// Kept in a field so onPrepareDialog and TitleSaveListener can reach the edit box. It is
		// replaced each time the dialog is built.
		titleEdit = (EditText) inputView.findViewById(R.id.et_01);
		
		return new AlertDialog.Builder(PrefTheme2.this)
			.setTitle(R.string.preftheme_main_scr_title)
			.setView(inputView)
			.setPositiveButton(R.string.share_save, new TitleSaveListener(this))
			.setNegativeButton(R.string.share_cancel, null)
			.create();
	}
	
	public AlertDialog createThemeDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		View inputView = factory.inflate(R.layout.shr_dia_list_theme, null);
		
		// get and set views
		for (int i = 0; i < ThemeColors.themeCount; ++i) {
			// themeViewIds and themeIconIds are read in parallel by index, so each must have at
			// least themeCount entries.
			themeImageViews[i] = (ImageView) inputView.findViewById(ThemeColors.themeViewIds[i]);
			themeImageViews[i].setImageResource(ThemeColors.themeIconIds[i]);
			themeImageViews[i].setOnClickListener(new ThemeImageClickListener(this));
		}
		
		return new AlertDialog.Builder(this)
			.setTitle(R.string.preftheme2_background)
			.setView(inputView)
			.create();
	}
	/**
	 * Finds the index of the tapped thumbnail. Tapping the third thumbnail gives theme 2. A view
	 * that matches nothing falls back to 15, the default theme.
	 */
	public void changeTheme(View view) {
		int theme = 15, i = 0;
		while (i < ThemeColors.themeCount) {
			if (view.getId() == ThemeColors.themeViewIds[i]) {
				theme = i;
				break;
			}
			++i;
		}
		
		themeIndex = theme;
		applyTheme();
		
		// Dismisses and drops dialog 0, so the next showDialog(0) builds it again.
		removeDialog(0);
	}
	
	public AlertDialog createTextSizeDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		View inputView = factory.inflate(R.layout.diag_text_size, null);
		
		// SIZE BUTTONS
		for (int i = 0; i < imageIdCount; ++i) {
			sizeImageViews[i] = (ImageView) inputView.findViewById(sizeButtonIds[i]);
			sizeImageViews[i].setOnClickListener(new SizeClickListener(this));
		}
		
		// TEXT VIEWS
		for (int i = 0; i < textIdCount; ++i) {
			sizeTextViews[i] = (TextView) inputView.findViewById(textViewIds[i]);
		}
		// title
		sizeTextViews[0].setTypeface(ThemeColors.getTypeface(this, textType));
		sizeTextViews[0].setTextSize(titleTextSize);
		sizeTextViews[0].setTextColor(textColor);
		sizeTextViews[0].setBackgroundColor(ThemeColors.colors[themeIndex][0]);
		// body
		sizeTextViews[1].setTypeface(ThemeColors.getTypeface(this, textType));
		sizeTextViews[1].setTextSize(bodyTextSize);
		sizeTextViews[1].setTextColor(textColor);
		sizeTextViews[1].setBackgroundColor(ThemeColors.colors[themeIndex][0]);
		
		return new AlertDialog.Builder(this)
			.setTitle(R.string.preftheme2_text_size)
			.setView(inputView)
			.setNegativeButton(R.string.share_close, null)//close
			.create();
	}
	/**
	 * sizeButtonIds 0 and 1 lower and raise the title size, and 2 and 3 do the same for the body
	 * size. Each result is clamped to the range 10–60. For example, a title at 10 with button 0
	 * pressed drops to 9 and is set back to 10. A single click changes at most one size.
	 */
	public void resizeText(View view) {
		// TITLE
		if (view.getId() == sizeButtonIds[0]) {
			titleTextSize--;
			if (titleTextSize < 10) titleTextSize = 10;
		}
		else if (view.getId() == sizeButtonIds[1]) {
			titleTextSize++;
			if (titleTextSize > 60) titleTextSize = 60;
		}
		// BODY
		if (view.getId() == sizeButtonIds[2]) {
			bodyTextSize--;
			if (bodyTextSize < 10) bodyTextSize = 10;
		}
		else if (view.getId() == sizeButtonIds[3]) {
			bodyTextSize++;
			if (bodyTextSize > 60) bodyTextSize = 60;
		}
		
		// Updates both the dialog previews and the note-view preview, so the two stay in step.
		sizeTextViews[0].setTextSize(titleTextSize);
		sizeTextViews[1].setTextSize(bodyTextSize);
		
		titleView.setTextSize(titleTextSize);
		bodyView.setTextSize(bodyTextSize);
	}
	
	
	public AlertDialog createTextSize1Dialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		View inputView = factory.inflate(R.layout.diag_text_size, null);
		
		// SIZE BUTTONS
		for (int i = 0; i < imageIdCount; ++i) {
			sizeImageViews[i] = (ImageView) inputView.findViewById(sizeButtonIds[i]);
			sizeImageViews[i].setOnClickListener(new Size1ClickListener(this));
		}
		
		// TEXT VIEWS
		for (int i = 0; i < textIdCount; ++i) {
			sizeTextViews[i] = (TextView) inputView.findViewById(textViewIds[i]);
		}
		// title
		sizeTextViews[0].setTextSize(titleTextSize1);
		// body
		sizeTextViews[1].setTextSize(bodyTextSize1);
		
		return new AlertDialog.Builder(this)
			.setTitle(R.string.preftheme2_text_size)
			.setView(inputView)
			.setNegativeButton(R.string.share_close, null)//close
			.create();
	}
	/**
	 * Same button layout and 10–60 clamp as resizeText, applied to the list sizes and the list
	 * preview.
	 */
	public void resizeText1(View view) {
		// TITLE
		if (view.getId() == sizeButtonIds[0]) {
			titleTextSize1--;
			if (titleTextSize1 < 10) titleTextSize1 = 10;
		}
		else if (view.getId() == sizeButtonIds[1]) {
			titleTextSize1++;
			if (titleTextSize1 > 60) titleTextSize1 = 60;
		}
		// BODY
		if (view.getId() == sizeButtonIds[2]) {
			bodyTextSize1--;
			if (bodyTextSize1 < 10) bodyTextSize1 = 10;
		}
		else if (view.getId() == sizeButtonIds[3]) {
			bodyTextSize1++;
			if (bodyTextSize1 > 60) bodyTextSize1 = 60;
		}
		
		sizeTextViews[0].setTextSize(titleTextSize1);
		sizeTextViews[1].setTextSize(bodyTextSize1);
		
		titleView1.setTextSize(titleTextSize1);
		bodyView1.setTextSize(bodyTextSize1);
	}
	
	
	public AlertDialog createTextTypeDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		View inputView = factory.inflate(R.layout.diag_text_type, null);
		
		// TYPE BUTTONS
		for (int i = 0; i < typeButtonCount; ++i) {
			typeButtons[i] = (Button) inputView.findViewById(typeButtonIds[i]);
			if (MyApp.debug) Log.e("PrefTheme2", i +":"+ typeButtons[i].getId() +"/"+ textColor +"/"+ ThemeColors.colors[themeIndex][0]);
			// Each button shows the sample word in its own font, i, at the current body size.
			typeButtons[i].setTypeface(ThemeColors.getTypeface(this, i));
			typeButtons[i].setOnClickListener(new TypeClickListener(this));
			
			// appearance
			typeButtons[i].setTextSize(bodyTextSize);
			typeButtons[i].setText("Orange");
		}
		
		return new AlertDialog.Builder(this)
			.setTitle(R.string.preftheme2_text_type)
			.setView(inputView)
			.create();
	}
	public void changeTextType(View view) {
		// Starts from the current type, so a view that matches no button leaves the font
		// unchanged.
		int type = textType;
		for (int i = 0; i < typeButtonCount; ++i) {
			if (view.getId() == typeButtonIds[i]) {
				type = i;
				break;
			}
		}
		textType = type;
		
		titleView.setTypeface(ThemeColors.getTypeface(this, textType));
		bodyView.setTypeface(ThemeColors.getTypeface(this, textType));
		
		// Closes the font dialog and drops it. FontListener calls showDialog(3) without removing
		// it first, so the dialog is rebuilt only after a pick or a reset.
		removeDialog(3);
	}
	
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		Window window = getWindow();
		// Sets the window surface to 32-bit RGBA and turns on dithering for what the window draws.
		window.setFormat(PixelFormat.RGBA_8888);
		window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		if (MyApp.debug) Log.e("PrefTheme2", "onCreateDialog");
		
		Dialog dialog = null;
		
		// Ids: 0 is the theme, 1 the title, 2 the note-view sizes, 3 the font and 4 the list
		// sizes. Any other id returns null.
		switch (id) {
			case 0:
				dialog = createThemeDialog();
				break;
			case 1:
				dialog = createThemeTitleDialog();
				break;
			case 2:
				dialog = createTextSizeDialog();
				break;
			case 3:
				dialog = createTextTypeDialog();
				break;
			case 4:
				dialog = createTextSize1Dialog();
				break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (MyApp.debug) Log.e("PrefTheme2", "onPrepareDialog");
		
		switch (id) {
			case 0:
				break;
			case 1:
				// onPrepareDialog runs on every showDialog(1), so the edit box is reset to the
				// current title each time. A null title becomes an empty string.
				if (mainTitle == null) mainTitle = "";
				titleEdit.setText(mainTitle);
				break;
			case 2:
				break;
			case 3:
				break;
			case 4:
				break;
		}
	}
	
	
	//// UI METHODS
	
	public void initViews() {
		// The layout must be set before any findViewById call below, or those calls return null.
		setContentView(R.layout.pref_theme2);
		
		ImageView ivAbout = (ImageView) findViewById(R.id.inc001_iv_01);
		TextView tvAbout = (TextView) findViewById(R.id.inc001_tv_01);
		
		mainScreenLayout = (LinearLayout) findViewById(R.id.ll_main_screen);
		tagListLayout = (LinearLayout) findViewById(R.id.ll_taglist);
		mainTitleView = (TextView) findViewById(R.id.tv_main_title);
		labelView = (TextView) findViewById(R.id.tv_label);
		courseLabel = (TextView) findViewById(R.id.tv_label_course);
		btnTheme = (Button) findViewById(R.id.bt_theme);
		
		noteViewLayout = (LinearLayout) findViewById(R.id.ll_noteview);
		noteTable = (TableLayout) findViewById(R.id.tbl_01);
		
		noteListLayout = (LinearLayout) findViewById(R.id.ll_notelist);
		titleView1 = (TextView) findViewById(R.id.tv_title011);
		bodyView1 = (TextView) findViewById(R.id.tv_body011);
		btnTextSize1 = (Button) findViewById(R.id.bt_textsize1);
		dateView = (TextView) findViewById(R.id.tv_date);
		timeView = (TextView) findViewById(R.id.tv_time);
		titleView = (TextView) findViewById(R.id.tv_title);
		bodyView = (TextView) findViewById(R.id.tv_body01);
		
		btnMainTitle = (Button) findViewById(R.id.bt_main_title);
		btnTextSize = (Button) findViewById(R.id.bt_textsize);
		btnTextColor = (Button) findViewById(R.id.bt_textcolor);
		btnFont = (Button) findViewById(R.id.bt_font);
		
		btnSave = (Button) findViewById(R.id.inc202_bt_01);
		btnDefault = (Button) findViewById(R.id.inc202_bt_02);
		btnCancel = (Button) findViewById(R.id.inc202_bt_03);
		
		ivAbout.setImageResource(R.drawable.ic_menud_windows);
		tvAbout.setText(R.string.preftheme2_title);
		
		btnSave.setText(R.string.share_save);
		btnDefault.setText(R.string.share_default);
		btnCancel.setText(R.string.share_cancel);
	}
	
	public void applyTheme() {
		// colors
		mainScreenLayout.setBackgroundResource(ThemeColors.headerBackgrounds[themeIndex]);
		noteListLayout.setBackgroundColor(ThemeColors.colors[themeIndex][4]);
		tagListLayout.setBackgroundResource(ThemeColors.headerBackgrounds[themeIndex]);
		noteViewLayout.setBackgroundColor(ThemeColors.colors[themeIndex][0]);
		noteTable.setBackgroundResource(ThemeColors.headerBackgrounds[themeIndex]);
		
		mainTitleView.setTextColor(ThemeColors.colors[themeIndex][8]);
		labelView.setTextColor(ThemeColors.colors[themeIndex][7]);
		courseLabel.setTextColor(ThemeColors.colors[themeIndex][7]);
		dateView.setTextColor(ThemeColors.colors[themeIndex][7]);
		timeView.setTextColor(ThemeColors.colors[themeIndex][7]);
	}
	
	//// LISTENERS ////
	
	static class ThemeButtonListener implements View.OnClickListener {
		/**
		 * Each listener holds the activity explicitly and forwards to it. The showDialog ids match
		 * the switch in onCreateDialog.
		 */
		final PrefTheme2 activity;
		ThemeButtonListener(PrefTheme2 activity) { this.activity = activity; }
		public void onClick(View v) {
			activity.showDialog(0);
		}
	}
	
	static class MainTitleListener implements View.OnClickListener {
		final PrefTheme2 activity;
		MainTitleListener(PrefTheme2 activity) { this.activity = activity; }
		public void onClick(View v) {
			activity.showDialog(1);
		}
	}
	
	/** Dialogs 2 and 4 share the size view arrays, so each is built afresh when opened. */
	static class TextSizeListener implements View.OnClickListener {
		final PrefTheme2 activity;
		TextSizeListener(PrefTheme2 activity) { this.activity = activity; }
		public void onClick(View v) {
			activity.removeDialog(2);
			activity.showDialog(2);
		}
	}
	
	static class TextColorListener implements View.OnClickListener {
		final PrefTheme2 activity;
		TextColorListener(PrefTheme2 activity) { this.activity = activity; }
		public void onClick(View v) {
			// The picker starts from the colour currently in the field, not the stored one.
			activity.openColorPicker(activity.textColor);
		}
	}
	
	static class FontListener implements View.OnClickListener {
		final PrefTheme2 activity;
		FontListener(PrefTheme2 activity) { this.activity = activity; }
		public void onClick(View v) {
			activity.showDialog(3);
		}
	}
	
	static class TextSize1Listener implements View.OnClickListener {
		final PrefTheme2 activity;
		TextSize1Listener(PrefTheme2 activity) { this.activity = activity; }
		public void onClick(View v) {
			activity.removeDialog(4);
			activity.showDialog(4);
		}
	}
	
	static class SaveListener implements View.OnClickListener {
		final PrefTheme2 activity;
		SaveListener(PrefTheme2 activity) { this.activity = activity; }
		public void onClick(View v) {
			activity.savePrefs();
		}
	}
	
	/** Puts back the loadPrefs defaults in the fields and the preview; Save stores them. */
	static class DefaultListener implements View.OnClickListener {
		final PrefTheme2 activity;
		DefaultListener(PrefTheme2 activity) { this.activity = activity; }
		public void onClick(View v) {
			// mainTitle is left as it is. Only the theme, colour, font and sizes are reset.
			PrefTheme2 a = activity;
			a.themeIndex = 15;
			a.titleTextSize = 20;
			a.bodyTextSize = 16;
			a.textColor = 0xff121212;
			a.textType = 0;
			a.titleTextSize1 = 18;
			a.bodyTextSize1 = 14;
			a.applyTheme();
			a.titleView.setTextSize(a.titleTextSize);
			a.titleView.setTextColor(a.textColor);
			a.titleView.setTypeface(ThemeColors.getTypeface(a, a.textType));
			a.bodyView.setTextSize(a.bodyTextSize);
			a.bodyView.setTextColor(a.textColor);
			a.bodyView.setTypeface(ThemeColors.getTypeface(a, a.textType));
			a.titleView1.setTextSize(a.titleTextSize1);
			a.bodyView1.setTextSize(a.bodyTextSize1);
			// Drops the cached font dialog so its buttons are rebuilt at the reset body size.
			a.removeDialog(3);
		}
	}
	
	static class CancelListener implements View.OnClickListener {
		final PrefTheme2 activity;
		CancelListener(PrefTheme2 activity) { this.activity = activity; }
		public void onClick(View v) {
			// Ends without writing. Field edits are lost, and the stored values stay as they were.
			activity.finish();
		}
	}
	
	static class ColorPickedListener implements ColorPickerDialog.OnColorChangedListener {
		final PrefTheme2 activity;
		ColorPickedListener(PrefTheme2 activity) { this.activity = activity; }
		public void colorChanged(int color) {
			// The colour is held only in memory until Save commits it.
			activity.textColor = color;
			activity.titleView.setTextColor(color);
			activity.bodyView.setTextColor(color);
		}
	}
	
	static class TitleSaveListener implements android.content.DialogInterface.OnClickListener {
		final PrefTheme2 activity;
		TitleSaveListener(PrefTheme2 activity) { this.activity = activity; }
		public void onClick(android.content.DialogInterface dialog, int which) {
			// The title is updated in the field and the preview, and is stored only on Save.
			activity.mainTitle = activity.titleEdit.getText().toString();
			activity.mainTitleView.setText(activity.mainTitle);
		}
	}
	
	static class ThemeImageClickListener implements View.OnClickListener {
		final PrefTheme2 activity;
		ThemeImageClickListener(PrefTheme2 activity) { this.activity = activity; }
		public void onClick(View v) {
			activity.changeTheme(v);
		}
	}
	
	static class SizeClickListener implements View.OnClickListener {
		final PrefTheme2 activity;
		SizeClickListener(PrefTheme2 activity) { this.activity = activity; }
		public void onClick(View v) {
			activity.resizeText(v);
		}
	}
	
	static class Size1ClickListener implements View.OnClickListener {
		final PrefTheme2 activity;
		Size1ClickListener(PrefTheme2 activity) { this.activity = activity; }
		public void onClick(View v) {
			activity.resizeText1(v);
		}
	}
	
	static class TypeClickListener implements View.OnClickListener {
		final PrefTheme2 activity;
		TypeClickListener(PrefTheme2 activity) { this.activity = activity; }
		public void onClick(View v) {
			activity.changeTextType(v);
		}
	}
	
}
