package app.settings2;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import app.log.FileLog;
import app.model.TransferResult;

import com.consafelogistics.x2client.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public final class SystemSettingsManager {
	
	// What these hold depends on the constructor mode: directory paths, settings stores or a database
	public Object systemDir;
	public Object database; 
	public Object context;
	// The resource database helper (mode 0), closed when the resource transfer ends
	public Object dbHelper;

	public SystemSettingsManager() {}

	/**
	 * Mode 1 holds two directory paths (systemDir under custom, database under base) plus the
	 * Context. Mode 3 holds AutoDetectPreferences, WedgePreferences and ValtalorScannerSettings. Any other mode
	 * holds only the Context.
	 */
	public SystemSettingsManager(Context context, int mode) {
		if (mode == 1) {
			this.context = context;

			String customDir = android.support.v4.media.StringHelpers.appendToString(new StringBuilder().append(SettingsStore.getCustomDir((Context) this.context)), File.separator, "system_settings");
			systemDir = customDir;
			ensureDirectory(customDir);

			String baseDir = SettingsStore.getBaseDir((Context) this.context) + File.separator + "system_settings";
			database = baseDir;
			ensureDirectory(baseDir);
		} else if (mode == 3) {
			systemDir = new AutoDetectPreferences(context);
			this.context = new WedgePreferences(context);
			database = new ValtalorScannerSettings(context);
		} else {
			this.context = context;
		}
	}
	
	/**
	 * The mkdirs() result is not checked.
	 */
	public static void ensureDirectory(String path) {
		if(!new File(path).exists()) {
			if(!new File(path).exists()) {
				new File(path).mkdirs();
			}
		}
	}

	//region Files
	/**
	 * Deletes the file at the given path.
	 */
	public static boolean deleteFile(String filePath) {
		// Returns false both when the file is absent and when deletion fails.
		final File file = new File(filePath);
		if (file.exists()) {
			return file.delete();
		}
		// Nothing to delete
		return false;
	}

	/**
	 * Parses System File from path
	 */
	public DefaultSystem readSystemFile(String file) {
		File systemFile = new File(file);

		if(systemFile.exists()) {
			final String path = systemFile.getAbsolutePath();
			StringBuffer systemFileData = new StringBuffer("");
			// On a read error, the data read so far is still used as the content.
			try {
				FileInputStream fis = new FileInputStream(systemFile.getAbsolutePath());
				byte data[] = new byte[1024];
				int count;

				while ((count = fis.read(data)) != -1) {
					String chunk = new String(data, 0, count);
					systemFileData.append(chunk);
				}
				fis.close();
			}  catch (IOException e) {
				FileLog.errorWithException( "SystemSettings", "Error in getFileContent", e);
				Toast.makeText((Context) this.context, ((Context) this.context).getString(R.string.error_loading_settings), Toast.LENGTH_LONG).show();
			}

			String content = String.valueOf(systemFileData);
			final String name = systemFile.getName();
			// The extension is matched anywhere in the name, and ".awc" is checked first, so
			// "a.awc.astro" becomes an AwcSystemFile. Other names give null.
			if(name.contains(".awc")) {
				return new AwcSystemFile(path, content, name, 2);
			} else if (name.contains(".astro")) {
				return new SystemEntry(path, content, name,1);
			}
		}

		// No file found or unknown file type
		return null;
	}

	/**
	 * Retrieve list of SystemFiles
	 */
	public ArrayList<DefaultSystem> listSystemFiles() {
		// Needs mode 1, since both fields are cast to String paths.
		ArrayList<DefaultSystem> files1 = null;
		File dBSettingDirectory = new File((String) database);
		if(dBSettingDirectory.exists()) {
			files1 = new ArrayList<DefaultSystem>();
			collectFiles(dBSettingDirectory, files1);
		}

		ArrayList<DefaultSystem> files2 = null;
		File systemDirectory = new File((String) systemDir);
		if(systemDirectory.exists()) {
			files2 = new ArrayList<DefaultSystem>();
			collectFiles(systemDirectory, files2);
		}

		// Custom directory entries come first. A base entry is added only when no custom entry has
		// the same fileName. E.g. custom {a.awc} and base {a.awc, b.astro} give the custom a.awc,
		// then b.astro.
		ArrayList<DefaultSystem> filesAll = new ArrayList<DefaultSystem>();
		filesAll.addAll(files2);

		// Avoid possible duplications
		for (DefaultSystem system1 : files1) {
			boolean doAdd = true;
			for (DefaultSystem system2 : files2) {
				if(system2.fileName.equals(system1.fileName)) {
					doAdd = false;
				}
			}

			if(doAdd) {
				filesAll.add(system1);
			}
		}

		return filesAll;
	}

	public void collectFiles(File directory, ArrayList<DefaultSystem> files) {
		// listFiles() returns null for a non-directory or on an I/O error; such an entry adds
		// nothing.
		File[] fList = directory.listFiles();

		if(fList != null) {
			for (int i = 0; i < fList.length; i++) {
				if (fList[i].isDirectory()) {
					// Subdirectories are read recursively into the same list.
					collectFiles(fList[i],files);
				} else {
					final DefaultSystem systemFile = readSystemFile(fList[i].getAbsolutePath());

					// A file of another type reads as null and is not listed.
					if (systemFile != null) {
						files.add(systemFile);
					}
				}
			}
		}

	}

	public void saveSystemFile(DefaultSystem systemFile) {
		File fi;
		try {
			fi = new File(systemFile.path);

			if (!fi.exists()) {
				try {
					fi.createNewFile();
				} catch (IOException e) {
					FileLog.errorWithException("SystemSettings", "Error in saveSystemToFile. Error creating new settings file: " + systemFile.path, e);
					throw e;
				}
			}

			// Overwrites the whole file. The writer uses the platform default charset.
			FileOutputStream fOut = new FileOutputStream(fi);
			OutputStreamWriter fileWriter = new OutputStreamWriter(fOut);


			fileWriter.write(systemFile.content);
			fileWriter.close();
		} catch (FileNotFoundException e) {
			FileLog.errorWithException("SystemSettings", "Error in saveSystemToFile", e);
			Toast.makeText((Context) this.context, ((Context) this.context).getString(R.string.error_saving_settings), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
			FileLog.errorWithException("SystemSettings", "Error in saveSystemToFile", e);
			Toast.makeText((Context) this.context, ((Context) this.context).getString(R.string.error_saving_settings), Toast.LENGTH_LONG).show();
        }
	}
	//endregion

	//region DB
	public void saveResource(TransferResult resultData) {
		ContentValues values = new ContentValues();
		values.put("name", resultData.message);
		values.put("dpi", resultData.code);
		// Updates the row with this name and inserts only when no row matched; insertOrThrow
		// raises SQLException on failure. Requires database to hold an SQLiteDatabase.
		if (((SQLiteDatabase) database).update("resources", values, "name = ?", new String[]{String.valueOf(resultData.message)}) == 0) {
			((SQLiteDatabase) database).insertOrThrow("resources", null, values);
		}
	}
	//endregion

	//region Options

	public boolean isScannerEnabled() {
		// Needs mode 3. Enabled if any source says so: autodetect (default true), a false
		// disabled-scanner flag, the wedge flag, or the ValtalorScannerSettings flag. E.g.
		// autodetect false, disabled flag true, wedge false and Valtalor true give true.
		AutoDetectPreferences scanner = (AutoDetectPreferences) systemDir;
		boolean internalScannerEnabled = scanner.getBoolean("preferences_autodetect_as_scanner", true);
		if (!internalScannerEnabled) {
			internalScannerEnabled = !scanner.getBoolean("preferences_disabled_scanner_use_value", false);
		}

		if ( !internalScannerEnabled ) {
			internalScannerEnabled = ((WedgePreferences)context).getBoolean("preferences_Wedge_scanner_value",false);
		}

		if ( !internalScannerEnabled ) {
			internalScannerEnabled = ((ValtalorScannerSettings) database).getBoolean("preferences_valtalor_scanner_enabled",false);
		}

		return internalScannerEnabled;
	}

	public boolean isValtalorEnabled() {
		return ((ValtalorScannerSettings)database).getBoolean("preferences_valtalor_scanner_enabled",false);
	}
	//endregion
}
