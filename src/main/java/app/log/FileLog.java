/*
 * Writes log lines both to Android logcat and to one file, with every file write guarded by a
 * shared lock. open() must run first: each public level method does nothing at all, not even
 * logcat, while writer is null or the priority is below minLevel. The file is rotated to a single
 * ".old" copy once it grows past maxSize, and a failed write closes the writer and reopens the
 * file with the settings saved by the last open().
 */
package app.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.transform.TransformerException;

public abstract class FileLog {

    /**
     * Serializes write(), so rotation, reopening and line output from several threads do not
     * interleave.
     */
    public static final Object lock = new Object();
    public static String logPath;
    public static File logFile;
    public static BufferedWriter writer;
    /**
     * Compared with the android.util.Log priority constants; it stays 0 until open() sets it,
     * which would let every level through.
     */
    public static int minLevel;
    /**
     * Size limit in bytes, checked against File.length() before each write.
     */
    public static int maxSize;

    /**
     * Logs at VERBOSE under the fixed tag "Barcode".
     */
    public static void verboseBarcode( String message) {
        if (isLoggable(android.util.Log.VERBOSE) && writer != null) {
            String tag = "Barcode";
            log(android.util.Log.VERBOSE, tag, message, null);
            android.util.Log.v(tag, message);
        }
    }

    public static void debug( String tag, String message) {
        if (isLoggable(android.util.Log.DEBUG) && writer != null) {
            log(android.util.Log.DEBUG, tag, message, null);
            android.util.Log.d(tag, message);
        }
    }

    public static void info( String tag,  String message) {
        if (isLoggable(android.util.Log.INFO) && writer != null) {
            log(android.util.Log.INFO, tag, message, null);
            android.util.Log.i(tag, message);
        }
    }

    public static void warn( String tag,  String message) {
        if (isLoggable(android.util.Log.WARN) && writer != null) {
            log(android.util.Log.WARN, tag, message, null);
            android.util.Log.w(tag, message);
        }
    }

    public static void warnTransformer( String tag,  TransformerException t) {
        if (isLoggable(android.util.Log.WARN) && writer != null) {
            // The file line has an empty message, and the stack trace follows on its own lines.
            log(android.util.Log.WARN, tag, "", t);
            android.util.Log.w(tag, t);
        }
    }

    public static void error(String tag, String message) {
        if (isLoggable(android.util.Log.ERROR) && writer != null) {
            log(android.util.Log.ERROR, tag, message, null);
            android.util.Log.e(tag, message);
        }
    }

    public static void errorWithException( String tag,  String message,  Throwable t) {
        if (isLoggable(android.util.Log.ERROR) && writer != null) {
            log(android.util.Log.ERROR, tag, message, t);
            android.util.Log.e(tag, message, t);
        }
    }

    /**
     * Writes to the file and recovers from an IOException by closing the writer and reopening the
     * same path with the stored level and size.
     */
    public static void log( final int priority, final String tag, final String message, Throwable t) {
        try {
            write(priority, tag, message, t);
        } catch (IOException e) {
            android.util.Log.e("FileLog", android.util.Log.getStackTraceString(e));
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ignored) {
            }
            // Reopen the log file after a write failure
            if (logFile != null) {
                open(logPath, minLevel, maxSize);
            }
        }
        // Public callers check writer first, so this message shows up when open() or the reopen
        // above failed to create a writer.
        if (writer == null) {
            android.util.Log.e("FileLog", "You have to call FileLog.open(...) before starting to log");
        }
    }

    /**
     * VERBOSE is the lowest and ASSERT the highest of the Log constants, so raising minLevel drops
     * the lower levels.
     */
    public static boolean isLoggable( final int priority) {
        return priority >= minLevel;
    }

    public static void write( int priority,  String tag,  String message, Throwable t) throws IOException {
        synchronized (lock) {
            // A rotation leaves behind a fresh empty file, so a new append writer is opened for it
            // before the line is written.
            if (rotate()) {
                writer = new BufferedWriter(new FileWriter(logFile, true));
            }
            writer.write(formatLine(priority, tag, message));
            writer.newLine();
            if (t != null) {
                writer.write(android.util.Log.getStackTraceString(t));
                writer.newLine();
            }
            // Flushing every line keeps the file current if the process dies, at the cost of one
            // flush per message.
            writer.flush();
        }
    }

    /**
     * Saves the path, level and size for later reopening, makes sure the file exists, and rotates
     * it if it is already too big before opening an append writer. If the writer cannot be
     * created, writer keeps its earlier value.
     */
    public static void open( String path, int mininmumLevel, int maximumSize) {
        logPath = path;
        minLevel = mininmumLevel;
        maxSize = maximumSize;
        logFile = new File(logPath);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                android.util.Log.e("FileLog", android.util.Log.getStackTraceString(e));
            }
        }
        // Done before opening the writer so that a file already over the limit is moved aside
        // instead of appended to.
        rotate();
        try {
            writer = new BufferedWriter(new FileWriter(logFile, true));
        } catch (IOException e) {
            android.util.Log.e("FileLog", android.util.Log.getStackTraceString(e));
        }
    }

    // Moves an oversized log to "<path>.old" and starts a new empty file
    public static boolean rotate() {
        try {
            // Strictly greater: a file of exactly maxSize bytes is kept and written to once more.
            if (logFile != null && logFile.length() > maxSize) {
                File oldFile = new File(logPath + ".old");
                // Only one backup is kept; the previous ".old" file is lost at each rotation.
                if (oldFile.exists()) {
                    oldFile.delete();
                }
                // The return values of delete and renameTo are not checked, so the method still
                // reports a rotation even if the rename did not happen.
                logFile.renameTo(oldFile);
                logFile = new File(logPath);
                logFile.createNewFile();
                return true;
            }
        } catch (IOException e) {
            android.util.Log.e("FileLog", android.util.Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Builds "<time>  <letter>/<tag>: <message>" with two spaces after the time; for example
     * DEBUG, tag "Net", message "ok" gives "<time>  D/Net: ok".
     */
    public static  String formatLine( int priority,  String tag,  String message) {
        String priorityString;
        String time = null;
        try {
            // A new formatter is made on each call, since SimpleDateFormat cannot be shared across
            // threads without locking.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            time = dateFormat.format(new Date());
        } catch (Exception e) {
            android.util.Log.e("FileLog", android.util.Log.getStackTraceString(e));
        }
        switch (priority) {
            case android.util.Log.VERBOSE: {
                priorityString = "V";
                break;
            }
            case android.util.Log.DEBUG: {
                priorityString = "D";
                break;
            }
            case android.util.Log.INFO: {
                priorityString = "I";
                break;
            }
            case android.util.Log.WARN: {
                priorityString = "W";
                break;
            }
            case android.util.Log.ERROR: {
                priorityString = "E";
                break;
            }
            case android.util.Log.ASSERT: {
                priorityString = "A";
                break;
            }
            // A priority outside the Log constants gets an empty letter, giving "<time>  /tag:
            // message".
            default: {
                priorityString = "";
            }
        }
        // If formatting the time failed, time is null and String.format writes the text "null" in
        // its place.
        return String.format("%s  %s/%s: %s", time, priorityString, tag, message);
    }

}
