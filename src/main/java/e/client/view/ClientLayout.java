/*
 * Runs one session of a server-driven screen client inside an Android ViewAnimator that switches
 * between a loading view, the current server screen and an error view. initialize builds every
 * helper and view; connect then opens a ServerStream, runs the handshake and starts a reader
 * thread, while onFormPost sends user events on writer threads. Worker threads never touch views:
 * they post numbered messages to handler, and handleMessage applies them on the Looper thread and
 * forwards status codes through notifyStatus to the hosting activity. The shared flags canPost,
 * bufferBarcodes, backPending, connecting and disconnected gate posting, queue scanned barcodes
 * between a post and the next screen, and end retry loops. Update instructions from the server go
 * through handleUpdateInformation to UpdateManager and come back as UpdateListener callbacks that
 * dispatch named events to the layout manager.
 */
package e.client.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.media.StringHelpers;
import android.support.v4.media.StreamWriteTask;
import android.support.v4.media.ConnectionTask;
import android.support.v4.media.FunctionKeyStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.consafelogistics.x2client.R;

import de.valtalor.sdk.display.PgScreenData;
import de.valtalor.sdk.display.PgTemplateField;
import de.valtalor.sdk.display.RefreshType;

import app.ToastRunnable;
import app.client.handlers.ClientLayoutTask;
import app.client.handlers.DocumentReadListener;
import app.client.handlers.LoadingView;
import app.client.handlers.ScreenLayout;
import app.client.handlers.ScrollTextView;
import app.client.handlers.ServerVersionException;
import app.client.handlers.SessionException;
import app.log.FileLog;
import app.log.LogConfig;
import app.log.TextEncryption;
import app.ui.AttributeIds;
import app.ui.BackgroundWorker;
import app.ui.BaseEClientActivity;
import app.model.AuthFailure;
import app.model.ClientHelper;
import app.model.DataItem;
import app.model.DensityScale;
import app.model.Protocol;
import app.scanner.BarcodeConsumer;
import app.scanner.ValtaLorScanner;
import app.settings2.DeviceAppearanceSettings;
import app.settings2.DeviceConnectionSettings;
import app.settings2.LatencySettings;
import app.settings2.ValtalorScannerSettings;
import app.settings2.RegionalSettings;
import app.settings2.SettingsStore;
import app.settings2.SoundSettings;
import app.settings2.SystemSettingsManager;
import app.settings2.ResourceDbHelper;
import app.timing.SessionTimer;
import app.tree.ClientLayoutHost;
import app.tree.ExtraInfoItem;
import app.tree.ExtraInfoRegistry;
import app.tree.ItemList;
import app.tree.TreeHolder;
import app.layout.ClientActivityHost;
import app.layout.EventPost;
import app.layout.LayoutElement;
import app.layout.LayoutManager;
import app.layout.XmlUtils;
import app.login.LoginInfo;
import app.update.AutoUpdateUtil;
import app.update.BackgroundTask;
import app.update.UpdateInfo;
import app.update.UpdateListener;
import app.update.UpdateManager;
import app.update.UpdateState;
import https.ProtocolException;
import https.RequestParams;
import https.ServerInfo;
import https.ServerStream;
import https.TerminalInfo;
import https.ClientFiles;
import https.UpdateFile;
import resource.transfer.ResourceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Children are added at the end of initialize in the order loading view, screen view, error view.
 * Every setDisplayedChild and getDisplayedChild call in this class relies on those indices being
 * 0, 1 and 2.
 */
public class ClientLayout extends ViewAnimator implements Handler.Callback, LayoutElement, BarcodeConsumer, UpdateListener, ClientLayoutHost {
   public static final int NONE = 0;
   public ClientActivityHost activityHost;
   /**
    * Assigned only by startHeartbeat and never cleared in this class, so connect's null check
    * starts at most one heartbeat worker for the life of this layout.
    */
   public BackgroundWorker heartbeatThread;
   /**
    * When non-null, message 8 stops and restarts this session on each form post. No method in this
    * class assigns it.
    */
   public SessionTimer scannerSession;
   public Handler handler;
   public Context context;
   public DeviceConnectionSettings timingSettings;
   public TerminalInfo terminalInfo;
   public ServerInfo serverInfo;
   public RequestParams connectionConfig;
   public ServerStream connection;
   /**
    * Empty until a handshake succeeds. Each handshake first copies the current value into
    * terminalInfo and then stores the id the server returns, so a reconnect presents the id of the
    * previous session.
    */
   public String reconnectionId = "";
   public boolean connectStarted = false;
   /**
    * Cleared at the start of connect and set only by disconnect. While it is true, onFormPost
    * drops events, connect's retry loop ends and reconnect stops starting new connection threads.
    */
   public boolean disconnected = false;
   /**
    * FIFO of barcodes waiting for a screen. onBarcodeRead appends with addLast and onScreenLoaded
    * takes one from the head per screen load. connect clears it.
    */
   public final LinkedList barcodeBuffer = new LinkedList<>();
   /**
    * Checked only while bufferBarcodes is true: with 100 barcodes queued, the next one is dropped.
    */
   public final int barcodeBufferSize = 100;
   /**
    * In this class it appears only in the reconnecting text of message 7, shown as
    * attempt/maximum, e.g. 1/10 while reconnectAttempt keeps its start value.
    */
   public final int maxReconnects = 10;
   public int reconnectAttempt = 1;
   public DataItem currentScreen;
   /**
    * Event of the latest accepted post. The catch block in onFormPost stores it again before
    * beginReconnect runs.
    */
   public EventPost lastFormPost;
   public Date formPostTime;
   public final SimpleDateFormat latencyFormat = new SimpleDateFormat("mm:ss:SSS");
   /**
    * True from an accepted form post until the end of the next onScreenLoaded. In that window
    * onBarcodeRead queues barcodes instead of writing them into a screen that is about to be
    * replaced.
    */
   public boolean bufferBarcodes = false;
   /**
    * Set by onFormPost when it refuses a post because canPost is false. onBarcodeRead clears it
    * before setText and reads it afterwards to learn whether that barcode's post was refused.
    */
   public boolean barcodePostIgnored = false;
   /**
    * Allows one outstanding form post. Cleared when a post is sent and while connect runs; set
    * again by a new screen, the update callbacks, onError and connect's finally block.
    */
   public boolean canPost = false;
   public boolean backEnabledOnReconnect = true;
   /**
    * Two-press confirmation for the back key: the first press sets it and shows a warning, the
    * second one acts. Each accepted post and each connect clears it.
    */
   public boolean backPending = false;
   public LoginInfo loginInfo;
   public ResourceManager resourceManager;
   public TreeHolder extraInfoHolder;
   public ScreenLayout screenView;
   public LoadingView loadingView;
   public ScrollTextView errorView;
   public UpdateManager updateManager;
   /**
    * True from initialize until the first onScreenLoaded and false afterwards. handleBackKey
    * treats the time it is true as start-up, where back asks for a second press before reconnect
    * runs.
    */
   public boolean connected = false;
   public boolean connecting = false;
   /**
    * Read and cleared only by message 8, where true clears the loading text and hides the spinner.
    */
   public boolean formPostPending = false;
   public boolean serverVersionInvalid = false;
   /**
    * Filled once in initialize from the latency preferences. When no time is stored, latencyTimeMs
    * is 300.
    */
   public boolean latencyTesting = false;
   public boolean latencyDisplayResponse = false;
   public boolean latencyModeIsDefault = true;
   public long latencyTimeMs = 0L;

   /**
    * Null unless both ValtaLor preferences were enabled when initialize ran.
    */
   public ExtraInfoRegistry getExtraInformationRegistrar() {
      return this.extraInfoHolder.registry;
   }

   /**
    * Only builds the view. handler, the child views and the managers stay null until initialize
    * runs, so initialize must come before any message, post, barcode or key event.
    */
   public ClientLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   /**
    * handler is created with the calling thread's Looper, so this must run on a thread that has
    * one, normally the main thread. Messages posted later from worker threads are then handled on
    * that thread. Calling order inside matters: screenView must be set before getHelper is used
    * for the update manager.
    */
   public final void initialize(File directory, Activity activity) {
      this.connected = true;
      this.context = this.getContext();
      Context context = this.getContext();
      ResourceManager resourceManager = new ResourceManager();
      resourceManager.pendingCount = 0;
      resourceManager.sessions = new TreeMap<>();
      new TreeMap<>();
      resourceManager.activeSessions = new ArrayList<>();
      resourceManager.context = context;
      // Resource settings live in a SQLite database named client_settings at schema version 5.
      // getWritableDatabase opens or creates it right away and runs the helper's create or upgrade
      // step on the calling thread when needed.
      SystemSettingsManager settingsManager = new SystemSettingsManager(context, 0);
      resourceManager.storage = settingsManager;
      Context dbContext = (Context) settingsManager.context;
      SQLiteOpenHelper dbHelper = new ResourceDbHelper(dbContext, "client_settings", null, 5);
      settingsManager.dbHelper = dbHelper;
      settingsManager.database = dbHelper.getWritableDatabase();
      resourceManager.cacheDir = directory;
      // The resource manager owns this horizontal download dialog. Its Handler is bound to the
      // resource manager as callback, so messages for the dialog go there and not to
      // handleMessage.
      ProgressDialog progressDialog = new ProgressDialog(context);
      resourceManager.progressDialog = progressDialog;
      progressDialog.setMessage("Downloading resources");
      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      resourceManager.handler = new Handler(resourceManager);
      this.resourceManager = resourceManager;
      ScreenLayout screenLayout = new ScreenLayout(context);
      // The listener list starts empty; this layout is added to it after the layout manager is
      // attached, so the screen layout can call back into this object.
      ArrayList layoutListeners = screenLayout.listeners = new ArrayList<>();
      screenLayout.setBackgroundResource(R.color.client_background);
      screenLayout.getAnimation();
      screenLayout.context = context;
      screenLayout.resourceManager = resourceManager;
      screenLayout.activity = activity;
      // The layout manager gathers rendering settings for the screen layout: control map, density
      // and colors, sounds, number separators, image quality and a drawable cache.
      LayoutManager layoutManager = new LayoutManager();
      layoutManager.controls = new TreeMap<>();
      DensityScale style = new DensityScale();
      layoutManager.densityScale = style;
      layoutManager.resourceManager = resourceManager;
      layoutManager.screenLayout = screenLayout;
      Context screenContext = screenLayout.getContext();
      Resources resources = screenContext.getResources();
      Context soundContext = screenLayout.getContext();
      FunctionKeyStore sounds = new FunctionKeyStore();
      sounds.a = null;
      HashMap soundIds = new HashMap<>();
      sounds.b = soundIds;
      SettingsStore soundSettings = new SoundSettings(soundContext);
      soundContext.getResources();
      // Up to 4 simultaneous streams on the music stream. A sound turned
      // off in the preferences is never loaded, so its file name is missing from soundIds.
      sounds.a = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
      if (soundSettings.getBoolean("preferences_sounds_success", true)) {
         // SoundPool.load returns the sample id at once and decodes in the background, so a sound
         // played right after start-up may not be ready yet.
         soundIds.put("success.wav", ((SoundPool) sounds.a).load(soundContext, R.raw.success, 1));
      }

      if (soundSettings.getBoolean("preferences_sounds_failure", true)) {
         soundIds.put("failure.wav", ((SoundPool) sounds.a).load(soundContext, R.raw.failure, 1));
      }

      layoutManager.sounds = sounds;
      // Sizes are raw pixels: a 720x1280 display at density 2.0 stores 720, 1280 and 2.0.
      DisplayMetrics displayMetrics = resources.getDisplayMetrics();
      style.density = displayMetrics.density;
      style.borderColor = Color.LTGRAY;
      style.screenWidth = displayMetrics.widthPixels;
      style.screenHeight = displayMetrics.heightPixels;
      Resources.Theme theme = screenContext.getTheme();
      // With no AttributeSet, the values come from the theme alone. Index 1 is the text appearance
      // resource, -1 when the theme sets none; each TypedArray is recycled once read, as the
      // platform requires.
      TypedArray themeAttributes = theme.obtainStyledAttributes(null, AttributeIds.THEME, -1, 0);
      int resourceId = themeAttributes.getResourceId(1, -1);
      themeAttributes.recycle();
      // Without a text appearance, the font sizes and colors keep DensityScale's initial values.
      // With one, a missing entry falls back to 14 for the default size, 20 for titles and the
      // app's color resources for the three colors.
      if (resourceId != -1) {
         TypedArray textAttributes = theme.obtainStyledAttributes(resourceId, AttributeIds.TEXT_APPEARANCE);
         style.defaultFontSize = textAttributes.getInt(2, 14);
         style.focusTextColor = textAttributes.getColor(0, resources.getColor(R.color.text_highlight));
         style.titleSize = textAttributes.getInt(1, 20);
         style.textColor = textAttributes.getColor(3, resources.getColor(R.color.text_primary));
         style.rowTextColor = textAttributes.getColor(4, resources.getColor(R.color.text_secondary));
         textAttributes.recycle();
      }

      Context regionalContext = screenLayout.getContext();
      SettingsStore regionalSettings = new RegionalSettings(regionalContext);
      boolean overrideSeparators = regionalSettings.getBoolean("preferences_decimal_separator_override_system_default", false);
      String decimalValue = regionalSettings.settings.getProperty("preferences_decimal_separator_value", null);
      String groupValue = regionalSettings.settings.getProperty("preferences_group_separator_value", null);
      // With the override on, only the first character of each preference counts: decimal "," and
      // group "." give ',' and '.'. An empty or missing value leaves that separator as the layout
      // manager had it.
      if (overrideSeparators) {
         if (decimalValue != null && decimalValue.length() > 0) {
            layoutManager.decimalSeparator = decimalValue.charAt(0);
         }

         if (groupValue != null && groupValue.length() > 0) {
            layoutManager.groupingSeparator = groupValue.charAt(0);
         }
      } else {
         DecimalFormatSymbols symbols = new DecimalFormatSymbols();
         layoutManager.decimalSeparator = symbols.getDecimalSeparator();
         layoutManager.groupingSeparator = symbols.getGroupingSeparator();
      }

      Context appearanceContext = screenLayout.getContext();
      layoutManager.imageQuality = new DeviceAppearanceSettings(appearanceContext).getInt(0, "preferences_appearance_image_quality");
      // Whether or not the new layout manager already made a drawable cache, it starts empty here.
      HashMap cache = layoutManager.drawables;
      if (cache == null) {
         layoutManager.drawables = new HashMap<>();
      } else {
         cache.clear();
      }

      screenLayout.helper = layoutManager;
      new Handler(screenLayout);
      this.screenView = screenLayout;
      layoutListeners.add(this);
      // Binding the Handler to this object routes every postMessage and postEmptyMessage to
      // handleMessage on the thread running initialize.
      this.handler = new Handler(this);
      // The loading view shows a centered spinner with text to its right and a cancel hint in the
      // bottom-right corner.
      LoadingView loadingView = new LoadingView(context);
      RelativeLayout layout = new RelativeLayout(context);
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.gravity = Gravity.CENTER;
      layout.setLayoutParams(layoutParams);
      ProgressBar progressBar = new ProgressBar(context);
      loadingView.progressBar = progressBar;
      // Ids 1 and 2 only need to be unique inside this RelativeLayout, so the rules below can
      // point at the spinner.
      progressBar.setId(1);
      progressBar.setIndeterminate(true);
      layout.addView(progressBar);
      TextView messageView = new TextView(context);
      loadingView.messageView = messageView;
      messageView.setId(2);
      messageView.setText("Loading...");
      messageView.setTextSize(15.0F);
      // 8 dp left padding, rounded to pixels: density 1.5 gives 12 px.
      messageView.setPadding(Math.round(loadingView.getResources().getDisplayMetrics().density * 8.0F), 0, 0, 0);
      RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      // The text sits right of the spinner and centered on it.
      messageParams.addRule(RelativeLayout.RIGHT_OF, progressBar.getId());
      messageParams.addRule(RelativeLayout.CENTER_VERTICAL, progressBar.getId());
      layout.addView(messageView, messageParams);
      loadingView.addView(layout);
      TextView cancelHint = new TextView(context);
      cancelHint.setText("(Press back to cancel)");
      FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      hintParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
      cancelHint.setLayoutParams(hintParams);
      cancelHint.setTextSize(12.0F);
      loadingView.addView(cancelHint);
      this.loadingView = loadingView;
      Context errorContext = this.getContext();
      // The error view scrolls both ways and wraps its text over many lines.
      ScrollTextView errorView = new ScrollTextView(errorContext);
      errorView.setVerticalScrollBarEnabled(true);
      errorView.setHorizontalScrollBarEnabled(true);
      TextView errorText = new TextView(errorContext);
      errorView.textView = errorText;
      errorView.addView(errorText);
      errorText.setSingleLine(false);
      // 20 dp of padding on each side, cut to an int: density 1.5 gives 30 px, density 2.625 gives
      // 52 px.
      int padding = (int) (errorContext.getResources().getDisplayMetrics().density * 20.0F);
      errorText.setPadding(padding, padding, padding, padding);
      this.errorView = errorView;
      // getHelper reads from screenView, so it must follow the assignment of screenView above.
      ClientHelper helper = this.getHelper();
      this.updateManager = new UpdateManager(context, helper);
      // Both this layout and the activity get every update callback. The cast throws
      // ClassCastException unless the activity implements UpdateListener.
      this.updateManager.listeners.add(this);
      this.updateManager.listeners.add((UpdateListener) activity);
      // The holder always exists, but message 2 and handleExtraInformation do nothing for scanners
      // while its registry is null.
      TreeHolder treeHolder = new TreeHolder();
      SettingsStore setting = new ValtalorScannerSettings(context);
      if (setting.getBoolean("preferences_valtalor_scanner_enabled", false) && setting.getBoolean("preferences_valtalor_show_extra_display_info_enabled", false)) {
         ItemList registry = new ItemList();
         registry.items = new ArrayList<>();
         treeHolder.registry = registry;
      }

      this.extraInfoHolder = treeHolder;
      LatencySettings latencySettings = new LatencySettings(context);
      this.latencyTesting = latencySettings.getBoolean("preferences_testing_latency_enabled", false);
      this.latencyDisplayResponse = latencySettings.getBoolean("preferences_testing_latency_display_response_time_enabled", false);
      String str = this.context.getString(R.string.preferences_testing_latency_mode_defaultvalue);
      // latencyModeIsDefault is true when the stored mode equals the default resource string
      // ignoring case, and also when no mode is stored.
      this.latencyModeIsDefault = latencySettings.settings.getProperty("preferences_testing_latency_mode", str).equalsIgnoreCase(this.context.getString(R.string.preferences_testing_latency_mode_defaultvalue));
      long latencyTime = 300L;
      String value = String.valueOf(latencyTime);
      // A stored value that is not a whole number makes Long.parseLong throw NumberFormatException
      // out of initialize.
      this.latencyTimeMs = Long.parseLong(latencySettings.settings.getProperty("preferences_testing_latency_time", value));
      this.timingSettings = new DeviceConnectionSettings(context);
      // This order fixes the child indices: 0 loading, 1 screen, 2 error.
      super.addView(this.loadingView);
      super.addView(this.screenView);
      super.addView(this.errorView);
   }

   /**
    * handleUpdateInformation calls this with the pending update message. It reports action 12
    * (error title, result 10), shows the text in the error view and reopens posting so the user
    * can go on.
    */
   @Override
   public final void onError(String errorMsg) {
      FileLog.error("ClientLayout", "Display error message. The Error is: " + errorMsg);
      this.notifyStatus(12, errorMsg);
      this.errorView.setText(errorMsg);
      super.setDisplayedChild(2);
      this.canPost = true;
   }

   /**
    * Every update callback reopens posting and hands the layout manager a named event with the
    * "dubbleclick" argument; the event name, not the callback name, is what the layout manager
    * gets.
    */
   @Override
   public final void onHasUpdate() {
      FileLog.debug("ClientLayout", "Auto update. Finished downloading files.");
      this.canPost = true;
      ((LayoutManager) this.getHelper()).dispatchEvent("DownloadFinished", "dubbleclick", "");
   }

   /**
    * Dispatches UpdateError; handleUpdateInformation does not call it.
    */
   @Override
   public final void onCancelDownload() {
      FileLog.error("ClientLayout", "Auto update. Failed!");
      this.canPost = true;
      ((LayoutManager) this.getHelper()).dispatchEvent("UpdateError", "dubbleclick", "");
   }

   @Override
   public final void onDownloadFiles() {
      FileLog.debug("ClientLayout", "Auto update. APK installation started.");
      this.canPost = true;
      ((LayoutManager) this.getHelper()).dispatchEvent("ApkInstallStarted", "dubbleclick", "");
   }

   /**
    * handleUpdateInformation calls this for the CancelDownload state, so the layout manager
    * receives DownloadCancelled.
    */
   @Override
   public final void onNoUpdate() {
      FileLog.debug("ClientLayout", "Auto update. Download was cancelled.");
      this.canPost = true;
      ((LayoutManager) this.getHelper()).dispatchEvent("DownloadCancelled", "dubbleclick", "");
   }

   /**
    * handleUpdateInformation calls this for NotifyCheckingForUpdate, so that state reaches the
    * layout manager as DoCheckForUpdate.
    */
   @Override
   public final void onStartInstall() {
      FileLog.debug("ClientLayout", "Auto update. Checking for update.");
      this.canPost = true;
      ((LayoutManager) this.getHelper()).dispatchEvent("DoCheckForUpdate", "dubbleclick", "");
   }

   @Override
   public final void onCheckingForUpdate() {
      FileLog.debug("ClientLayout", "Auto update. Installation finished.");
      this.canPost = true;
      ((LayoutManager) this.getHelper()).dispatchEvent("InstallFinished", "dubbleclick", "");
   }

   /**
    * Translates numbered actions, shared with handleMessage, into changes on the hosting activity,
    * which must be a BaseEClientActivity. With no host attached nothing happens at all. The
    * orientation is recorded on every call before the action runs.
    */
   public final void notifyStatus(int action, Object value) {
      if (this.activityHost != null) {
         BaseEClientActivity baseEClientActivity = (BaseEClientActivity) this.activityHost;
         baseEClientActivity.orientation = baseEClientActivity.getResources().getConfiguration().orientation;
         // The busy dialog is cancelled on leaving, except after a progress dialog was scheduled.
         boolean cancelBusy = true;

         try {
            switch (action) {
            // Only logs.
            case 1:
               FileLog.debug("BaseEClientActivity", "Connected");
               break;
            case 2:
               // An AuthFailure sets result 10; any other value sets RESULT_OK.
               if (value != null && value instanceof AuthFailure) {
                  FileLog.error("BaseEClientActivity", "Client error, show login dialog again");
                  baseEClientActivity.setResult(10);
               } else {
                  baseEClientActivity.setResult(Activity.RESULT_OK);
               }

               // setResult runs first so the result chosen above is what finishing the activity
               // delivers.
               baseEClientActivity.finishDisconnected();
               break;
            // Error state: cancels the busy dialog, clears the current screen, shows the error
            // title and the close item, hides the up arrow and the menu; an Exception value is
            // logged.
            case 4:
               BaseEClientActivity.busyCancelled = true;
               baseEClientActivity.loadingDialog.cancel();
               baseEClientActivity.authStarted = true;
               baseEClientActivity.setCurrentScreen(null);
               baseEClientActivity.state.setTitle(baseEClientActivity.getResources().getString(R.string.error));
               ((ActionBar) baseEClientActivity.state.actionBar).setDisplayHomeAsUpEnabled(false);
               baseEClientActivity.state.setCloseVisible(true);
               baseEClientActivity.state.setMenuVisible(false);
               if (value instanceof Exception) {
                  BaseEClientActivity.logError("Client error, will disconnect", (Exception) value);
               }
               break;
            // Hands the new screen to the activity; null clears it.
            case 5:
               BaseEClientActivity.busyCancelled = true;
               baseEClientActivity.loadingDialog.cancel();
               baseEClientActivity.authStarted = true;
               if (value == null) {
                  baseEClientActivity.setCurrentScreen(null);
               } else {
                  baseEClientActivity.setCurrentScreen((DataItem) value);
               }
               break;
            // Used while reconnecting: only the title goes back to the app name.
            case 7:
               baseEClientActivity.state.setTitle(baseEClientActivity.getResources().getString(R.string.app_name));
               break;
            // Visible post: the progress dialog is scheduled to appear after ProgressDialogDelay
            // ms. cancelBusy is false so the finally block does not cancel it at once.
            case 8:
               if (baseEClientActivity.authStarted) {
                  FileLog.debug("BaseEClientActivity", "Should not be here!");
               }

               FileLog.debug("BaseEClientActivity", "Form post");
               cancelBusy = false;
               BaseEClientActivity.busyCancelled = false;
               baseEClientActivity.mainHandler.postDelayed(baseEClientActivity.startupRunnable, baseEClientActivity.getApplicationContext().getResources().getInteger(R.integer.ProgressDialogDelay));
               baseEClientActivity.setBusy(false);
               break;
            // Silent post: marks the activity busy without scheduling a dialog.
            case 9:
               FileLog.debug("BaseEClientActivity", "Silent Form post (Not showing any feedback to the user. E.g. not showing any progress dialog)");
               baseEClientActivity.setBusy(true);
               break;
            // Loading screen: schedules the delayed dialog like action 8 and resets the action bar
            // to the plain start-up look.
            case 11:
               cancelBusy = false;
               BaseEClientActivity.busyCancelled = false;
               baseEClientActivity.mainHandler.postDelayed(baseEClientActivity.startupRunnable, baseEClientActivity.getApplicationContext().getResources().getInteger(R.integer.ProgressDialogDelay));
               baseEClientActivity.setCurrentScreen(null);
               ((ActionBar) baseEClientActivity.state.actionBar).setDisplayHomeAsUpEnabled(false);
               baseEClientActivity.state.setCloseVisible(true);
               baseEClientActivity.state.setMenuVisible(false);
               baseEClientActivity.state.setTitle(baseEClientActivity.getResources().getString(R.string.app_name));
               break;
            // Same error state as action 4 and also sets result 10, which action 2 uses for an
            // authentication failure.
            case 12:
               BaseEClientActivity.busyCancelled = true;
               baseEClientActivity.loadingDialog.cancel();
               baseEClientActivity.authStarted = true;
               baseEClientActivity.setCurrentScreen(null);
               baseEClientActivity.state.setTitle(baseEClientActivity.getResources().getString(R.string.error));
               ((ActionBar) baseEClientActivity.state.actionBar).setDisplayHomeAsUpEnabled(false);
               baseEClientActivity.state.setCloseVisible(true);
               baseEClientActivity.state.setMenuVisible(false);
               if (value instanceof Exception) {
                  BaseEClientActivity.logError("Client error, will disconnect", (Exception) value);
               }

               baseEClientActivity.setResult(10);
               break;
            // Actions without a case, such as 6 sent by handleMessage, get only the finally step.
            default:
               break;
            }
         } finally {
            // Runs after every action, even a throwing one. authStarted ends false each time, so
            // the true set by actions 4, 5 and 12 holds only while the switch runs.
            if (cancelBusy) {
               BaseEClientActivity.busyCancelled = true;
               baseEClientActivity.loadingDialog.cancel();
            }

            baseEClientActivity.authStarted = false;
         }
      }

   }

   /**
    * Builds <httpsLogin version="1"> holding the first loginInformation and the first
    * terminalinformation element. Each is copied with importNode because a DOM node cannot be
    * appended to a different document. Any failure is logged and null is returned.
    */
   public static Document createHttpsLoginDocument(LoginInfo loginInfo, TerminalInfo terminalInfo) {
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         DocumentBuilder builder = factory.newDocumentBuilder();
         Document document = builder.newDocument();
         Element root = document.createElement("httpsLogin");
         root.setAttribute("version", "1");
         Document loginInfoDoc = loginInfo.buildLoginXml();
         NodeList loginInformationNodes = loginInfoDoc.getElementsByTagName("loginInformation");
         Element loginInformation = (Element) loginInformationNodes.item(0);
         Document terminalInfoDoc = terminalInfo.buildDocument();
         NodeList terminalInformationNodes = terminalInfoDoc.getElementsByTagName("terminalinformation");
         Element terminalInformation = (Element) terminalInformationNodes.item(0);
         Node loginInformationNode = document.importNode(loginInformation, true);
         Node terminalInformationNode = document.importNode(terminalInformation, true);
         root.appendChild(loginInformationNode);
         root.appendChild(terminalInformationNode);
         document.appendChild(root);
         return document;
      } catch (Exception e) {
         FileLog.errorWithException("ClientLayout", "Failed to createHttpsLoginDocument", e);
         return null;
      }
   }

   /**
    * Builds <infoPost
    * resendform="false"><openidinformation><updatetoken>token</updatetoken></openidinformation></infoPost>.
    * A null or empty token leaves updatetoken empty. Only builder creation throws; a failure while
    * adding the token is logged and the document comes back without it.
    */
   public static Document createOpenIdDocument(String refreshToken) throws ParserConfigurationException {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = dbf.newDocumentBuilder();
      Document openIdDocument = builder.newDocument();
      Element rootElement = openIdDocument.createElement("infoPost");
      rootElement.setAttribute("resendform", "false");
      openIdDocument.appendChild(rootElement);
      Element openIdInformation = openIdDocument.createElement("openidinformation");
      rootElement.appendChild(openIdInformation);

      try {
         Element updateTokenElement = openIdDocument.createElement("updatetoken");
         if (refreshToken != null && !refreshToken.isEmpty()) {
            updateTokenElement.setTextContent(refreshToken);
         }

         openIdInformation.appendChild(updateTokenElement);
      } catch (Exception e) {
         FileLog.error("OpenIdHelper", "Error in addUpdateTokenElement(). Exception: " + e.toString());
      }

      return openIdDocument;
   }

   /**
    * synchronized, so posts from the UI and scanner threads check and clear canPost one at a time
    * and only one post is outstanding. The write runs on its own thread, so errors raised there
    * never reach this catch; it covers building the message and starting the thread.
    */
   public final synchronized void onFormPost(EventPost event) {
      if (this.disconnected) {
         return;
      }

      FileLog.debug("ClientLayout", "FormPost '" + (event.eventName != null ? event.eventName : "") + "'");
      if (this.canPost) {
         this.barcodePostIgnored = false;
         this.lastFormPost = event;
         this.canPost = false;
         this.backPending = false;
         // Records when the post was accepted.
         this.formPostTime = Calendar.getInstance().getTime();
         FileLog.verboseBarcode("onFormPost: set _doBufferBarcodes = true");
         this.bufferBarcodes = true;

         try {
            String serverMessage = event.toString();
            FileLog.debug("ClientLayout", "FormPost, sending to server:\n" + serverMessage);
            ServerStream stream = this.connection;
            DocumentReadListener listener = new DocumentReadListener(this);
            new Thread(new StreamWriteTask(stream, serverMessage, listener, 2)).start();
            // Message 8 restarts the scanner session and lets the activity schedule its progress
            // dialog on the handler thread.
            this.postEmptyMessage(8);
         } catch (Exception e) {
            if (!this.disconnected) {
               this.lastFormPost = event;
               FileLog.debug("ClientLayout", "beginReconnect requested from onFormPost");
               // beginReconnect shows the reconnecting text and starts the reconnect thread with
               // the exception.
               this.beginReconnect(e);
            }
         }

         return;
      }

      // Refused because a post is still waiting for its reply: the flag tells onBarcodeRead to
      // queue the barcode, and the user sees a please-wait toast.
      this.barcodePostIgnored = true;
      FileLog.debug("Barcode", "Ignoring upcoming barcodes, use barcode buffer instead");
      this.showMessageResource(R.string.WorkingPleaseWait);
      FileLog.debug("ClientLayout", "Ignoring event '" + (event.eventName != null ? event.eventName : "") + "' posting is currently disabled!");
   }

   /**
    * canPost is set before a queued barcode is replayed, so setText on the new screen can lead to
    * a fresh post. bufferBarcodes is cleared in finally even when notifying or replaying throws.
    * Example: barcodes A and B queued during one post; this screen gets A, and B waits in the
    * queue for a later screen load.
    */
   public final void onScreenLoaded(DataItem screen) {
      try {
         this.currentScreen = screen;
         this.canPost = true;
         this.connected = false;
         FileLog.debug("ClientLayout", "New screen '" + screen.getName() + "'");
         this.notifyStatus(5, screen);
         LinkedList buffer = this.barcodeBuffer;
         // A queued barcode takes priority over the automatic post of an invisible screen.
         if (buffer.peek() != null) {
            FileLog.verboseBarcode("onLoadScreenDone: Buffered barcode found, fires scanner event from buffer.");
            this.currentScreen.setText((String) buffer.poll());
         } else if (!screen.isVisible()) {
            String name = screen.getName();
            if (!name.startsWith(AutoUpdateUtil.screenPrefix)) {
               handler.sendMessageDelayed(handler.obtainMessage(10, "AutoPost"), 10);
            }
         }
      } finally {
         FileLog.verboseBarcode("onLoadScreenDone: set _doBufferBarcodes = false");
         this.bufferBarcodes = false;
      }
   }

   /**
    * Returns false only when posting stays blocked for the whole wait. A missing screen and a
    * parser configuration failure are logged and still return true.
    */
   public final boolean postRefreshToken(String refreshToken) {
      try {
         if (!this.canPost) {
            // Waits up to about two seconds for another post to finish.
            for (int attempt = 0; attempt <= 200; attempt++) {
               // Each pass sleeps 10 ms; attempt runs 0 to 200, so false comes after about 201
               // sleeps, roughly 2 s. An interrupt is logged and the loop goes on.
               try {
                  Thread.sleep(10L);
                  if (this.canPost) {
                     break;
                  }

                  if (attempt >= 200) {
                     FileLog.debug("ClientLayout", "Posting refresh token not possible, another thread is posting. Will try again later.");
                     return false;
                  }
               } catch (InterruptedException e) {
                  FileLog.error("ClientLayout", "Unexpected exception. The message is: " + e.getMessage());
               }
            }
         }

         Document document = createOpenIdDocument(refreshToken);
         DataItem screen = this.screenView.screen;
         if (screen == null) {
            FileLog.warn("ScreenLayout", "No active screen. Information event is ignored.");
            return true;
         }

         // The current screen takes the token document as an information event.
         screen.readXml(document, false, true);
         return true;
      } catch (ParserConfigurationException e) {
         FileLog.error("ClientLayout", "Unexpected exception. The message is: " + e.getMessage());
         return true;
      }
   }

   /**
    * Three outcomes: queued while a post waits for its screen, written into the current screen, or
    * queued when there is no screen or its post was refused. Only the first case checks the
    * 100-entry limit.
    */
   @Override
   public final void onBarcodeRead(String barcode) {
      this.barcodePostIgnored = false;
      FileLog.debug("Barcode", "fireScannerEvent(data='" + barcode + "' force='true')");
      if (this.bufferBarcodes) {
         int bufferCount = this.barcodeBuffer.size();
         // With 100 queued, this barcode is dropped and a task runs on the main thread instead.
         if (this.barcodeBufferSize <= bufferCount) {
            FileLog.warn("Barcode", "fireScannerEvent: Barcode buffer full.");
            Handler handler = new Handler(Looper.getMainLooper());
            ClientLayoutTask task = new ClientLayoutTask(this, 0);
            handler.post(task);
         } else {
            FileLog.verboseBarcode("fireScannerEvent: _doBufferBarcodes = true >>> Adding to barcode buffer.");
            this.barcodeBuffer.addLast(barcode);
         }

      } else {
         ScreenLayout screenLayout = this.screenView;
         DataItem currentDataItem = screenLayout.screen;
         if (currentDataItem != null) {
            // setText may lead to onFormPost, which sets barcodePostIgnored when posting is
            // disabled; the check below then keeps the barcode for the next screen.
            currentDataItem.setText(barcode);
            if (!this.barcodePostIgnored) {
               return;
            }

            FileLog.debug("Barcode", "Previously sent barcode was ignored. Use the barcode buffer instead");
            FileLog.verboseBarcode("fireScannerEvent: _doBufferBarcodes = false && force = true && barcodeHandled = true && _barcodePostIgnored = true >>> Adding to barcode buffer.");
         } else {
            FileLog.warn("ScreenLayout", "No active screen scanner event is ignored");
            FileLog.verboseBarcode("fireScannerEvent: _doBufferBarcodes = false && force = true && barcodeHandled = false >>> Adding to barcode buffer.");
         }

         this.barcodeBuffer.addLast(barcode);
      }
   }

   /**
    * Runs on the thread whose Looper created handler. Returning false for an unknown number leaves
    * the message to Handler's own handleMessage, as Handler.Callback defines.
    */
   @Override
   public final boolean handleMessage(Message msg) {
      String emptyText = "";
      switch (msg.what) {
      case 1: {
         this.notifyStatus(1, this.serverInfo);
         // The reader thread starts before this message is posted, so the first screen may
         // already be shown (messages 6 and 7 show child 0 before every connect); it stays.
         if (super.getDisplayedChild() == 1) {
            return true;
         }
         // Without a screen yet, the activity gets the loading look through action 11 and the
         // loading text is shown.
         String loadingText = this.getContext().getString(R.string.loading);
         this.notifyStatus(11, null);
         LoadingView loading = this.loadingView;
         if (loadingText != null) {
            loading.messageView.setText(loadingText);
            // The text is shown without a spinner.
            loading.progressBar.setVisibility(View.INVISIBLE);
         } else {
            loading.messageView.setText("");
            loading.progressBar.setVisibility(View.INVISIBLE);
         }

         super.setDisplayedChild(0);
         return true;
      }
      // Notifies the activity, then shows a disconnect screen on every registered ValtaLor
      // scanner. The registry exists only when both ValtaLor preferences were on in initialize.
      case 2: {
         this.notifyStatus(2, msg.obj);
         TreeHolder holder = this.extraInfoHolder;
         if (holder != null) {
            ItemList registry = holder.registry;
            if (registry != null) {
               for (ExtraInfoItem item : (ArrayList<ExtraInfoItem>) registry.items) {
                  // The cast assumes every registry item is a ValtaLorScanner.
                  ValtaLorScanner scanner = (ValtaLorScanner) item;
                  RefreshType refreshType = RefreshType.FULL_REFRESH;
                  PgTemplateField[] fields;
                  try {
                     // Two fixed template fields make up the disconnect screen sent to each
                     // scanner.
                     fields = new PgTemplateField[]{new PgTemplateField(1, "", "Astro WMS\u00ae"), new PgTemplateField(2, "", "Example Vendor")};
                  } catch (Exception e) {
                     FileLog.errorWithException("l", "Error in getTemplateFieldsForServerDisconnect()", e);
                     fields = null;
                  }

                  PgScreenData screenData;
                  if (fields == null) {
                     screenData = null;
                  } else {
                     screenData = new PgScreenData("PG2", fields, refreshType);
                  }

                  if (screenData == null) {
                     continue;
                  }

                  // Feedback is sent before the screen for every scanner that got screen data.
                  scanner.sendFeedback(3);
                  scanner.sendScreen(screenData);
               }
            }
         }

         return true;
      }
      // msg.obj must be an Exception or the cast throws; its text is shown in the error view,
      // child 2.
      case 4:
         this.notifyStatus(4, msg.obj);
         Exception error = (Exception) msg.obj;
         this.notifyStatus(4, error);
         this.errorView.setText(error.toString());
         super.setDisplayedChild(2);
         return true;
      case 5:
         try {
            // The screen is rebuilt only when no update error is pending. Otherwise the screen
            // child still shows its old content and message 13 reports the error.
            if (this.updateManager.pendingMessage.isEmpty()) {
               this.screenView.createScreen(this.serverInfo, (Document) msg.obj);
            }

            if (super.getDisplayedChild() != 1) {
               super.setDisplayedChild(1);
            }

            this.handleExtraInformation((Document) msg.obj);
            Document document = (Document) msg.obj;
            if (document == null) {
               return true;
            }

            Element element = XmlUtils.findFirstElement(document, "UpdateInformation");
            if (element == null) {
               return true;
            }

            // For these five update states, message 13 runs handleUpdateInformation 2000 ms later,
            // so the new screen is shown before the update step starts.
            UpdateState state = (UpdateState) XmlUtils.getEnumAttr(element, "status", UpdateState.class, UpdateState.None);
            if (state != UpdateState.NotifyCheckingForUpdate && state != UpdateState.HasUpdate && state != UpdateState.DownloadFiles && state != UpdateState.StartInstall && state != UpdateState.CancelDownload) {
               return true;
            }

            handler.sendMessageDelayed(handler.obtainMessage(13, msg.obj), 2000);
         } catch (Exception e) {
            this.notifyStatus(4, e);
            this.notifyStatus(4, e);
            this.errorView.setText(e.toString());
            super.setDisplayedChild(2);
         }

         return true;
      case 6:
         // Connecting text with spinner; notifyStatus has no case 6 and only cancels the busy
         // dialog.
         this.showProgressMessage(this.getContext().getString(R.string.connecting));
         this.notifyStatus(6, null);
         return true;
      case 7:
         // Text is the reconnecting resource plus attempt/maximum, e.g. "<reconnecting> 1/10".
         this.showProgressMessage(this.getContext().getString(R.string.reconnecting) + " " + this.reconnectAttempt + "/" + this.maxReconnects);
         this.notifyStatus(7, null);
         return true;
      // Restarts scannerSession with state 1 on every form post, stopping it first when StringHelpers.isRunning
      // accepts its current state.
      case 8:
         if (this.scannerSession != null) {
            if (StringHelpers.isRunning(this.scannerSession.state)) {
               this.scannerSession.stop();
            }

            SessionTimer session = this.scannerSession;
            session.state = 1;
            session.start();
         }

         this.notifyStatus(8, msg.obj);
         // When set, the loading text is cleared and the spinner hidden.
         if (this.formPostPending) {
            this.showProgressMessage((String) null);
            this.formPostPending = false;
         }

         return true;
      case 9:
         this.notifyStatus(9, msg.obj);
         return true;
      // Sent by onScreenLoaded with "AutoPost" as obj, so both arguments are "AutoPost" then.
      // currentScreen must be non-null.
      case 10: {
         DataItem screen = this.currentScreen;
         Object value = msg.obj;
         screen.setAttribute(value != null ? value.toString() : emptyText, "AutoPost");
         return true;
      }
      case 12:
         this.notifyStatus(12, msg.obj);
         // msg.obj must be non-null; its text is shown in the error view.
         String errorMessage = msg.obj.toString();
         this.notifyStatus(12, errorMessage);
         this.errorView.setText(errorMessage);
         super.setDisplayedChild(2);
         return true;
      case 13:
         this.handleUpdateInformation((Document) msg.obj);
         return true;
      default:
         return false;
      }
   }

   /**
    * Passes the first V1EXTRAINFO element, if any, to every registered scanner. Each scanner is
    * handled on its own: an exception is logged and the loop moves to the next one.
    */
   public final void handleExtraInformation(Document document) {
      Element extraInfo;
      if (document == null) {
         extraInfo = null;
      } else {
         extraInfo = XmlUtils.findFirstElement(document, "V1EXTRAINFO");
      }

      if (extraInfo != null) {
         TreeHolder holder = this.extraInfoHolder;
         if (holder != null) {
            ItemList registry = holder.registry;
            if (registry != null) {
               for (ExtraInfoItem item : (ArrayList<ExtraInfoItem>) registry.items) {
                  ValtaLorScanner scanner = (ValtaLorScanner) item;
                  try {
                     scanner.updateExtraInfo(extraInfo);
                     String feedbackType = XmlUtils.getAttrOrDefault(extraInfo, "feedbackType", "");
                     // "Success" sends feedback 1 and "Error" sends 2; any other feedback type
                     // sends none.
                     if (feedbackType.equals("Success") || feedbackType.equals("Error")) {
                        String type = XmlUtils.getAttrOrDefault(extraInfo, "feedbackType", "");
                        scanner.sendFeedback(type.equals("Success") ? 1 : type.equals("Error") ? 2 : 4);
                     }

                     // doubleClickButton is static and shared by all scanners: cleared for each
                     // one, then set to btnName when the first V1ACTION child has actionType
                     // DoubleClick, e.g. btnName="F5" leaves "F5".
                     ValtaLorScanner.doubleClickButton = "";
                     Element action = XmlUtils.findFirstChildElement(extraInfo, "V1ACTION");
                     if (action == null) {
                        continue;
                     }

                     String actionType = XmlUtils.getAttrOrDefault(action, "actionType", "");
                     String buttonName = XmlUtils.getAttrOrDefault(action, "btnName", "");
                     if (actionType.equals("DoubleClick")) {
                        ValtaLorScanner.doubleClickButton = buttonName;
                     }
                  } catch (Exception e) {
                     FileLog.errorWithException("l", "Error in onSendExtraInformation()", e);
                  }
               }
            }
         }
      }

   }

   /**
    * Acts on the first UpdateInformation element by its status. A pending update error message
    * wins over the status and is reported instead.
    */
   public final void handleUpdateInformation(Document document) {
      Element element;
      if (document == null) {
         element = null;
      } else {
         element = XmlUtils.findFirstElement(document, "UpdateInformation");
      }

      // The update manager gets the current connection settings before any download starts.
      updateManager.connectionConfig = this.connectionConfig;
      boolean empty = updateManager.pendingMessage.isEmpty();
      ArrayList listeners = updateManager.listeners;
      Context updateContext = updateManager.context;
      // Downloads are cleared, every listener gets onError with the message (this layout then
      // shows the error view), and the message is reset so it is reported once.
      if (!empty) {
         AutoUpdateUtil.clearDownloads(updateContext);
         String message = updateManager.pendingMessage;
         for (UpdateListener listener : (ArrayList<UpdateListener>) listeners) {
            listener.onError(message);
         }

         updateManager.pendingMessage = "";
         return;
      }

      UpdateState state = (UpdateState) XmlUtils.getEnumAttr(element, "status", UpdateState.class, UpdateState.None);
      if (state == UpdateState.NotifyCheckingForUpdate) {
         for (UpdateListener listener : (ArrayList<UpdateListener>) listeners) {
            listener.onStartInstall();
         }
      } else if (state == UpdateState.DownloadFiles) {
         if (updateManager.downloading) {
            AsyncTask task = updateManager.downloadTask;
            if (task != null) {
               task.cancel(true);
            }

            updateManager.downloading = false;
         } else {
            AutoUpdateUtil.clearDownloads(updateManager.context);
         }

         AutoUpdateUtil.clearDownloads(updateContext);
         ClientFiles updateFiles = new ClientFiles();
         updateFiles.serverUrl = "";
         try {
            updateFiles.files = new ArrayList<>();
            // A File with an unknown action ends the list: the files read before it are kept.
            updateFiles.serverUrl = XmlUtils.getAttrOrDefault(element.getElementsByTagName("UpdateServer").item(0), "Gen3Url", "");
            NodeList fileNodes = element.getElementsByTagName("File");
            for (int index = 0; index < fileNodes.getLength(); index++) {
               String name = XmlUtils.getAttrOrDefault(fileNodes.item(index), "name", "");
               String baseUrl = XmlUtils.getAttrOrDefault(fileNodes.item(index), "baseUrl", "");
               String action = XmlUtils.getAttrOrDefault(fileNodes.item(index), "action", "");
               updateFiles.files.add(new UpdateFile(name, baseUrl, StringHelpers.parseAutoUpdateAction(action)));
            }
         } catch (Exception e) {
            FileLog.errorWithException("UpdateInformation", "Cannot parse UpdateInformation from server", e);
         }

         AutoUpdateUtil.updating = true;
         // The first file whose name ends with the client APK name, ignoring case, decides:
         // installing from unknown sources enabled (value 1) lets the update go on; disabled or
         // not found stores an error message, reports it and stops.
         for (UpdateFile file : (ArrayList<UpdateFile>) updateFiles.files) {
            if (file.name.toUpperCase().endsWith("x2client.apk".toUpperCase())) {
               try {
                  if (Settings.Secure.getInt(updateContext.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1) {
                     break;
                  }
               } catch (Settings.SettingNotFoundException e) {
                  FileLog.errorWithException("UpdateManager", "Unknown sources settings not found", e);
               }

               updateManager.pendingMessage = updateContext.getString(R.string.update_allow_unknown_sources_message);
               updateManager.reportError();
               return;
            }
         }

         // A new list replaces the old one on each DownloadFiles; only files whose parsed action
         // is 2 join it, and StartInstall later installs this list.
         updateManager.installFiles = Collections.synchronizedCollection(new ArrayList<>());
         for (UpdateFile file : (ArrayList<UpdateFile>) updateFiles.files) {
            if (file.action == 2) {
               updateManager.installFiles.add(new UpdateInfo("", file));
            }
         }

         // The background task receives the whole file list; while a download is marked running, a
         // busy toast is shown instead.
         if (!updateManager.downloading) {
            updateManager.downloading = true;
            (updateManager.downloadTask = new BackgroundTask(updateManager, 0)).execute(updateFiles);
            return;
         }

         Toast.makeText(updateContext, updateContext.getString(R.string.update_download_busy), Toast.LENGTH_SHORT).show();
      } else if (state == UpdateState.CancelDownload) {
         if (updateManager.downloading) {
            AsyncTask task = updateManager.downloadTask;
            if (task != null) {
               task.cancel(true);
            }

            updateManager.downloading = false;
         } else {
            AutoUpdateUtil.clearDownloads(updateManager.context);
         }

         // Every listener gets onNoUpdate, which in this layout dispatches DownloadCancelled.
         for (UpdateListener listener : (ArrayList<UpdateListener>) listeners) {
            listener.onNoUpdate();
         }

         FileLog.info("UpdateManager", "The download process was cancelled by the user.");
      } else if (state == UpdateState.StartInstall) {
         // Installs the list collected by the latest DownloadFiles state.
         updateManager.installFiles(updateManager.installFiles);
      }
   }

   public final void startHeartbeat() {
      this.heartbeatThread = new BackgroundWorker(this, 2);
      this.heartbeatThread.start();
   }

   /**
    * A rejected server version posts message 2, which finishes the activity. After disconnect,
    * message 2 is posted only when the error view is shown; otherwise nothing happens. Anything
    * else starts a new thread for the task.
    */
   public final void reconnect() {
      if (this.serverVersionInvalid) {
         this.serverVersionInvalid = false;
         this.postEmptyMessage(2);
      } else {
         if (this.disconnected) {
            if (this.getCurrentView() == this.errorView) {
               this.postEmptyMessage(2);
            }

            return;
         }

         Thread thread = new Thread(new ClientLayoutTask(this, 1));
         thread.start();
      }

   }

   /**
    * Message 7 shows "reconnecting" first; the thread then gets the exception that caused the
    * reconnect.
    */
   public final void beginReconnect(Exception ex) {
      this.postMessage(7, ex);
      Thread reconnectThread = new Thread(new ConnectionTask(this, ex, 3));
      reconnectThread.start();
   }

   /**
    * nextInt's upper bound is exclusive, so the wait is 1000 to 10000 ms. It blocks the calling
    * thread, here the thread running connect's retry loop.
    */
   public static void sleepBeforeRetry() {
      ThreadLocalRandom rand = ThreadLocalRandom.current();
      int randomNumber = rand.nextInt(1000, 10001);
      long sleepTime = randomNumber;
      FileLog.debug("ClientLayout", "Sleeping " + sleepTime + "ms before trying again...");
      SystemClock.sleep(sleepTime);
   }

   /**
    * Blocks until connected or finished, so it must not run on the handler's thread. A second call
    * while one runs returns false at once. The finally block reopens posting and clears connecting
    * on every exit, including thrown exceptions.
    */
   public final boolean connect() throws SessionException, ServerVersionException, CertificateException {
      if (this.connecting) {
         FileLog.error("ClientLayout", "More than one request to connect was made.\nPress back to try again.");
         return false;
      } else {
         this.connecting = true;

         try {
            // Each attempt starts with posting closed, no back press pending, and no queued
            // barcodes.
            this.canPost = false;
            this.backPending = false;
            this.disconnected = false;
            this.bufferBarcodes = false;
            this.barcodeBuffer.clear();
            FileLog.info("ClientLayout", "Connecting..");
            int attempt = 0;

            // Retries until something sets disconnected. IOException and timeout failures sleep 1
            // to 10 s and loop; fatal errors disconnect and end the loop; version and session
            // errors leave by throwing.
            while (!this.disconnected) {
               ++attempt;
               String reconnectionIdStr = this.reconnectionId == "" ? "Connecting client with no reconnectionId. Attempt #" + attempt : "Reconnecting client with reconnectionId: " + this.reconnectionId + ". Attempt #" + attempt;
               FileLog.debug("ClientLayout", reconnectionIdStr);

               try {
                  // Any previous stream is closed before a new one is opened, so only one
                  // connection exists at a time.
                  if (this.connection != null) {
                     try {
                        this.connection.close();
                        this.connection = null;
                     } catch (IOException e) {
                        FileLog.errorWithException("ClientLayout", "Failure in Close", e);
                     }
                  }

                  this.connection = new ServerStream(this.context, this.connectionConfig);
               } catch (IOException e) {
                  FileLog.errorWithException("ClientLayout", "Could not reach server", e);
                  sleepBeforeRetry();
               } catch (Exception e) {
                  FileLog.errorWithException("ClientLayout", "Fatal connection error", e);
                  this.postMessage(12, "Connection closed!\nCould not create a socket to the server.\nPress back to try again.");
                  if (!this.disconnected) {
                     this.disconnect();
                  }
               }

               try {
                  ServerStream stream = this.connection;
                  if (stream != null) {
                     // Unless default timeouts are used, the handshake timeout applies until the
                     // handshake ends; after success the normal read timeout is set back.
                     if (!this.connectionConfig.defaultTimeouts) {
                        stream.connection.setReadTimeout(stream.handshakeTimeout);
                     }

                     // HTTPS sends login and terminal data in one document; other protocols send
                     // the login first and then the terminal handshake.
                     if (this.connectionConfig.protocol == Protocol.Https) {
                        this.processHttpsHandshake();
                     } else {
                        this.processLoginInfo();
                        this.processHandshake();
                     }

                     // A heartbeat needs a positive interval preference, server support, no
                     // running heartbeat and the TcpIp protocol.
                     if (this.timingSettings.getInt(1, "preferences_heartbeat_interval") > 0 && this.serverInfo.supportedFeatures.heartbeat && this.heartbeatThread == null && this.connectionConfig.protocol == Protocol.TcpIp) {
                        this.startHeartbeat();
                     }

                     // The reader thread is started before true is returned, so the first screen
                     // can arrive before message 1.
                     this.sendInitialRequest();
                     FileLog.debug("ClientLayout", "Connected");
                     if (!this.connectionConfig.defaultTimeouts) {
                        ServerStream current = this.connection;
                        current.connection.setReadTimeout(current.readTimeout);
                     }

                     return true;
                  }
               } catch (ServerVersionException e) {
                  this.serverVersionInvalid = true;
                  FileLog.errorWithException("ClientLayout", "Server version is invalid.", e);
                  this.postMessage(12, e.getMessage());
                  if (!this.disconnected) {
                     this.disconnect();
                  }

                  throw e;
               } catch (SocketTimeoutException e) {
                  FileLog.errorWithException("ClientLayout", "Connection timed out", e);
                  sleepBeforeRetry();
               } catch (SessionException e) {
                  FileLog.errorWithException("ClientLayout", "Error: Could not process login information, check connection and login again", e);
                  throw e;
               } catch (Exception e) {
                  FileLog.errorWithException("ClientLayout", "Fatal connection error", e);
                  this.postMessage(12, "Connection closed!\n\nPress back to try again.\n\n" + e.getMessage());
                  if (!this.disconnected) {
                     this.disconnect();
                  }
               }
            }

            return false;
         } finally {
            this.canPost = true;
            this.connecting = false;
         }
      }
   }

   /**
    * Starts the reader thread; documents it reads go to a DocumentReadListener bound to this
    * layout.
    */
   public final void sendInitialRequest() {
      ServerStream stream = this.connection;
      DocumentReadListener listener = new DocumentReadListener(this);
      new Thread(new ConnectionTask(stream, listener, 1)).start();
   }

   /**
    * disconnected is set even when close fails; connection then stays non-null.
    */
   public final void disconnect() {
      ServerStream stream = this.connection;
      if (stream != null) {
         try {
            stream.close();
            this.connection = null;
         } catch (IOException e) {
            FileLog.errorWithException("ClientLayout", "Failure in Close", e);
         }
      }

      this.disconnected = true;
      FileLog.debug("ClientLayout", "Disconnected");
   }

   public final void processHandshake() throws ServerVersionException, FileNotFoundException {
      try {
         TerminalInfo info = this.terminalInfo;
         info.reconnectionId = this.reconnectionId;
         // reconnectionId and the SSL policy errors must be set on terminalInfo before
         // buildDocument runs, because the handshake document is built from them.
         info.sslPolicyErrors = this.connection.connection.getSslPolicyErrors();
         ServerStream stream = this.connection;
         Document document = this.terminalInfo.buildDocument();
         stream.connection.writeDocument(document);
         Element serverInfoElement = this.connection.readDocument("serverInformation");
         this.serverInfo = new ServerInfo(serverInfoElement);
         // A positive result from compareVersion(19, 1) rejects the server. The connection is
         // closed before throwing, and connect() then sets serverVersionInvalid, so the next
         // reconnect() finishes the activity instead of retrying.
         if (this.serverInfo.serverVersion.compareVersion(19, 1) > 0) {
            this.disconnect();
            throw new ServerVersionException("X2 Application Server v19.1.0 or later is required to run the Android client.\n\nX2 server v" + this.serverInfo.serverVersion.major + "." + this.serverInfo.serverVersion.minor + "." + this.serverInfo.serverVersion.patch + " is not supported.");
         } else {
            // These static flags follow the server's features for the whole app, not only this
            // layout.
            LogConfig.serverLogging = this.serverInfo.supportedFeatures.logging;
            TextEncryption.enabled = this.serverInfo.supportedFeatures.encryptedFields;
            // "<ok />" acknowledges the server information; the server's reconnection id replaces
            // the one sent.
            this.connection.writeDocument("<ok />");
            this.reconnectionId = this.serverInfo.reconnectionId;
         }
      } catch (ProtocolException e) {
         FileLog.errorWithException("ClientLayout", "ProtocolException", e);
         this.disconnect();
         throw new ServerVersionException("X2 Application Server v19.1.0 or later is required to run the Android client.\n\nAn older sever version with incorrect protocol was detected.");
      } catch (Exception e) {
         FileLog.errorWithException("ClientLayout", "Failed to ProcessHandshake", e);
         throw e;
      }
   }

   /**
    * Unlike processHandshake there is no version check. A protocol error becomes a version error,
    * an I/O error becomes a SessionException carrying an AuthFailure, and other exceptions are
    * logged and rethrown.
    */
   public final void processHttpsHandshake() throws SessionException, ServerVersionException {
      try {
         TerminalInfo info = this.terminalInfo;
         info.reconnectionId = this.reconnectionId;
         info.sslPolicyErrors = this.connection.connection.getSslPolicyErrors();
         ServerStream stream = this.connection;
         Document document = createHttpsLoginDocument(this.loginInfo, this.terminalInfo);
         stream.connection.writeDocument(document);
         Element serverInfoElement = this.connection.readDocument("serverInformation");
         this.serverInfo = new ServerInfo(serverInfoElement);
         LogConfig.serverLogging = this.serverInfo.supportedFeatures.logging;
         TextEncryption.enabled = this.serverInfo.supportedFeatures.encryptedFields;
         FileLog.debug("ClientLayout", "Connected to server... " + this.serverInfo);
         this.connection.writeDocument("<ok />");
         this.reconnectionId = this.serverInfo.reconnectionId;
      } catch (ProtocolException e) {
         FileLog.errorWithException("ClientLayout", "ProtocolException", e);
         this.disconnect();
         throw new ServerVersionException(String.format("X2 Server v19.1.0 or later is required to run the Android client.\n\nAn older X2 Server version with incorrect protocol was detected.\n\n%s", e.getMessage()));
      } catch (IOException e) {
         throw new SessionException("Error: The connection timed out, check connection and login again", new AuthFailure());
      } catch (Exception e) {
         FileLog.errorWithException("ClientLayout", "Failed to ProcessHandshake", e);
         throw e;
      }
   }

   /**
    * Sends the login document and waits for a reply. A reply without "<ok />" disconnects, which
    * sets disconnected so connect starts no further attempt.
    */
   public final void processLoginInfo() throws IOException {
      try {
         ServerStream stream = this.connection;
         Document document = this.loginInfo.buildLoginXml();
         stream.connection.writeDocument(document);
         String response = this.connection.connection.readString();
         if (!response.contains("<ok />")) {
            FileLog.error("ClientLayout", "Connected to server but no server info provided. Not normal, disconnect");
            this.disconnect();
         }
      } catch (Exception e) {
         FileLog.errorWithException("ClientLayout", "Failed to ProcessLoginInfo", e);
         throw e;
      }
   }

   /**
    * Can be called from worker threads; handleMessage runs later on the handler's thread.
    */
   public final void postEmptyMessage(int msg) {
      this.handler.sendMessage(this.handler.obtainMessage(msg, null));
   }

   public final void postMessage(int msg, Object obj) {
      this.handler.sendMessage(this.handler.obtainMessage(msg, obj));
   }

   /**
    * Null clears the text and hides the spinner; otherwise the spinner is shown.
    * notifyStatus(11) schedules the delayed progress dialog.
    */
   public final void showProgressMessage(String str) {
      this.notifyStatus(11, null);
      LoadingView loading = this.loadingView;
      if (str != null) {
         loading.messageView.setText(str);
         loading.progressBar.setVisibility(View.VISIBLE);
      } else {
         loading.messageView.setText("");
         loading.progressBar.setVisibility(View.INVISIBLE);
      }

      // Switching to child 0 hides the screen and error views until a later message shows them
      // again.
      super.setDisplayedChild(0);
   }

   /**
    * Shows the resource text as a toast with duration 0.
    */
   public final void showMessageResource(int id) {
      String str = super.getResources().getString(id);
      this.showMessage(0, str);
   }

   public ScreenLayout getLayout() {
      return this.screenView;
   }

   /**
    * Example: actionTimeStr "00:01:250", mode "default" and delay 300 log "Response time
    * (mm:ss:SSS): 00:01:250 (default latency setting value (ms): 300)".
    */
   public final void logLatency(String actionTimeStr, boolean showToast, String latencyMode, long delayMs) {
      if (showToast) {
         Handler mainHandler = new Handler(Looper.getMainLooper());
         Runnable toast = new ToastRunnable(this, actionTimeStr, 3);
         mainHandler.post(toast);
      }

      String format = "Response time (%s): %s (%s latency setting value (ms): %s)";
      String pattern = "mm:ss:SSS";
      Object[] args = new Object[4];
      args[0] = pattern;
      args[1] = actionTimeStr;
      args[2] = latencyMode;
      args[3] = Long.valueOf(delayMs);
      String formatMessage = String.format(format, args);
      FileLog.info("Latency", formatMessage);
   }

   /**
    * The orientation is stored in terminalInfo first, so later handshakes carry it as well. The
    * infoPost document holds the terminal information; if it cannot be filled, document becomes
    * null.
    */
   public final void sendOrientation(int orientation) throws ParserConfigurationException {
      this.terminalInfo.orientation = orientation;
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element element = document.createElement("infoPost");
      document.appendChild(element);
      TerminalInfo info = this.terminalInfo;
      try {
         info.fillTerminalInformation(document, TerminalInfo.appendElement(document, element, "terminalinformation", null));
      } catch (Exception e) {
         FileLog.error("TerminalInfo", "Error in GetOrientationDocument(). Exception: " + e.toString());
         document = null;
      }

      DataItem screen = this.screenView.screen;
      if (screen == null) {
         FileLog.warn("ScreenLayout", "No active screen. Information event is ignored.");
      } else {
         screen.readXml(document, true, false);
      }
   }

   /**
    * Example during a post (canPost false): the first back press shows a warning, the second calls
    * reconnect. On the error view, back posts message 2 and finishes the activity. While loading,
    * back reconnects at once unless backEnabledOnReconnect is false.
    */
   public final void handleBackKey() {
      if (this.connected && super.getChildCount() > 0) {
         if (this.backPending) {
            this.reconnect();
         } else {
            this.backPending = true;
            this.showMessage(1, super.getResources().getString(R.string.BackAgainToDisconnect));
         }

         return;
      }

      if (super.getDisplayedChild() == 1) {
         if (this.canPost) {
            if (this.currentScreen != null) {
               ScreenLayout screenLayout = this.screenView;
               DataItem currentDataItem = screenLayout.screen;
               if (currentDataItem == null) {
                  FileLog.warn("ScreenLayout", "No active screen. Function key event is ignored.");
                  return;
               }

               // With posting open, back goes to the current screen as its "back" value; nothing
               // is sent when currentScreen is null.
               currentDataItem.setImageUrl("back");
            }

            return;
         }

         if (!this.backPending) {
            this.backPending = true;
            this.showMessage(1, super.getResources().getString(R.string.BackAgainToDisconnect));
            return;
         }
      } else {
         if (super.getDisplayedChild() == 2) {
            this.postEmptyMessage(2);
            return;
         }

         if (!this.backEnabledOnReconnect && !this.backPending) {
            this.backPending = true;
            this.showMessageResource(R.string.BackAgainToDisconnectOnReconnecting);
            return;
         }
      }

      this.reconnect();
   }

   /**
    * Posting to the main Looper lets callers on any thread show a toast.
    */
   public final void showMessage(int duration, String message) {
      Handler mainHandler = new Handler(Looper.getMainLooper());
      Runnable toast = new ToastRunnable(this, message, duration);
      mainHandler.post(toast);
   }

   /**
    * Reads from screenView, so this works only after initialize has set it.
    */
   public ClientHelper getHelper() {
      return this.screenView.getHelper();
   }

}
