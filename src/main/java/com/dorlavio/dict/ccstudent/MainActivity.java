/*
 * Runs the dictionary's main screen. It wires the search box, the result list, the entry WebView
 * and the tool buttons to listener objects that call back into the methods here. Slow work goes to
 * threads that report back through numbered uiHandler messages. The static paths come from
 * initPaths, which has to run before onCreate decrypts the database and opens pages under
 * mediaDir. onCreate then loads the entry template and either runs the update check or goes
 * straight to the licence check. The word on the current page is kept as a WebView tag, and the
 * voice, stroke and video buttons act on it.
 */
package com.dorlavio.dict.ccstudent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The main screen: search box, result list, the entry page and the tool buttons.
 */
public class MainActivity extends Activity implements TextToSpeech.OnInitListener
{
    static final String logTag = "StudentDict";

    /**
     * Length of the !!!, @@@, ^^^ and $$$ markers around a command link's parameter.
     */
    static final int markerLength = 3;

    /**
     * Folder under external storage that DownloadService downloads into.
     */
    static final String downloadDir = "StudentDict/download";

    /**
     * Set only by initPaths, from the context it is given.
     */
    static Context context;

    /**
     * The app's own folder, with a trailing "/": database, device.cfg, Piclib.zip, stroke.apk.
     */
    static String dataDir;

    /**
     * Path in dataDir that every openDatabase call opens read-only.
     */
    static String databasePath;

    /**
     * Cached videos and the pictures extracted for entry pages.
     */
    static String mediaDir;

    /**
     * Base URL of the entry pages, so their relative command links start with it.
     */
    static String commandPrefix;

    static int commandPrefixLength;

    private static final String databaseName = "cc_student_20150121.res";

    /**
     * Name that sync asks for and that its zip takes in dataDir, e.g. cc_student_20150121.zip; the
     * entry names inside the zip decide which files it replaces.
     */
    private static final String dictName = "cc_student_20150121";

    private static final String templateName = "entry_template.txt";

    private static final String strokeProviderPackage = "com.fennolor.strokeprovider";

    /**
     * Matched in onActivityResult, where any result but RESULT_OK for it closes this screen.
     */
    private static final int activationRequest = 1;

    /**
     * Receives the numbered messages that this class and its threads send; MainMessageHandler
     * decides what each number does.
     */
    final Handler uiHandler = new MainMessageHandler(this);

    private final Handler clickSimulateHandler = new ClickSimulateHandler(this);

    private final View.OnClickListener clickListener = new MainClickListener(this);

    EditText searchInput;

    /**
     * Trimmed text of the last search started from the box by performSearch.
     */
    String currentInput = "";

    ListView resultListView;

    ArrayList<SearchResultItem> resultItems;

    FontListAdapter resultAdapter;

    WebView contentWebView;

    View progressView;

    ViewGroup strokeContainer;

    Button shapeButton;

    Typeface wordTypeface;

    Typeface pinyinTypeface;

    private TextToSpeech textToSpeech;

    /**
     * Sets the paths from the application, so that they are right before any screen or service
     * starts.
     */
    static void initPaths(Context appContext)
    {
        context = appContext;
        dataDir = appContext.getFilesDir().getAbsolutePath() + "/";
        databasePath = dataDir + databaseName;
        mediaDir = dataDir + "media/";
        // mkdirs creates media/ and any missing parent, so later writes into mediaDir need no
        // existence check.
        new File(mediaDir).mkdirs();
        commandPrefix = "file://" + mediaDir;
        commandPrefixLength = commandPrefix.length();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        this.searchInput = (EditText) findViewById(R.id.search_input);
        this.resultListView = (ListView) findViewById(R.id.result_list);
        this.contentWebView = (WebView) findViewById(R.id.content_web_view);
        this.progressView = findViewById(R.id.progress_view);
        this.strokeContainer = (ViewGroup) findViewById(R.id.stroke_container);
        this.shapeButton = (Button) findViewById(R.id.buttonShape);

        // Every listed button shares the one clickListener instance.
        final int[] buttons = { R.id.buttonVoice, R.id.buttonShape, R.id.buttonVideo,
                R.id.buttonPicLib, R.id.buttonSync, R.id.buttonExit, R.id.buttonMainSearch,
                R.id.buttonPrevGlyph };
        for (final int id : buttons)
        {
            findViewById(id).setOnClickListener(this.clickListener);
        }
        this.searchInput.addTextChangedListener(new SearchTextWatcher(this));
        this.searchInput.setOnEditorActionListener(new SearchEditorActionListener(this));
        this.resultListView.setOnItemClickListener(new ResultItemClickListener(this));
        this.contentWebView.setWebViewClient(new CommandWebViewClient(this));
        this.contentWebView.setOnLongClickListener(new ConsumeLongClickListener(this));

        this.wordTypeface = Typeface.createFromAsset(getAssets(), "fonts/xbxs_kai.ttf");
        this.pinyinTypeface = Typeface.createFromAsset(getAssets(), "fonts/HansPhonic80_xbxszd.ttf");
        CcStudentUtils.decryptAssetToFile(getAssets(), databaseName, databaseName);
        try
        {
            // If the template cannot be opened or read, the error is only logged and the screen
            // still starts.
            final InputStream in = getAssets().open(templateName);
            WordHtmlFormatter.getInstance().loadData(this, in);
            in.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // the floating window's copy button opens this screen to show the copied word
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
        {
            final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard.hasPrimaryClip())
            {
                // Message 1004 hands the text of the clipboard's first item to uiHandler.
                this.uiHandler.obtainMessage(1004,
                        clipboard.getPrimaryClip().getItemAt(0).getText().toString()).sendToTarget();
            }
        }

        // the update check goes on to the licence check: 1021 exits, 1022 checks the licence
        if (UpdateManager.isEnabled())
        {
            // The last three arguments are message codes for uiHandler, and 1022 is passed twice,
            // so two different outcomes both lead on to the licence check.
            UpdateManager.getInstance().checkUpdate(this, this.uiHandler, 1021, 1022, 1022);
        }
        else
        {
            // With update checks turned off, the licence is checked at once.
            showActivation();
        }
    }

    @Override
    protected void onDestroy()
    {
        // textToSpeech exists only after the voice button has been used, so it may still be null
        // here.
        if (this.textToSpeech != null)
        {
            this.textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the activation request counts. Cancelling it, or any other result but RESULT_OK,
        // ends the main screen.
        if (requestCode == activationRequest && resultCode != RESULT_OK)
        {
            finish();
        }
    }

    @Override
    public void onInit(int status)
    {
        if (status == TextToSpeech.SUCCESS)
        {
            // The language is set only on SUCCESS. On failure the engine keeps its default
            // language.
            this.textToSpeech.setLanguage(Locale.CHINA);
        }
    }

    /**
     * Opens the activation screen unless the saved code is licensed; device.cfg and its backup
     * are kept in step when only one of them is valid.
     */
    void showActivation()
    {
        // A code that was never saved reads as an empty string and goes through both checks.
        final String code = getSharedPreferences("PREFERENCES", 0).getString("KEY_ACTIVE_CODE", "");
        final boolean valid = LicenseManager.isLicenseValid(this, code);
        final boolean backupValid = LicenseManager.isBackupLicenseValid(this, code);
        // Four cases. Both valid does nothing. Only the main licence valid calls syncBackupFiles.
        // Only the backup valid calls syncConfigFiles. Neither valid opens ActivationActivity for
        // a result.
        if (valid && !backupValid)
        {
            LicenseManager.syncBackupFiles();
        }
        else if (!valid && backupValid)
        {
            LicenseManager.syncConfigFiles();
        }
        else if (!valid)
        {
            startActivityForResult(new Intent(this, ActivationActivity.class), activationRequest);
        }
    }

    void restartApp()
    {
        // A new instance starts from the launch intent and this one finishes, so onCreate runs
        // again and reloads the database and template.
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        finish();
    }

    SQLiteDatabase openDatabase()
    {
        // Each call opens a new read-only connection, and the caller must pass it to
        // closeDatabase. NO_LOCALIZED_COLLATORS skips setting up locale collation.
        return SQLiteDatabase.openDatabase(databasePath, null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    void closeDatabase(SQLiteDatabase db)
    {
        if (db != null)
        {
            db.close();
        }
    }

    void performSearch()
    {
        // Removes any 1001 message still queued, then searches the trimmed text at once.
        this.uiHandler.removeMessages(1001);
        this.currentInput = this.searchInput.getText().toString().trim();
        startSearch(this.currentInput);
    }

    void startSearch(String keyword)
    {
        // An empty or null keyword starts nothing. Each search runs on its own new SearchThread.
        if (!TextUtils.isEmpty(keyword))
        {
            new SearchThread(this, keyword).start();
        }
    }

    void searchInScroller(String word)
    {
        // The word goes to clickSimulateHandler as message 2 and is not searched here.
        this.clickSimulateHandler.obtainMessage(2, word).sendToTarget();
    }

    /**
     * One result item per word: the rows of a polyphone share it.
     */
    ArrayList<SearchResultItem> mergeResults(ArrayList<SearchResultItem> items)
    {
        final ArrayList<SearchResultItem> merged = new ArrayList<SearchResultItem>();
        // HashedString decides which words count as equal. The first row of each word keeps its
        // place, so rows A, A, B give two items, A and B. Each item's text is set to the word
        // itself.
        final HashSet<HashedString> words = new HashSet<HashedString>();
        for (final SearchResultItem item : items)
        {
            if (words.add(new HashedString(this, item.word)))
            {
                merged.add(new SearchResultItem(item.word, item.word));
            }
        }
        return merged;
    }

    /**
     * Puts the word into the search box; the disabled box makes SearchTextWatcher search at once.
     */
    void setEditText(String text)
    {
        this.searchInput.setEnabled(false);
        this.searchInput.setText(text);
        // The cursor goes to the end so further typing appends. The box is enabled again before
        // returning, so only this setText sees it disabled.
        this.searchInput.setSelection(this.searchInput.length());
        this.searchInput.setEnabled(true);
    }

    /**
     * Loads one page with every reading of the word, its pictures extracted beside it.
     */
    void showWordDetail(HashedString word)
    {
        // The tag is set before the query and is read by the voice, stroke and video buttons.
        this.contentWebView.setTag(R.id.tag_query_word, word.text);

        final StringBuilder html = new StringBuilder();
        final ArrayList<StringPairKey> readings = new ArrayList<StringPairKey>();
        final SQLiteDatabase db = openDatabase();
        // Rows come in _id order, and several rows can share the word.
        final Cursor cursor = db.rawQuery("select y, exp from table_word where j = ? order by _id",
                new String[] { word.text });
        while (cursor.moveToNext())
        {
            final StringPairKey reading = new StringPairKey(this, word.text, cursor.getString(0));
            // readings is a list, so contains relies on StringPairKey's equals. Only the first row
            // for each reading y is shown.
            if (!readings.contains(reading))
            {
                readings.add(reading);
                final String exp = cursor.getString(1);
                for (final String line : exp.split("\n"))
                {
                    // A picture line starts with "ft" and a tab. Everything from "jpg_" to the end
                    // of the line is the name passed on, e.g. "ft\tx jpg_12" gives "jpg_12".
                    if (line.startsWith("ft\t") && line.contains("jpg_"))
                    {
                        CcStudentUtils.extractPicFromZip(new File(mediaDir),
                                line.substring(line.indexOf("jpg_")));
                    }
                }
                // The last flag is true only for a single-character word.
                html.append(WordHtmlFormatter.getInstance().formatBody(word.text, exp,
                        word.text.length() == 1));
            }
        }
        cursor.close();
        closeDatabase(db);

        this.contentWebView.setVisibility(View.VISIBLE);
        // With commandPrefix as the base, relative links and picture names resolve to file URLs
        // under mediaDir.
        this.contentWebView.loadDataWithBaseURL(commandPrefix, html.toString(), "text/html", "utf-8", null);

        // Sends 1006 when a stroke glyph loads for the word and 1005 otherwise. The glyph is
        // loaded on the calling thread.
        this.uiHandler.sendEmptyMessage(new StrokeLoader(this).loadGlyph(word.text) ? 1006 : 1005);
    }

    void setButtonHidden(boolean hidden, View button)
    {
        button.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    String decodeParameter(String parameter)
    {
        try
        {
            return URLDecoder.decode(parameter, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return parameter;
        }
    }

    private String shownWord()
    {
        // Null until a word page has been shown. The callers treat that like an empty word.
        return (String) this.contentWebView.getTag(R.id.tag_query_word);
    }

    /**
     * A pronunciation link: its parameter is the pinyin, and the shown word is said.
     */
    void handleBangCommand(String pinyin)
    {
        onVoiceClick();
    }

    void handleAtCommand(String word)
    {
        animateStroke(word);
    }

    void handleDollarCommand(String word)
    {
        setEditText(word);
    }

    void onVoiceClick()
    {
        final String word = shownWord();
        if (TextUtils.isEmpty(word))
        {
            return;
        }
        if (this.textToSpeech == null)
        {
            // Created on first use and reused afterwards. onDestroy shuts it down.
            this.textToSpeech = new TextToSpeech(this, this);
        }
        this.textToSpeech.speak(word, TextToSpeech.QUEUE_FLUSH, null);
    }

    void onShapeClick()
    {
        final String word = shownWord();
        if (!TextUtils.isEmpty(word))
        {
            animateStroke(word);
        }
    }

    /**
     * Animates the character's strokes; without the stroke provider app, offers to download it.
     */
    private void animateStroke(String word)
    {
        // A result of -1 is taken to mean the provider is not installed. In that case at most a
        // download prompt appears and nothing is animated.
        if (CcStudentUtils.getVersionCode(this, strokeProviderPackage) == -1)
        {
            final UpdateInfo provider = UpdateManager.getInstance().getStrokeProvider();
            // If the update server lists no provider, nothing is shown.
            if (provider != null)
            {
                new AlertDialog.Builder(this).setMessage(R.string.stroke_download_prompt)
                        .setPositiveButton(R.string.update_action_download, new StrokeDownloadListener(this, provider))
                        .setNegativeButton(R.string.update_action_cancel, new DismissDialogListener(this))
                        .show();
            }
            return;
        }
        final StrokeLoader loader = new StrokeLoader(this);
        // A character without glyph data leaves the container as it was.
        if (loader.loadGlyph(word))
        {
            final StrokeAnimationView view = new StrokeAnimationView(this);
            view.setStrokeData(loader.getStrokes(), loader.getStrokeCount(), loader.getStartPoints(),
                    loader.getStrokeTypes());
            // Earlier animations are removed so that only one plays at a time.
            this.strokeContainer.removeAllViews();
            this.strokeContainer.addView(view);
            this.strokeContainer.setVisibility(View.VISIBLE);
            view.startAnimation();
        }
    }

    /**
     * Plays the shown word's writing video, cached under the hash of the word.
     */
    void onVideoClick()
    {
        final String word = shownWord();
        if (TextUtils.isEmpty(word))
        {
            return;
        }
        // The name is the word's hashCode and may be negative, e.g. "-1234.mp4". An empty file
        // counts as missing and is downloaded again.
        final File videoFile = new File(mediaDir, String.valueOf(word.hashCode()) + ".mp4");
        if (!videoFile.isFile() || videoFile.length() <= 0L)
        {
            downloadVideo(videoFile, word);
        }
        else
        {
            playVideo(videoFile);
        }
    }

    void downloadVideo(final File videoFile, final String word)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                // 1011 comes before the download, and 1012 is sent after both success and failure.
                uiHandler.sendEmptyMessage(1011);
                String name = word;
                try
                {
                    // If encoding fails, the raw word goes into the URL.
                    name = URLEncoder.encode(word, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                final String url = "http://downloads.example/default.aspx?file=Video/" + name + ".mp4";
                if (FileDownloader.downloadFile(url, videoFile))
                {
                    // playVideo starts an activity, so it is posted to the handler rather than run
                    // on this worker thread.
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            playVideo(videoFile);
                        }
                    });
                }
                else
                {
                    // Message 1010 carries the string resource id in arg1.
                    uiHandler.obtainMessage(1010, R.string.msg_download_failure, 0).sendToTarget();
                }
                uiHandler.sendEmptyMessage(1012);
            }
        }.start();
    }

    void playVideo(File videoFile)
    {
        final Intent intent = new Intent(this, HZTActivity.class);
        intent.putExtra("VideoPath", videoFile.getAbsolutePath());
        startActivity(intent);
    }

    void onPicLibClick()
    {
        new PicLibImportThread(this).start();
    }

    /**
     * Where the user puts a file under a storage root: at the root itself.
     */
    String resolveFileName(String fileName)
    {
        // Returns the name unchanged, so the file is looked for directly under the root.
        return fileName;
    }

    /**
     * Removes the old picture library and the pictures extracted from it.
     */
    void preparePicLibImport()
    {
        // The zip and every .jpg in mediaDir are removed. Other files there, such as cached .mp4
        // videos, stay.
        CcStudentUtils.deleteFile(new File(dataDir, "Piclib.zip"));
        final File[] pictures = new File(mediaDir).listFiles();
        // listFiles returns null when mediaDir is missing or cannot be read.
        if (pictures != null)
        {
            for (final File picture : pictures)
            {
                if (picture.getName().endsWith(".jpg"))
                {
                    CcStudentUtils.deleteFile(picture);
                }
            }
        }
    }

    void onSyncClick()
    {
        new DictDownloadThread(this, dictName, new File(dataDir, dictName + ".zip")).start();
    }

    /**
     * Unpacks a downloaded dictionary into the data folder and offers a restart.
     */
    void installDict(File zipFile)
    {
        try
        {
            final ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
            // One 131072-byte (128 KiB) buffer is reused for every entry.
            final byte[] buffer = new byte[131072];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null)
            {
                if (!entry.isDirectory())
                {
                    // Only the last part of the entry name is kept, so folders in the zip are
                    // flattened. For example, a/b/db.res becomes dataDir/db.res and replaces any
                    // file of that name.
                    final File file = new File(dataDir, new File(entry.getName()).getName());
                    CcStudentUtils.deleteFile(file);
                    final FileOutputStream out = new FileOutputStream(file);
                    int count;
                    // zip.read returns only the current entry's bytes and gives -1 at that entry's
                    // end.
                    while ((count = zip.read(buffer)) > 0)
                    {
                        out.write(buffer, 0, count);
                    }
                    out.close();
                }
            }
            zip.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // On a read or write error no dialog appears. finally still deletes the zip, so a
            // failed install needs a new download.
            return;
        }
        finally
        {
            CcStudentUtils.deleteFile(zipFile);
        }
        new AlertDialog.Builder(this).setMessage(R.string.dict_installed)
                .setPositiveButton(R.string.dict_restart, new RestartDialogListener(this))
                .setNegativeButton(R.string.dict_later, new CloseDialogListener(this))
                .show();
    }

    /**
     * Starts DownloadService; type 2 replaces an old file of the same name in the data folder.
     */
    void startDownload(int type, String fileName, String url)
    {
        final Intent intent = new Intent(this, DownloadService.class);
        // The id is the hash of the file name, so two downloads of the same name are the same
        // DownloadTask, whose equals compares ids.
        intent.putExtra("Id", fileName.hashCode());
        intent.putExtra("Name", fileName);
        intent.putExtra("UrlString", url);
        intent.putExtra("Type", type);
        startService(intent);
    }

    // buttons that MainClickListener names and the layout does not have
    void onCustomClick()
    {
    }

    void onAdFilterClick()
    {
    }

    void onAdLibClick()
    {
    }

    void onSkybookClick()
    {
    }
}
