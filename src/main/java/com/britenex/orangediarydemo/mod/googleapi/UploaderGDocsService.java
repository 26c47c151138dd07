/*
 * Runs one Google Docs upload job per start request as a started service, keeping the job's
 * selection and progress in fields shared by all of its methods. onStartCommand copies the list
 * screen's selection from the intent extras into fields, then starts a thread running
 * UploadWorker. The worker opens the database, repeats the query in queryEntries, and builds the
 * document in uploadEntries. For export format 4 it first uploads each attached image through
 * buildImageHtml. It then uploads the document and calls updateNotification(9), which posts the
 * result, closes the cursor and database, and stops the service.
 */
package com.britenex.orangediarydemo.mod.googleapi;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.britenex.orangediarydemo.ListEntry;
import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryRecord;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.data.ExportHeader;
import com.britenex.orangediarydemo.data.LabelManager;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.mod.alarm.AlarmScheduler;
import com.britenex.orangediarydemo.mod.index.EntryIndex;
import com.britenex.share.ShareConfig;
import com.britenex.share.utils.JobLogger;
import com.britenex.share.utils.ViewLogFile;

import java.io.File;

public class UploaderGDocsService extends Service {

    /**
     * A single Runnable serves every start command: each start runs it on a new thread, and all of
     * those threads read and write this service's fields.
     */
    private Runnable worker = new UploadWorker(this);

    /**
     * Format 4 selects the image-upload path in uploadEntries; any other value starts the document
     * with ExportHeader.headerFor's header.
     */
    int exportFormat;
    private int displayMode;
    private String selectedLabel;
    private String searchSelection;
    private String[] searchArgs;
    private String searchDescription;

    /**
     * Index into ListEntry.sortOrders, read by the worker from the "listentry_sort_order"
     * preference.
     */
    int sortIndex;
    String extra;

    DiaryDatabase database;
    Cursor cursor;
    EntryIndex helper;
    EntryStore entryMapper;
    ImageUploader uploader;

    /**
     * Document text built by uploadEntries; the worker copies it to pending and uploads that copy.
     */
    StringBuilder output;
    String pending;

    private int imageCount = 0;
    /**
     * 0 means success so far; buildImageHtml sets 998 when no image address comes back, the worker
     * sets 999 on any exception, and other positive values come from the uploader.
     */
    public int errorCode;
    public String statusMessage;
    JobLogger logger;

    @Override
    public void onCreate() {
        if (MyApp.debug) Log.e("UploaderGDocsService", "onCreate");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is starting, due to a call to startService()
        if (MyApp.debug) Log.e("UploaderGDocsService", "flag: " + flags);
        if (MyApp.debug) Log.e("UploaderGDocsService", "startId: " + startId);

        // A sticky restart after the process was killed brings no intent: the job's selection is gone.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // Run a new thread that performs queries and writes to Gdocs.
        Bundle extras = intent.getExtras();
        // Without extras the fields keep whatever the previous start left in them.
        if (extras != null) {
            exportFormat = extras.getInt("mExtraExportFormat");
            displayMode = extras.getInt("mSelectedDispMode");
            selectedLabel = extras.getString("mSelectedLabel");

            searchSelection = extras.getString("mExtraSearchSelStr");
            searchArgs = extras.getStringArray("mExtraSearchSelArgs");
            searchDescription = extras.getString("mExtraSearchSelDesc");
        }

        // The query and upload run on this thread, so onStartCommand returns at once; the thread
        // gets the same worker object on every start.
        new Thread(null, worker, "BackupService").start();
        if (ShareConfig.debug) Log.e("UploaderGDocsService", "onStart-end");

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (MyApp.debug) Log.e("UploaderGDocsService", "onDestroy");
    }

    @Override
    public IBinder onBind(Intent t) {
        return null;
    }

    /**
     * Query DB and process cursor
     */
    public void queryEntries() {

        // Closes any cursor left by an earlier job before the field is reassigned.
        if (cursor != null) {
            cursor.close();
        }

        String[] columns = EntryRecord.COLUMNS;
        String sortOrder = ListEntry.sortOrders[sortIndex];

        // Mode 0 uses the selected label, where the default label means all entries. Mode 1 reuses
        // the search screen's selection and arguments. Mode 2 fetches all entries. The result is
        // always sorted by the preference's order.
        switch (displayMode) {
            case 0:
                if (selectedLabel.equals(LabelManager.DEFAULT_LABEL)) {
                    cursor = database.fetchEntries(columns, sortOrder);
                } else {
                    cursor = database.queryByLabel(columns, selectedLabel, sortOrder);
                }
                break;
            case 1:
                cursor = database.query(columns, searchSelection, searchArgs, sortOrder);
                break;
            case 2:
                cursor = database.fetchEntries(columns, sortOrder);
                break;
        }
    }

    /**
     * Process cursor items and convert them to export type
     */
    public void uploadEntries() {
        int cnt;
        long id;
        EntryRecord entry;
        StringBuilder overrides;

        // Resets the per-job image count and document so that a reused service starts each job
        // from empty.
        imageCount = 0;
        output = new StringBuilder();

        if (exportFormat == 4) {

            // For image exports only the start notification is posted here; no header is written.
            updateNotification(0);

        } else {//html or text

            String header = ExportHeader.headerFor(exportFormat);
            output.append(header);
        }

        cnt = cursor.getCount();
        for (int i = 0; i < cnt; i++) {

            cursor.moveToPosition(i);
            // Column 0 of the row is read as the entry id that the attachment query needs.
            id = cursor.getLong(0);

            entry = entryMapper.fromCursor(cursor);

            overrides = new StringBuilder();

            if (exportFormat == 4) {//image only for google docs export

                String[] projection = new String[]{"desc1"};
                // Fetches only the desc1 column of this entry's attachments, which is read below
                // as the image file path.
                Cursor iCursor = database.queryAttachments(projection, id, "0,1", null);

                int iCnt = iCursor.getCount();
                for (int iLoop = 0; iLoop < iCnt; iLoop++) {

                    iCursor.moveToPosition(iLoop);

                    imageCount++;

                    String path = iCursor.getString(0);
                    logger.log(" .processing image: " + path.replaceAll(MyApp.photoDir, ""));

                    String imageHtml = buildImageHtml(path);

                    logger.log(" ." + statusMessage);

                    // Stops the whole export at the first failed upload, leaving output partial;
                    // because errorCode is nonzero, the worker then skips the document upload.
                    if(errorCode > 0){
                        iCursor.close();
                        return;
                    }

                    overrides.append(imageHtml);
                }

                iCursor.close();

                // When images were found, their HTML snippets, joined in order, replace the
                // entry's attachPosition before it is rendered. For example, two images give two
                // snippets back to back.
                if (overrides.length() > 0) {
                    entry.attachPosition = overrides.toString();
                }
            }

            output.append(entry.toExportText(exportFormat));
        }
    }

    /**
     * Returns one centred image block followed by three line breaks. It also sets errorCode and
     * statusMessage, which the caller logs and checks after every image.
     */
    public String buildImageHtml(String path) {

        String imageHtml;
        String url;

        File f = new File(path);
        // A missing file gets the not-found image but leaves errorCode at 0, so the caller keeps
        // going with the next image.
        if (f == null || f.isFile() == false) {

            errorCode = 0;
            statusMessage = "error: File not found";


            String s =
                    "<div class=\"separator\" style=\"clear: both; text-align: center;\"><a href='xxxxx' imageanchor=\"1\" style=\"margin-left: 1em; margin-right: 1em;\"><img border=\"0\" src=\"yyyyy\" /></a></div><br>";

            s = s.replaceAll("xxxxx", "https://media.example/s400/imagenotfound.jpg");
            s = s.replaceAll("yyyyy", "https://media.example/s400/imagenotfound.jpg");

            imageHtml = (new StringBuilder(s)).append("<br><br><br>").toString();

        } else {

            // Uploads the file. Failure is recognised through the uploader's own errorCode, not
            // only through a null address.
            url = uploader.upload(f);

            if (uploader.errorCode > 0) {

                errorCode = uploader.errorCode;
                statusMessage = "error: " + uploader.errorMessage;

            String s =
                    "<div class=\"separator\" style=\"clear: both; text-align: center;\"><a href='xxxxx' imageanchor=\"1\" style=\"margin-left: 1em; margin-right: 1em;\"><img border=\"0\" src=\"yyyyy\" /></a></div><br>";

            s = s.replaceAll("xxxxx", "https://media.example/s400/imagenotfound.jpg");
            s = s.replaceAll("yyyyy", "https://media.example/s400/imagenotfound.jpg");

            imageHtml = (new StringBuilder(s)).append("<br><br><br>").toString();

            } else if (url == null || url.length() == 0) {

                // 998 marks an upload that reported no error but returned no address; the caller
                // aborts on it like any other failure.
                errorCode = 998;
                statusMessage = "error: Image url not received";

            String s =
                    "<div class=\"separator\" style=\"clear: both; text-align: center;\"><a href='xxxxx' imageanchor=\"1\" style=\"margin-left: 1em; margin-right: 1em;\"><img border=\"0\" src=\"yyyyy\" /></a></div><br>";

            s = s.replaceAll("xxxxx", "https://media.example/s400/imagenotfound.jpg");
            s = s.replaceAll("yyyyy", "https://media.example/s400/imagenotfound.jpg");

            imageHtml = (new StringBuilder(s)).append("<br><br><br>").toString();

            } else {
                errorCode = 0;
                statusMessage = "Success: " + url;

                String s = "<div class=\"separator\" style=\"clear: both; text-align: center;\"><a href='xxxxx' imageanchor=\"1\" style=\"margin-left: 1em; margin-right: 1em;\"><img border=\"0\" src=\"yyyyy\" /></a></div><br>";

                // On success the returned address serves both as the link target and as the image
                // source.
                s = s.replaceAll("xxxxx", url);
                s = s.replaceAll("yyyyy", url);

                imageHtml = (new StringBuilder(s)).append("<br><br><br>").toString();

            }
        }

        return imageHtml;
    }

    /**
     * Action 0 logs the start of the image upload, 1 the start of the text upload, and 2
     * preparation. Action 9 logs the outcome from errorCode and statusMessage, then ends the job.
     * Any other value posts an empty message.
     */
    private void updateNotification(int action) {

        String message = "";

        if (action == 0) {
            message = "Starting image upload";
            logger.log("");
            logger.log(message);
        } else if (action == 1) {
            message = "Starting text data upload"; logger.log("");
            logger.log(message);
        } else if (action == 2) {
            message = "Preparing upload";
            logger.log(message);
        } else if (action == 9) {
            if (errorCode == 0) {
                message = " .upload completed.";
            } else {
                message = " .error. " + errorCode + ". " + statusMessage;
            }
            logger.log(message);
        }

        String statusbarMsg = "Orange Diary. " + message;
        String eventMsg = message;

        // The intent that opens the upload log when the user selects this notification
        Intent intent = new Intent(this, ViewLogFile.class);
        // The notification opens the log viewer on this job's log file, so logger must already
        // exist when this runs.
        intent.putExtra("mExtraLogFile", logger.getFilePath());
        intent.putExtra("mExtraLogTitle", "GDocs upload log");

        AlarmScheduler alarmScheduler = new AlarmScheduler(this);
        alarmScheduler.showNotification(R.string.service_backup, R.string.service_backup, intent,
                R.drawable.notif_letter_or, statusbarMsg, "OD. G.Drive uploader", eventMsg);

        // Only the final action releases resources: the cursor if one was opened, then the
        // database, and then the service is stopped. The log footer is written after stopSelf.
        if (action == 9) {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
            stopSelf(); //stop service

            logger.log("");
            logger.log("End of upload job");
            logger.log(". . . . . . . . . . . . . . . . . . . . ");
            logger.log("");
        }
    }


    /**
     * One upload job on the worker thread: repeats the screen's selection, uploads the images and
     * then the document, logging each step, and always ends with the closing notification.
     */
    static class UploadWorker implements Runnable {
        final UploaderGDocsService service;

        UploadWorker(UploaderGDocsService service) {
            this.service = service;
        }

        public void run() {
            UploaderGDocsService s = service;
            // The logger is created first because every updateNotification call, including the
            // final one, writes to it.
            s.logger = new JobLogger(MyApp.logPath);
            s.errorCode = 0;
            s.statusMessage = "";
            // The database object is created outside the try so that updateNotification(9) can
            // close it even when opening or querying throws.
            s.database = new DiaryDatabase(s);
            try {
                s.updateNotification(2);
                s.database.open();
                s.entryMapper = new EntryStore(s, s.database);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s);
                // Uses the same sort preference as the entry list, so the upload follows the order
                // shown there.
                s.sortIndex = prefs.getInt("listentry_sort_order", 0);
                s.uploader = new ImageUploader(s, prefs.getString("google_user", ""), prefs.getString("google_pass", ""));
                s.queryEntries();
                s.uploadEntries();
                // The text document is uploaded only when no image failed; otherwise the job ends
                // with the image error.
                if (s.errorCode == 0) {
                    s.updateNotification(1);
                    // The document title is the app name plus the current time, formatted as
                    // year-month-day and then hour.minute.second.
                    s.extra = s.getString(R.string.app_name) + " " + DateFormat.format("yyyy-MM-dd kk.mm.ss", System.currentTimeMillis());
                    s.pending = s.output.toString();
                    // formats 1 and 4 are both HTML
                    String address = s.uploader.upload(s.extra, s.pending, true);
                    // A null address means failure, and the uploader's error code and message
                    // become the job's result.
                    if (address == null) {
                        s.errorCode = s.uploader.errorCode;
                        s.statusMessage = "error: " + s.uploader.errorMessage;
                    } else {
                        s.statusMessage = "Success: " + address;
                    }
                    s.logger.log(" ." + s.statusMessage);
                }
            } catch (Exception e) {
                // Any exception during setup, querying or upload is reported as code 999 with the
                // exception text.
                s.errorCode = 999;
                s.statusMessage = "error: " + e;
            }
            // Runs on every path, so the final notification and cleanup always happen once per
            // job.
            s.updateNotification(9);
        }
    }
}
