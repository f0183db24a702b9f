/*
 * Static helpers for an Android client that builds its screens from XML layout nodes and gets its
 * files and login data from outside sources. createControl picks a control class from the node
 * name, and stageUpdateFiles copies files from an external X2 folder into the auto-update download
 * folder, installs them, and deletes the originals, using getX2Folder and listFilesRecursive along
 * the way. The token readers parse the body segment of a dot-separated token. The recent-user
 * methods load history through SettingsLoader and sort it with EntryComparator. writeXml drives
 * the recursive writeNode, which relies on escapeXml. The only shared state is defaultFont and the
 * cached OpenIdConfig instance.
 */
package app.drawable;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.media.session.SettingsLoader;
import android.util.Base64;
import android.widget.CheckBox;

import com.consafelogistics.x2client.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import app.history.EntryComparator;
import app.history.HistoryEntry;
import app.layout.LayoutException;
import app.layout.LayoutManager;
import app.layout.XmlUtils;
import app.log.FileLog;
import app.model.Element2;
import app.model.TransferResult;
import app.settings2.ScreenSettings;
import app.settings2.DeviceConfig;
import app.settings2.ProfileInfo;
import app.settings2.SettingsStore;
import app.settings2.TerminalUsersSettings;
import app.base3.FontInfo;
import app.ui2.CenteredScrollLayout;
import app.update.AutoUpdateUtil;
import app.update.FileEntry;
import app.update.UpdateException;
import app.update.UpdateInfo;
import app.update.UpdateManager;
import app.util.AuthException;
import app.util.OpenIdConfig;
import https.UpdateFile;
import https.ServerInfo;

import app.grid.ButtonWidget;
import app.grid.MenuButton;
import app.grid.CheckBoxWidget;
import app.grid.DateField;
import app.grid.DoubleClickButton;
import app.grid.ForwardingNode;
import app.grid.FormPanel;
import app.grid.GridView2;
import app.grid.GridWidget;
import app.grid.ImageElement;
import app.grid.ListElement;
import app.grid.PanelElement;
import app.grid.RemoteImageWidget;
import app.grid.ScrollGridLayout;
import app.grid.SessionItem;
import app.grid.SessionList;
import app.grid.SpinnerWidget;
import app.grid.StateCommandElement;
import app.grid.TextElement;
import app.grid.TextFieldElement;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class FormUtils {

	/**
	 * Tag for every FileLog message written by the update-staging and folder helpers in this
	 * class.
	 */
	private static final String TAG = "MdmUpdateManager";
	/**
	 * Name of the folder that getX2Folder places under external storage; it also appears in error
	 * messages.
	 */
	private static final String X2_FOLDER_NAME = "X2";

	/**
	 * Public and mutable; this class never assigns it, so it stays null until other code sets it.
	 */
	public static FontInfo defaultFont = null;

	/**
	 * Compares the node name against known tags, ignoring case, and returns the first match. Any
	 * name that matches nothing becomes a zero-sized label. An exception thrown by any constructor
	 * or setup step is rethrown as a LayoutException that carries the node name.
	 */
	public static Element2 createControl(ServerInfo srvInfo,
			LayoutManager mgr, Context ctx, Node node) throws LayoutException {
		Element2 ctrl = null;
		String name = node.getNodeName();
		try {
			if (name.equalsIgnoreCase("G2FORM")) {
				// Only for a server status below 2 can a G2FORM named StateMainMenu become a
				// PanelElement with a CenteredScrollLayout container. Every other G2FORM, and
				// every form on newer servers, becomes a FormPanel.
				if (srvInfo.serverVersion.status < 2) {
					String nodeName = XmlUtils.getAttrOrDefault(node, "n", "");
					if (nodeName.equals("StateMainMenu")) {// special case for the MainMenu form
						ctrl = new PanelElement(mgr, ctx, node);
						((PanelElement) ctrl).container = new CenteredScrollLayout(
								ctx, mgr);
						return ctrl;
					}
				}
				return new FormPanel(mgr, ctx, node);
			}
			if (name.equalsIgnoreCase("G2MenuItem")
					|| name.equalsIgnoreCase("G2FUNCBTN")) {
				DoubleClickButton button = new DoubleClickButton(mgr, ctx, node);
				// The "chk" attribute is read as a boolean and defaults to false, so the button
				// starts unpressed when the attribute is absent.
				button.pressed = XmlUtils.getBooleanAttr(node, "chk", false);
				ctrl = button;
				return ctrl;
			} else if (name.equalsIgnoreCase("G2MENUCTRL")) {
				return new MenuButton(mgr, ctx, node);
			} else if (name.equalsIgnoreCase("G2SESSIONFORM")) {
				// The node is built field by field: an empty child list, no delegate, and the
				// layout manager and node kept for later use.
				ForwardingNode sessionForm = new ForwardingNode();
				sessionForm.children = new ArrayList<>();
				sessionForm.delegate = null;
				sessionForm.host = mgr;
				sessionForm.node = node;
				XmlUtils.getAttrOrDefault(node,
						"subs", "0").equals("1");
				return sessionForm;
			} else if (name.equalsIgnoreCase("sessions")) {
				SessionList sessionList = new SessionList();
				sessionList.sessions = new ArrayList<>();
				sessionList.selectedIndex = 0;
				// The selected name defaults to "-1" when "sel" is absent, while selectedIndex
				// always starts at 0.
				sessionList.selectedName = XmlUtils.getAttrOrDefault(node,
						"sel", "-1");
				return sessionList;
			} else if (name.equalsIgnoreCase("session")) {
				SessionItem sessionItem = new SessionItem();
				new ArrayList<>();
				sessionItem.host = mgr;
				// Name and label come from "n" and "txt", each defaulting to an empty string.
				sessionItem.sessionName = XmlUtils.getAttrOrDefault(node,
						"n", "");
				sessionItem.label = XmlUtils.getAttrOrDefault(node,
						"txt", "");
				XmlUtils.getAttrOrDefault(node,
						"img", "");
				return sessionItem;
			} else if (name.equalsIgnoreCase("G2DROPDOWN")) {
				return new SpinnerWidget(mgr, ctx, node);
			} else if (name.equalsIgnoreCase("G2GRID")) {
				String displayMode = "";
				// The attribute is read only when the node has attributes and "displayMode" is
				// among them; otherwise displayMode stays empty.
				if(node.getAttributes() != null && node.getAttributes().getNamedItem("displayMode") != null) {
					displayMode = node.getAttributes().getNamedItem("displayMode").getNodeValue();
				}
				// Only a displayMode equal to "GRID", ignoring case, selects GridView2. An empty
				// value or any other value selects GridWidget.
				if (!displayMode.isEmpty() && displayMode.equalsIgnoreCase("GRID")) {
					return new GridView2(mgr,  ctx, node);
				}
				return new GridWidget(mgr, ctx, node);
			} else if (name.equalsIgnoreCase("G2CONTAINER")) {
				return new ScrollGridLayout(mgr, ctx, node);
			} else if (name.equalsIgnoreCase("G2LABEL")) {
				TextElement label = new TextElement(mgr, ctx, node);
				// Size fields are cleared and auto-size is turned off before configure is called
				// again with the same node.
				label.height = 0;
				label.width = 0;
				label.minWidth = 0;
				label.autoSize = false;
				label.configure(mgr, ctx, node);
				return label;
			} else if (name.equalsIgnoreCase("cmds")) {
				ListElement li = new ListElement(mgr, ctx, node);
				// The list element starts with an empty item list.
				li.items = new ArrayList<>();
				return li;
			} else if (name.equalsIgnoreCase("G2STATECMD")) {
				return new StateCommandElement(mgr, ctx, node);
			} else if (name.equalsIgnoreCase("G2BUTTON")) {
				return new ButtonWidget(mgr, ctx, node, null);
			} else if (name.equalsIgnoreCase("G2CHECKBOX")) {
				CheckBoxWidget widget = new CheckBoxWidget(mgr, ctx, node);
				widget.initialChecked = false;
				CheckBox chkbox = new CheckBox(ctx);
				widget.checkBox = chkbox;
				// "chk" is read as an integer: only 1 means checked, and any other value,
				// including the default 0, means unchecked.
				int checked = XmlUtils.getIntAttr(node, "chk", 0);
				widget.checkBox.setChecked(checked == 1);
				// Records the starting state after setChecked, so the widget can later compare
				// against what the layout specified.
				widget.initialChecked = widget.checkBox.isChecked();
				widget.applyStyle(widget.checkBox);
				// Measures with unspecified specs after styling, so the box takes its preferred
				// size.
				chkbox.measure(0, 0);
				// The listener is attached last, so the setChecked call above does not notify the
				// widget.
				widget.checkBox.setOnCheckedChangeListener(widget);
				ctrl = widget;
				return ctrl;
			} else if (name.equalsIgnoreCase("G2TEXTBOX")) {
				return new TextFieldElement(mgr, ctx, node);
			} else if (name.equalsIgnoreCase("G2DATEPICKER")) {
				return new DateField(mgr, ctx, node);
			} else if (name.equalsIgnoreCase("G2IMG")) {
				return new ImageElement(mgr, ctx, node);
			} else if (name.equalsIgnoreCase("G2REMOTEIMAGE")) {
				return new RemoteImageWidget(mgr, ctx, node);
			}
			// unknown controls are shown as labels
			TextElement label = new TextElement(mgr, ctx, node);
			label.height = 0;
			label.width = 0;
			label.minWidth = 0;
			label.autoSize = false;
			label.configure(mgr, ctx, node);
			ctrl = label;
		} catch (Exception ex) {
			throw new LayoutException("Failed to create the control [" + name
					+ "]", ex);
		}
		// Reached only on the fallback label path; every known tag has already returned.
		return ctrl;
	}


	/**
	 * If the X2 folder is missing, it is created and the method returns, since there is nothing to
	 * stage; a failed mkdirs throws. If the folder exists but holds no files, nothing happens.
	 * Otherwise the files go through three steps: copy, install, delete.
	 */
	public static void stageUpdateFiles(Activity activity) throws UpdateException {
		File x2Folder =getX2Folder();
		if (!x2Folder.exists()) {
			// If the X2 folder doesn't exist, create it and finish.
			boolean succeeded = x2Folder.mkdirs();
			if (!succeeded) {
				String errorMsg = String.format("Failed to create [%s] folder.", X2_FOLDER_NAME);
				FileLog.error(TAG, errorMsg);
				throw new UpdateException(errorMsg);
			}
			return;
		}
		// Collect all of the files recursively in the X2 folder.
		ArrayList<File> updateFiles = listFilesRecursive(getX2Folder());
		if (updateFiles.size() > 0) {
			// We found some files in the X2 folder.
			// Clear the AutoUpdates download folder.
			AutoUpdateUtil.clearDownloads(activity);
			// Copy all of the files in X2 folder to AutoUpdates download folder.
			Path inputBasePath = getX2Folder().toPath();
			// The download folder was just cleared, so when it is listed again below it holds only
			// the files copied from X2.
			File targetBaseFolder = new File(AutoUpdateUtil.getDownloadDir(activity));
			for (File updateFile : updateFiles) {
				Path filePath = updateFile.toPath();
				// Relativizing keeps the subfolder layout: X2/fonts/a.ttf lands at fonts/a.ttf
				// under the download folder, and its parent folders are created first.
				Path relativePath = inputBasePath.relativize(filePath);
				File targetFile = new File(targetBaseFolder, relativePath.toString());
				targetFile.getParentFile().mkdirs();
				try {
					Files.copy(filePath, targetFile.toPath(), new CopyOption[]{StandardCopyOption.REPLACE_EXISTING});
				} catch (IOException ex) {
					String errorMsg = String.format("Failed to copy files from [%s] folder in DOCUMENTS folder to AutoUpdates download folder.", X2_FOLDER_NAME);
					FileLog.error(TAG, errorMsg);
					// The first failed copy aborts the whole run. The X2 files stay in place,
					// because deletion happens only at the end.
					throw new UpdateException(errorMsg, ex);
				}
			}

			// Install the files downloaded to the AutoUpdates folder.
			String downloadPath = AutoUpdateUtil.getDownloadDir(activity);
			File downloadFolder = new File(downloadPath);
			ArrayList<File> downloadedFiles = listFilesRecursive(downloadFolder);
			UpdateManager mgr = new UpdateManager(activity, null);
			ArrayList<FileEntry> currentUpdateFiles;
			try {
				currentUpdateFiles = AutoUpdateUtil.collectFiles(activity);
			} catch (Exception e) {
				FileLog.error(TAG, "Error fetching current installed settings files!");
				throw new UpdateException("Error fetching current installed settings files!");
			}
			String basePath = AutoUpdateUtil.getDownloadDir(activity);
			ArrayList<UpdateInfo> currentFiles = new ArrayList<>();
			// add files downloaded to the AutoUpdates folder to current files for comparison
			for (File file : downloadedFiles) {
				// The name is the path with the download folder prefix removed and any leading
				// separator stripped. For example, with base "/d/dl", the path "/d/dl/cfg/a.xml"
				// becomes "cfg/a.xml". Staged files get the value 1.
				UpdateInfo info = new UpdateInfo(file.getPath(), new UpdateFile(file.getPath().replace(basePath, "").charAt(0) == File.separatorChar ? file.getPath().replace(basePath, "").substring(1) : file.getPath().replace(basePath, ""), "", 1));
				currentFiles.add(info);
			}
			// add the installed files that are missing from the AutoUpdates folder
			for (FileEntry fileEntry : currentUpdateFiles) {
				// x2client.apk is never added from the installed list.
				if (fileEntry.path.equals("x2client.apk")) {
					continue;
				}
				// Linear search by name, so an installed file already present among the staged
				// files is not added twice.
				boolean exists = false;
				for (UpdateInfo updateInfo : currentFiles) {
					if (updateInfo.file.name.equals(fileEntry.path)) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					// An installed file with no staged counterpart is added with an empty local
					// path and the value 2 instead of 1.
					currentFiles.add(new UpdateInfo("", new UpdateFile(fileEntry.path, "", 2)));
				}
			}
			// install the files staged to AutoUpdates
			mgr.installFiles(currentFiles);
			AutoUpdateUtil.clearDownloads(activity);
			// Cleanup the files in the X2 folder.
			for (File updateFile : updateFiles) {

				// Only plain files are deleted; the subfolders that held them remain. A failed
				// delete is logged but does not stop the loop or throw.
				boolean success = updateFile.delete();
				FileLog.debug(TAG, success ?
						String.format("Original file deleted  [%s]", updateFile.getName()) :
						String.format("Failed to delete original file [%s]", updateFile.getName()));
			}
		}
	}


	/**
	 * Expects three decimal components separated by semicolons, for example "255;128;0" gives
	 * Color.rgb(255, 128, 0). A null or empty string, or any other token count such as "1;2",
	 * returns defColor. A non-numeric token throws NumberFormatException.
	 */
	public static int parseColor(int defColor, String color)
    {
    	if ((color == null) || (color.length() == 0))
    		return defColor;
    	
    	String delims = ";";
    	String[] tokens = color.split(delims);
    	if (tokens.length != 3)
    		return defColor;
    	
    	return Color.rgb(Integer.parseInt(tokens[0]), 
    			Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]));
    }
	
	public static BitmapDrawable toDrawable(Resources res,
			TransferResult tr) {
		byte[] image = tr.data;
		// BitmapFactory returns null for bytes it cannot decode, and the drawable then wraps that
		// null bitmap.
		Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
		BitmapDrawable bmpDraw = new BitmapDrawable(res, bmp);
		return bmpDraw;
	}

	/**
	 * Depth-first walk that returns only files, never directories. When listFiles returns null
	 * (not a directory, or unreadable), the result for that level is an empty list. The order
	 * follows whatever listFiles returns.
	 */
	public static ArrayList<File> listFilesRecursive(File directory) {
		ArrayList<File> resultList = new ArrayList<>();

		// get all the files from a directory
		File[] filesList = directory.listFiles();
		if(filesList != null) {
			for(File file: filesList) {
				if (file.isDirectory()) {
					resultList.addAll(listFilesRecursive(file));
				} else {
					resultList.add(file);
				}
			}

		}
		return resultList;
	}

	public static String getEmailFromToken(String token) throws JSONException {
		// The second dot-separated segment is decoded as URL-safe Base64 and parsed as JSON. A
		// token with fewer than two segments throws ArrayIndexOutOfBoundsException.
		String[] split_string = token.split("\\.");
		String base64EncodedBody = split_string[1];
		String bodyString;
		String userIdString = null;
		byte[] decodedBytes = Base64.decode(base64EncodedBody, Base64.URL_SAFE);
		bodyString = new String(decodedBytes);
		JSONObject jobj = new JSONObject(bodyString);
		// "email" is preferred over "preferred_username". If neither is present, or the chosen one
		// is empty, the result is null.
		if (jobj.has("email")) {
			userIdString = jobj.get("email").toString();
		} else if (jobj.has("preferred_username")) {
			userIdString = jobj.get("preferred_username").toString();
		}
		if (userIdString == null || userIdString.isEmpty()) {
			return null;
		}
		return userIdString;
	}

	public static long getTokenExpiryMillis(String token) throws JSONException {
		String[] split_string = token.split("\\.");
		String base64EncodedBody = split_string[1];
		String bodyString;
		String userIdString = null;
		byte[] decodedBytes = Base64.decode(base64EncodedBody, Base64.URL_SAFE);
		bodyString = new String(decodedBytes);
		JSONObject jobj = new JSONObject(bodyString);
		// get throws JSONException when the body has no "exp" claim.
		userIdString = jobj.get("exp").toString();
		if (userIdString != null && !userIdString.isEmpty()) {
			// Multiply by 1000 to change seconds to milliseconds
			return Long.parseLong(userIdString.concat("000"));
		}
		return -1;
	}

	public static String getMostRecentUser(Context context) throws ParseException {
		SettingsLoader history = new SettingsLoader(context);
		ArrayList<HistoryEntry> users = history.loadRecentUsers(false);
		if(users != null) {
			// Comparator mode 1 decides the order, and the name of whichever entry sorts first is
			// returned. Null history gives an empty string.
			EntryComparator ecomparator = new EntryComparator(1);
			Collections.sort(users, ecomparator);
			HistoryEntry mostRecentUser = users.get(0);
			if(mostRecentUser != null) {
				return mostRecentUser.name;
			}
		}
		return "";
	}

	public static File getX2Folder() {
		File x2Folder;
		// Storage state is checked again on every call, so repeated calls can resolve to different
		// places. The method only builds the File object and never creates the folder.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// if external storage is available, get whole directory
			FileLog.debug(TAG, "isExternalStorageWritable() == true." +
					" Creating File object for X2 folder in root level.");
			x2Folder = new File(Environment.getExternalStorageDirectory(),  X2_FOLDER_NAME);
		} else {
			// where the X2 folder will go in DOCUMENTS folder
			FileLog.debug(TAG, "isExternalStorageWritable() == false." +
					" Creating File object for X2 folder in public Documents folder.");
			x2Folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), X2_FOLDER_NAME);
		}
		return x2Folder;
	}


	/* Constructs an OpenIdConfig object from auth_config_string_format_template. */
	public static OpenIdConfig createOpenIdConfig(Context context, DeviceConfig device) {
		OpenIdConfig authConfig = null;
		String authString = null;
		try {
			// Read the auth_config_string_format_template template
			InputStream inputStream = context.getResources().openRawResource(R.raw.auth_config_string_format_template);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder storeBuilder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				storeBuilder.append(line);
			}
			authString = storeBuilder.toString();
			// Substitute the profile values from settings into the template.
			ProfileInfo pf = device.profile;
			String clientId = pf.clientId;
			String discoveryUri = pf.discoveryUri;
			String authorizationScope = pf.authorizationScope;
			String redirectUri = pf.redirectUri;
			String endSessionRedirectUri = pf.endSessionRedirectUri;
			// The template's placeholders are filled in this fixed order: clientId, scope,
			// redirectUri, endSessionRedirectUri, discoveryUri.
			authString = String.format(authString, clientId, authorizationScope, redirectUri, endSessionRedirectUri, discoveryUri);
			// Reuse the cached config object while it is still alive
			authConfig = OpenIdConfig.instance.get();
			if (authConfig == null) {
				authConfig = new OpenIdConfig(context);
				OpenIdConfig.instance = new WeakReference<>(authConfig);
			}
			try {
				// The message is cleared first so a reused config does not keep an error from an
				// earlier parse. Parse failures are stored in errorMessage instead of being
				// thrown, so the caller still receives the object.
				authConfig.errorMessage = null;
				authConfig.parse(authString);
			} catch (AuthException ex) {
				authConfig.errorMessage = ex.getMessage();
			} catch (UnsupportedEncodingException ex) {
				authConfig.errorMessage = ex.getMessage();
			}
		} catch(Exception ex) {
			FileLog.errorWithException("OpenIdHelper", "Failed reading config values or creating configuration!", ex);
			ex.printStackTrace();
			// Any other failure, such as reading the resource or formatting, is logged and turns
			// into a null result.
			return null;
		}
		return authConfig;
	}

	public static ArrayList<String> getRecentUserNames(Context context) throws ParseException {
		SettingsLoader history = new SettingsLoader(context);
		ArrayList<HistoryEntry> users = history.loadRecentUsers(false);

		if(users != null) {
			// Comparator mode 0 orders the names. The full list is returned in that order, or null
			// when there is no history.
			EntryComparator ecomparator = new EntryComparator(0);
			Collections.sort(users, ecomparator);
		} else {
			return null;
		}
		ArrayList<String> userNames = new ArrayList<>();
		for(HistoryEntry user : users) {
			userNames.add(user.name);
		}

		return userNames;
	}

	public static String sha256Hex(File file) throws Exception {
		// A missing file throws IllegalArgumentException before any reading starts.
		if (!file.exists()) {
			throw new IllegalArgumentException("file: " + file.getName() + " doesn't exist!");
		}
		byte[] bytes;
		try {
			RandomAccessFile f = new RandomAccessFile(file, "r");
			try {
				long longlength = f.length();
				int length = (int) longlength;
				// The whole file is read into memory. Casting the length to int and comparing it
				// rejects files too large for an int-sized array.
				if (length != longlength)
					throw new IOException("File size >= 2 GB");
				bytes = new byte[length];
				f.readFully(bytes);
			} finally {
				f.close();
			}
			MessageDigest digest;
			byte[] md;
			digest = MessageDigest.getInstance("SHA-256");
			md = digest.digest(bytes);
			StringBuffer hashHex = new StringBuffer();
			for (int i = 0; i < md.length; i++) {
				// Masking with 0xFF turns a negative byte into 0–255, and single digits are
				// zero-padded: byte 0x0A gives "a", then "0a", then "0A" after uppercasing.
				// SHA-256 always yields 64 hex characters.
				String h = Integer.toHexString(0xFF & md[i]);
				if (h.length() == 1) hashHex.append('0');
				hashHex.append(h);
			}
			String hash = hashHex.toString().toUpperCase();
			return hash;
		} catch (Exception c) {
			// Any failure while reading or hashing surfaces as a plain Exception with this fixed
			// message.
			throw new Exception("Failure! Could not create hash string!");
		}
	}

	/* Returns the smaller of the two values. A negative first value is skipped,
	 * as is a null second value.
	 * If the operands are equal returns second */
	public static Long minPositive(Long minSoFar, Long second) {
		// Worked cases: (5, 3) gives 3, (5, null) gives 5, (-1, 3) gives 3, and (-1, null) gives
		// null. Zero counts as a valid first value, and a negative second value is not filtered:
		// (5, -2) gives -2.
		if (minSoFar > -1L && second != null) {
			return minSoFar < second ? minSoFar : second;
		}
		if (minSoFar > -1L) {
			return minSoFar;
		}
		return second;
	}

	public static byte[] readAllBytes(InputStream inputStream) throws IOException {
		try {
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int n;
			// Reads in 1024-byte chunks until read returns -1, so an empty stream yields an empty
			// array.
			while ((n = inputStream.read(buffer)) != -1)
				out.write(buffer, 0, n);
			byte[] res = out.toByteArray();
			out.close();
			return res;
		} finally {
			// The stream is always closed here, even after an exception, so the caller gives up
			// ownership of it. An exception from close is swallowed.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {}
			}
		}
	}

	public static String repeatChar(char s, int count) {
		// For example, ('-', 3) gives "---" and a count of 0 gives "". A negative count throws
		// NegativeArraySizeException.
		char[] charRay = new char[count];
		Arrays.fill(charRay, s);
		return new String(charRay);
	}

	public static String sanitizeAscii(String s) {
		StringBuilder res = new StringBuilder();
		for(int i = 0; i < s.length(); i++){
			char ch = s.charAt(i);
			// Each char below space, or at 127 or above, becomes one '#': "a\tb" gives "a#b", "é"
			// gives "#", and a surrogate pair gives "##".
			if (ch < ' ' || ch >= 127) {
				res.append("#");
			} else {
				res.append(ch);
			}
		}
		return res.toString();
	}

	public static void applyOrientationPreference(Activity activity) {
		SettingsStore settings = new ScreenSettings(activity);
		boolean forceLandscape = settings.getBoolean("preferences_orientation_force_landscape_mode", false);
		boolean forcePortrait = settings.getBoolean("preferences_orientation_force_portrait_mode", false);
		boolean forceReverseLandscape = settings.getBoolean("preferences_orientation_force_reverse_landscape_mode", false);
		boolean forceReversePortrait = settings.getBoolean("preferences_orientation_force_reverse_portrait_mode", false);
		// The checks run in a fixed order and the first true flag wins, so with both landscape and
		// portrait set, landscape is applied.
		if (forceLandscape) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			return;
		}
		if (forcePortrait) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return;
		}
		if (forceReverseLandscape) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			return;
		}
		if (forceReversePortrait) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			return;
		}
		// if none are true before returning we should unlock
		if (!forceLandscape && !forcePortrait && !forceReverseLandscape && !forceReversePortrait) {
			// With no flag set, the request is UNSPECIFIED, which hands orientation back to the
			// system.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	public static void addRecentUser(String name, long timestamp, Context context) throws ParseException {
		SettingsLoader history = new SettingsLoader(context);
		// History is loaded with true here, unlike the readers above, which pass false.
		ArrayList<HistoryEntry> users = history.loadRecentUsers(true);
		if(users == null) {
			users = new ArrayList<>();
		}
		HistoryEntry newUser = null;
		Iterator<HistoryEntry> iterator = users.iterator();
		while(iterator.hasNext()){
			HistoryEntry entry = iterator.next();
			// Matching ignores case, so "Bob" replaces an earlier "bob". The new entry keeps the
			// casing passed in.
			if(entry.name.equalsIgnoreCase(name)) {
				newUser = entry;
				break;
			}
		}

		if(newUser != null) {
			// clear the newUser HistoryEntry inside the users list if it exist
			users.remove(newUser);
		}

		newUser = new HistoryEntry(name, timestamp);

		// The re-added user is always appended at the end, with the timestamp passed in.
		users.add(newUser);

		// Entries are serialized as "name;date" and joined with "|". Each date is formatted by
		// that entry's own dateFormat, and the result is stored under "terminal_recent_users".
		String users_str = "";
		for(int i = 0; i < users.size(); i++) {
			if(i == 0) {
				users_str = users_str + String.format("%s%s%s", users.get(i).name, ";", users.get(i).dateFormat.format(users.get(i).timestamp));
			} else {
				users_str = users_str + String.format("%s%s%s%s", "|", users.get(i).name, ";", users.get(i).dateFormat.format(users.get(i).timestamp));
			}
		}

		((TerminalUsersSettings)history.a).setString("terminal_recent_users", users_str, true);
	}

	public static void writeXml(Document doc, OutputStream output)
			throws IOException {

		OutputStreamWriter out =
				new OutputStreamWriter(output, "utf-8");

		// The XML declaration states utf-8, which matches the writer's encoding.
		out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		Node root = doc.getDocumentElement();

		writeNode(root, out);
		// The writer is flushed but not closed, so the output stream stays open and remains the
		// caller's to close.
		out.flush();
	}

	public static void writeNode(Node node, OutputStreamWriter out)
			throws IOException {

		// write the Start element
		out.write("<" + node.getNodeName());

		// get the attributes of this node
		NamedNodeMap attributes = node.getAttributes();

		// An attribute that throws DOMException is skipped and the rest are still written. Values
		// are escaped and wrapped in double quotes.
		if (attributes.getLength() > 0) {
			for (int i = 0; i < attributes.getLength(); i++) {
				try {
					out.write(" " + attributes.item(i).getNodeName() +
							"=\"" + escapeXml(attributes.item(i).getNodeValue()) + "\"");
				} catch (DOMException ex) {

				}
			}
		}

		// check if this node has any child nodes
		if (node.hasChildNodes()) {
			out.write(">");

			String text = null;
			Node childNode = node.getFirstChild();
			// loop until we reach the end of child nodes
			while (childNode != null) {
				// process each child node
				switch (childNode.getNodeType()) {
					case Node.ELEMENT_NODE:
						// recursively call this method for each node
						// in the child nodes
						writeNode(childNode, out);
						break;
					case Node.TEXT_NODE:
						text = childNode.getNodeValue();
						if (text != null) {
							out.write(escapeXml(text));
						}
						break;
					case Node.CDATA_SECTION_NODE:
						// CDATA content is written as-is inside its markers and is not escaped.
						out.write("<![CDATA[" + ((CDATASection) childNode).getData() + "]]>");
						break;
				}
				// Child types without a case, such as comments or processing instructions, are
				// dropped from the output.
				childNode = childNode.getNextSibling();
			}
			out.write("</" + node.getNodeName() + ">\n");
		} else {
			// A node with no children is written self-closing, for example <a x="1"/>, followed by
			// a newline.
			out.write("/>\n");
		}
	}

	// escapes the characters that would break the written markup
	private static String escapeXml(String value) {
		// A null value is written as the literal text "null".
		if (value == null) {
			return "null";
		}
		// "&" is replaced first so the entities added afterward are not escaped again: "a<b"
		// becomes "a&lt;b", not "a&amp;lt;b". The apostrophe is left as-is because attribute
		// values are quoted with double quotes.
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

}
