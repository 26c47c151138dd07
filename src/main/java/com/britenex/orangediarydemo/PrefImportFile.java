/*
 * Lists files under a root folder and imports them as diary entries: .txt files when the display
 * mode extra is 0, entry XML files otherwise. A FileLoadThread lists the current folder, and
 * ImportHandler, on the main thread, refreshes the list; tapping a folder opens it, and Back
 * climbs until the root. Tapping a file opens a detail dialog that, for XML, parses the first
 * entry into parsedEntry, which the Import button then stores with an import label. Import all
 * parses every .xml file of the current folder on an ImportThread and reports progress and the
 * count through the handler.
 */
package com.britenex.orangediarydemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.data.IconStore;
import com.britenex.orangediarydemo.data.ImportTask;
import com.britenex.orangediarydemo.data.LabelManager;
import com.britenex.orangediarydemo.mod.xml.EntryXmlHandler;
import com.britenex.orangediarydemo.mod.dataimport.ImportEntry;
import com.britenex.share.mod.file.FileBrowser;
import com.britenex.share.mod.file.FileListAdapter;
import com.britenex.share.utils.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Imports from a file.
 *
 */
public class PrefImportFile extends Activity {
	/**
	 * Static and shared by every instance; onCreate sets it to " txt " or " xml " for the browser
	 * before listing.
	 */
	public static String extensionFilter = " txt ";
	/**
	 * 0 for text files, any other value for XML; read once from the launching intent.
	 */
	private int displayMode;
	
	com.britenex.share.mod.file.FileBrowser fileBrowser;
	DiaryDatabase database;
	EntryStore entryRepository;
	
	String currentDir;
	private String rootDir;
	/**
	 * Position of the tapped file in the browser's list; the detail dialog and both import paths
	 * read it.
	 */
	int selectedIndex;
	
	private SharedPreferences prefs;
	/**
	 * The entry parsed from the file shown, replaced each time the detail dialog is prepared;
	 * importSelected stores it in XML mode.
	 */
	com.britenex.orangediarydemo.mod.dataimport.ImportEntry parsedEntry = new ImportEntry();
	/**
	 * Count of entries stored by Import all, reset in importAll and added to by ImportThread.
	 */
	int importStatus;
	private int defaultGroupId;
	
	ProgressDialog progressDialog;	
	/**
	 * Bound to the main looper, so the file list and progress dialog are only touched on the UI
	 * thread.
	 */
	final Handler handler = new ImportHandler(this);
	
	//views
	private ImageView helpIcon;
	private TextView currentDirText;
	ProgressBar progressBar;	
	private TextView emptyText;
	private ListView fileList;	
	private LinearLayout importAllBar;
	private Button importAllButton;

	// dialog views
	private ImageView entryIconView;
	private TextView entryDetailText;

	
	//---------------------------
	// Activity methods
	//---------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			// Without extras the mode stays 0, the text file view.
			displayMode = extras.getInt("mSelectedDispMode");
		}
		
		if (displayMode == 0) {
			currentDir = MyApp.baseDir;
			rootDir = MyApp.baseDir;
			extensionFilter = " txt "; // for filtration
			fileBrowser = new FileBrowser(this, extensionFilter);
		} else {
			currentDir = MyApp.xmlDir;
			rootDir = MyApp.xmlDir;
			extensionFilter = " xml "; // for filtration
			// Only the XML browser is given a starting folder here.
			fileBrowser = new FileBrowser(this, currentDir, extensionFilter);
		}
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		database = new DiaryDatabase(this);
		entryRepository = new EntryStore(this, database);

		initViews();
		
		helpIcon.setOnClickListener(new HelpClickListener(this));
		importAllButton.setOnClickListener(new ImportAllClickListener(this));
		fileList.setOnItemClickListener(new FileItemClickListener(this));
		
		// Read once at creation; a default group changed while the screen is open is not seen.
		loadDefaultGroupId();
	}
	
	@Override
	protected void onResume() {
		// Lists the current folder again on every resume, so files added meanwhile show up.
		reloadFiles();
		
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
	public void onBackPressed() {
		
		if (com.britenex.share.ShareConfig.debug) {
			Log.e("PrefImport", "onBackPressed");
		}
		
		// At the root Back closes the screen; anywhere below it moves up one folder and lists it
		// again.
		if (currentDir.equals(rootDir)) {
			super.onBackPressed();
		} else {
			currentDir = new File(currentDir).getParent();
			reloadFiles();
		}
		
	}
	
	public void loadDefaultGroupId() {
		// Falls back to 81 when nothing is saved; text imports use it as the entry's icon id.
		defaultGroupId = prefs.getInt("default_groupid", 81);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}
	
	//---------------------------
	// handler methods
	//---------------------------
	
	public void refreshFileList() {
		
		// A new adapter each time, built over the list the last load left in the browser.
		FileListAdapter adapter = new FileListAdapter(this, fileBrowser.files);
		fileList.setAdapter(adapter);
		
		// A null or empty list shows the "no file" text.
		if (fileBrowser.files != null && fileBrowser.files.size() > 0) {
			emptyText.setVisibility(View.GONE);
		} else {
			emptyText.setVisibility(View.VISIBLE);
		}
		
	}

	//---------------------------
	// dialog methods
	//---------------------------
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids: 0 file detail, 1 Import all confirmation; any other id returns null.
		Dialog dialog = null;
		
		switch (id) {
		case 0:
			dialog = createEntryDetailDialog();
			break;
		case 1:
			dialog = createImportAllDialog();
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) { // called every time before the dialog is opened
		switch(id) {
			case 0:
				String detailText = "";
				String content;
			
				// Text mode only shows the browser's detail HTML with a blank icon; XML mode
				// parses the file so Import can store what is shown.
				if (displayMode == 0) {
					detailText = fileBrowser.getDetailHtml(selectedIndex);
					entryDetailText.setText(Html.fromHtml(detailText));
					entryIconView.setImageResource(R.drawable.empty);
					
				} else {
					// Read before parsing so the bare tag check below can inspect it.
					content = fileBrowser.readContent(selectedIndex);
					String path = fileBrowser.getPath(selectedIndex);
					// An empty file is not parsed: it shows no entry, not the previous file's.
					parsedEntry = new ImportEntry();
					if (content != null && content.length() > 0) {
						
						// rewrite files with bare <title>/<body> tags as entry XML
						if (content.contains("<title>") 
								&& content.contains("<body>") 
								&& content.contains("</title>")
								&& content.contains("</body>")) {
							
							if (MyApp.debug) {
								Log.e("PrefImport", "before: " + content);
							}
							
							// Each bare tag is rewritten: e.g. "<title>A</title><body>B</body>"
							// becomes an XML declaration, then
							// "<entry><odtitle>A</odtitle><odbody>B</odbody></entry>". All four
							// tags must be present, or the file is left as it is.
							content = content.replaceAll("<title>", "<?xml version=\"1.0\" encoding=\"utf-8\"?><entry><" + "odTitle".toLowerCase() + ">");
							content = content.replaceAll("</title>", "</" + "odTitle".toLowerCase() + ">");
							content = content.replaceAll("<body>", "<" + "odBody".toLowerCase() + ">");
							content = content.replaceAll("</body>", "</" + "odBody".toLowerCase() + "></entry>");
							
							// The rewritten text replaces the file on disk, so the parse below and
							// later imports read the converted form.
							FileHelper.writeText(new File(path), content, false, false);
							
							if (MyApp.debug) {
								Log.e("PrefImport", "after: " + content);
							}
							
						}
						
						// Parses the file from disk and sets parsedEntry; the text returned is
						// empty when nothing could be read.
						detailText = readEntryDetail(path);
					}
		
					
					entryDetailText.setText(Html.fromHtml(detailText));
					// The icon index comes from the parsed entry, or from a fresh ImportEntry when
					// the file was empty or unreadable.
					entryIconView.setImageResource(IconStore.ICONS[parsedEntry.iconIndex]);
				}
				break;
		}
	}
	
	/**
	 * Keeps the inflated icon and text views, which onPrepareDialog fills for each file.
	 */
	public AlertDialog createEntryDetailDialog() {
		
		LayoutInflater inflater = LayoutInflater.from(PrefImportFile.this);
		final View titleLayout = inflater.inflate(R.layout.diag_entry_detail, null);
		entryIconView = (ImageView) titleLayout.findViewById(R.id.iv_01);
		entryDetailText = (TextView) titleLayout.findViewById(R.id.tv_01);
		
		return new AlertDialog.Builder(PrefImportFile.this)
		.setTitle(R.string.share_file)
		.setView(titleLayout)
		.setPositiveButton(R.string.share_import, new ImportEntryListener(this))
		.setNegativeButton(R.string.share_close, null)
		.create();
	}
	
	public AlertDialog createImportAllDialog() {
		
		return new AlertDialog.Builder(PrefImportFile.this)
		.setTitle(R.string.share_import_all)
		.setMessage("Do you want to import all the exported entries?\n"
				+"The imported entries will be created in [AutoExp] tag.\n")
		.setPositiveButton(R.string.share_ok, new ImportAllConfirmListener(this))
		.setNegativeButton(R.string.share_cancel, null)
		.create();
	}
	
	//---------------------------
	// UI methods
	//---------------------------
	
	public void initViews() {
		setContentView(R.layout.shr_list_import_gdocs);
		
		ImageView iconView = (ImageView) findViewById(R.id.inc001_iv_01);
		TextView titleView = (TextView) findViewById(R.id.inc001_tv_01);
		helpIcon = (ImageView) findViewById(R.id.inc001_iv_02);
		currentDirText = (TextView) findViewById(R.id.tv_currDir);
		progressBar = (ProgressBar) findViewById(R.id.pb_01);
		emptyText = (TextView) findViewById(R.id.tv_nodata);
		fileList = (ListView) findViewById(R.id.lv_01);
		importAllBar = (LinearLayout) findViewById(R.id.ll_900);
		importAllButton = (Button) findViewById(R.id.inc202_bt_01);
		
		iconView.setImageResource(R.drawable.ic_menud_import);
		helpIcon.setImageResource(R.drawable.ic_menud_letter_help);
		emptyText.setText(R.string.share_m_filepickr_no_file_found);
		// Text mode shows the help icon and hides Import all; mode 1 shows Import all, the only
		// way to import a whole folder.
		if (displayMode == 0) {
			titleView.setText(R.string.share_m_imp_main_file_txt_title);
			helpIcon.setVisibility(View.VISIBLE);
			importAllBar.setVisibility(View.GONE);
		} else if (displayMode == 1) {
			titleView.setText(R.string.share_m_imp_main_file_xml_title);
			helpIcon.setVisibility(View.GONE);
			importAllBar.setVisibility(View.VISIBLE);
			importAllButton.setText(R.string.share_import_all);
		}
		
		fileList.setFastScrollEnabled(true);
	}

	//---------------------------
	// business methods
	//---------------------------
	
	public void reloadFiles() {
		
		// Shows the path relative to MyApp.baseDir by removing that text; the spinner stays until
		// ImportHandler gets message 0.
		currentDirText.setText(currentDir.replaceAll(MyApp.baseDir, "")); // trim absolute dir
		progressBar.setVisibility(View.VISIBLE);
		
		// Listing runs off the main thread; the thread reports back through the handler with
		// message 0.
		FileLoadThread thread = new FileLoadThread(this);
		thread.start();
	}
	
	public String readEntryDetail(String filePath) {
		
		// Reset first, so a failed parse leaves an empty entry rather than the previous file's.
		parsedEntry = new ImportEntry();
		List<ImportEntry> entries;
		
		StringBuilder buffer = new StringBuilder();
		
		File testFile = new File(filePath);
		// A missing path or a folder gives an empty string.
		if (!testFile.isFile()) return buffer.toString();
		
		entries = new ArrayList<ImportEntry>();
		
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities from imported files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			
			EntryXmlHandler handler = new EntryXmlHandler();
			
			parser.parse(testFile, handler);
			
			// Parse errors are only printed; entries then stays the empty list, and the method
			// returns an empty string.
			entries = handler.getEntries();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (entries != null && entries.size() > 0) {
			// Only the first entry of a file is shown and imported by the single import.
			parsedEntry = entries.get(0);
			
			buffer.append("<b>Title</b><br>");
			buffer.append(parsedEntry.title + "<br><br>");
			buffer.append("<b>Created</b><br>");
			buffer.append(parsedEntry.createdDate + "<br><br>");
			buffer.append("<b>Note</b><br>");
			// Line breaks in the note become <br> so Html.fromHtml keeps them.
			buffer.append(parsedEntry.body.replaceAll("\n", "<br>") + "<br><br>");
			
			if (MyApp.debug) {
				Log.e("PrefImport", buffer.toString());
			}
		}
		
		return buffer.toString();
	}
	
	public void importSelected() {
		long now = System.currentTimeMillis();
		long entryId = -1;
		String entryName, body;
		long created;
		int iconId = defaultGroupId;
		
		if (displayMode == 0) {
			// Text mode: the file name without ".txt" becomes the title, the file text the note,
			// now the creation time and the default group the icon. E.g. notes.txt gives the title
			// "notes".
			entryName = fileBrowser.getName(selectedIndex).replace(".txt", "");
			body = fileBrowser.readContent(selectedIndex);
			created = now;
			iconId = defaultGroupId;
		} else {
			entryName = parsedEntry.title;
			body = parsedEntry.body;
			// XML mode uses the time, icon and labels parsed from the file.
			created = parsedEntry.createdMillis;
			iconId = parsedEntry.iconIndex;
		}
		
		// Opened only for this insert and closed at the end, since this screen does not keep the
		// database open.
		database.open();
		entryId = entryRepository.insert(entryName, body, created, iconId);
		
		// A negative id means the insert failed, and no labels are added.
		if (entryId >= 0) {
			String importLabel = getString(R.string.prefimport_imported);
			
			// The import label is created if missing before it is attached, and every single
			// import gets it.
			new LabelManager(this, database).ensureLabel(importLabel);
			
			database.addLabelToEntry(entryId, importLabel);
			// In XML mode each label read from the file is attached as well.
			if (displayMode != 0) for (String label : parsedEntry.labels) database.addLabelToEntry(entryId, label);
			
			Toast.makeText(this, getString(R.string.prefimport_success), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.prefimport_failed), Toast.LENGTH_LONG).show();
		}
		database.close();
		
	}
	
	public void importAll() {
		
		// Reset before the thread starts, so the final toast counts only this run.
		importStatus = 0;
		progressDialog = ProgressDialog.show(PrefImportFile.this, 
				null, 
				getString(R.string.share_importing), true, true);
		
		// The progress dialog is updated with each file name and dismissed through the handler's
		// message 2.
		new ImportThread(this).start();
		
	}
	
	//---------------------------
	// nested classes
	//---------------------------

	/** what 0: the folder is listed; 1: import progress (obj the text); 2: import all done. */
	static class ImportHandler extends Handler {
		final PrefImportFile a;

		ImportHandler(PrefImportFile a) {
			super(Looper.getMainLooper());
			this.a = a;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				a.progressBar.setVisibility(View.GONE);
				a.refreshFileList();
			} else if (msg.what == 1) {
				// Message 1 shows the name of the file being read.
				if (a.progressDialog != null) a.progressDialog.setMessage((String) msg.obj);
			} else {
				if (a.progressDialog != null && a.progressDialog.isShowing()) a.progressDialog.dismiss();
				// Message 2 shows the count and, when some files had no entry, their names on a
				// second line.
				Toast.makeText(a, a.importStatus + " entries imported" + (msg.obj == null ? "" : "\n" + msg.obj),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	static class HelpClickListener implements View.OnClickListener {
		final PrefImportFile a;

		HelpClickListener(PrefImportFile a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Help text for the text mode, built with the real base folder path.
			new AlertDialog.Builder(a)
			.setTitle(R.string.share_m_imp_main_file_txt_title)
			.setMessage("Put text files (.txt) in " + MyApp.baseDir + ".\n"
					+ "Tap a file to import it as an entry: the file name becomes the title, "
					+ "the text the note.")
			.setPositiveButton(R.string.share_ok, null)
			.show();
		}
	}

	static class ImportAllClickListener implements View.OnClickListener {
		final PrefImportFile a;

		ImportAllClickListener(PrefImportFile a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.showDialog(1);
		}
	}

	/** A folder is opened; a file is shown in the detail dialog. */
	static class FileItemClickListener implements AdapterView.OnItemClickListener {
		final PrefImportFile a;

		FileItemClickListener(PrefImportFile a) {
			this.a = a;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A folder opens and is listed again; a file opens the detail dialog, which
			// onPrepareDialog fills for selectedIndex.
			if (a.fileBrowser.isDirectory(position)) {
				a.currentDir = a.fileBrowser.getPath(position);
				a.reloadFiles();
			} else {
				a.selectedIndex = position;
				a.showDialog(0);
			}
		}
	}

	/** Imports the file shown; an empty file, or an XML file with no entry read, is refused. */
	static class ImportEntryListener implements DialogInterface.OnClickListener {
		final PrefImportFile a;

		ImportEntryListener(PrefImportFile a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			String content = a.fileBrowser.readContent(a.selectedIndex);
			// XML files also need a title parsed by onPrepareDialog; parsedEntry still holds the
			// entry of the file last shown.
			if (content.trim().length() == 0 || (a.displayMode != 0 && a.parsedEntry.title == null)) {
				Toast.makeText(a, a.getString(R.string.prefimport_failed) + ": " + a.fileBrowser.getName(a.selectedIndex),
						Toast.LENGTH_LONG).show();
				return;
			}
			a.importSelected();
		}
	}

	static class ImportAllConfirmListener implements DialogInterface.OnClickListener {
		final PrefImportFile a;

		ImportAllConfirmListener(PrefImportFile a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			a.importAll();
		}
	}

	static class FileLoadThread extends Thread {
		final PrefImportFile a;

		FileLoadThread(PrefImportFile a) {
			this.a = a;
		}

		@Override
		public void run() {
			// The browser's list is replaced here and read by refreshFileList once the handler
			// gets message 0.
			a.fileBrowser.load(a.currentDir);
			a.handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Imports every entry of every .xml file of the folder, with its labels and the tag the
	 * confirmation names; files with no entry read are skipped and named in the result.
	 */
	static class ImportThread extends Thread {
		final PrefImportFile a;

		ImportThread(PrefImportFile a) {
			this.a = a;
		}

		@Override
		public void run() {
			// Only the current folder is read, not its subfolders; a null list, e.g. for an
			// unreadable folder, imports nothing.
			File[] files = new File(a.currentDir).listFiles();
			String skipped = null;
			// Kept open for the whole loop and closed before the final message.
			a.database.open();
			ImportTask importer = new ImportTask(a, a.database);
			for (int i = 0; files != null && i < files.length; i++) {
				// Skips folders and names not ending in .xml, in any letter case.
				if (!files[i].isFile() || !files[i].getName().toLowerCase().endsWith(".xml")) continue;
				// Posts the file name before parsing, so the dialog shows which file is being
				// read.
				a.handler.obtainMessage(1, files[i].getName()).sendToTarget();
				EntryXmlHandler parsed = new EntryXmlHandler();
				try {
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					factory.newSAXParser().parse(files[i], parsed);
				} catch (Exception e) {
					if (MyApp.debug) Log.e("PrefImport", files[i] + ": " + e);
				}
				// A file with no entry read, whether parsing failed or found none, is added to the
				// list. E.g. a.xml and b.xml give "Not imported: a.xml, b.xml".
				if (parsed.getEntries().isEmpty())
					skipped = (skipped == null ? "Not imported: " : skipped + ", ") + files[i].getName();
				// Adds the number importEntries reports for this file to the running total that
				// the handler shows.
				a.importStatus += importer.importEntries(parsed.getEntries(), "AutoExp", 0);
			}
			a.database.close();
			// Message 2 carries the skipped names, or null when every file gave at least one
			// entry.
			a.handler.obtainMessage(2, skipped).sendToTarget();
		}
	}
}
