/*
 * Static helpers used across the program: string joining through StringBuilder, a linear float
 * map, a varint-based size sum, a null check that throws, and switches that map mode, type and
 * settings codes to names or map an action name to a code. Some switches return a fixed string for
 * unknown input, while others throw.
 */
package android.support.v4.media;

import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.protobuf.CodedOutputStream;

public abstract class StringHelpers {
	
	/**
	 * False only for 1 and 3; 2 and any unmapped value give true.
	 */
	public static boolean isRunning(int mode) {
		return (mode != 1 && mode != 3);
	}
	
    /**
     * Linear map: b(10, 2, 3, 1) = (10 - 2) * 3 + 1 = 25.
     */
    public static float b(float x, float constant, float k, float d) {
        // With k of 0 the result is always d, whatever x is.
        return (x - constant) * k + d;
    }

	/**
	 * Adds the varint size of value: c(300, 5, 0, 0) = 2 + 5 = 7, since 300 takes two varint
	 * bytes.
	 */
	public static int c(int value, int length, int extra, int tail) {
        // Values below 128 take one byte; negative ints take five bytes as unsigned.
        return CodedOutputStream.computeUInt32SizeNoTag(value) + length + extra + tail;
    }

	/**
	 * d("n=", 5) gives "n=5".
	 */
	public static String d(String prefix, int val) {
		return new StringBuilder(prefix).append(val).toString();
    }
	
	/**
	 * A null fragment is appended as "null".
	 */
	public static String e(String prefix, Fragment fragment, String suffix) {
		return new StringBuilder(prefix).append((Object) fragment).append(suffix).toString();
	}

	public static String append(String first, String second) {
		return first + second;
	}

	/**
	 * g("a", "b", "c") gives "abc".
	 */
	public static String g(String string, String string2, String string3) {
		return new StringBuilder(string).append(string2).append(string3).toString();
    }

	/**
	 * Appends to the caller's builder in place, so it stays changed afterwards.
	 */
	public static String appendToString(StringBuilder builder, String string1, String string2) {
        builder.append(string1);
        builder.append(string2);
        return builder.toString();
	}

	public static StringBuilder builderOf(String string) {
    	return new StringBuilder().append(string);
	}

	/**
	 * Returns the builder, so the caller can keep appending before calling toString().
	 */
	public static StringBuilder j(String string1, String string2) {
        return new StringBuilder().append(string1).append(string2);
	}

	/**
	 * Joins the three strings with no separator in between.
	 */
	public static StringBuilder k(String title, String mime, String dateString) {
        return new StringBuilder(title).append(mime).append(dateString);
	}

	/**
	 * Throws ClassCastException for any non-null argument; only null passes.
	 */
	public static void requireNull(Object obj) {
		if (obj != null) {
            throw new ClassCastException();
        }
	}

	/**
	 * The fragment is appended to the message and logged at verbose level under the given tag.
	 */
	public static void m(String string, Fragment childFragment, String tag) {
		Log.v(tag, new StringBuilder(string).append((Object) childFragment).toString());
	}

	public static String concat(String first, String second) {
		return new StringBuilder(first).append(second).toString();
    }

	/**
	 * Only 1 to 3 are mapped; anything else throws NullPointerException rather than returning a
	 * default.
	 */
	public static String o(int mode) {
        switch (mode) {
            case 1: return "On";
            case 2:	return "Ignore";
            case 3: return "Off";
        }
		// Reached only when no case returned.
		throw new NullPointerException();
	}

	/**
	 * Only 1 and 2 are mapped; anything else throws NullPointerException.
	 */
	public static String systemTypeName(int type) {
        switch (type) {
            case 1: return "Astro";
            case 2: return "Extend";
       }
		throw new NullPointerException();
	}
	
	/**
	 * Values outside 1 to 19 return the four-letter string "null", not a null reference.
	 */
	public static String settingsName(int value) {
        switch (value) {
        case 1: return "device_autoupdate";
        case 2: return "device_connection";
        case 3: return "device_grid";
        case 4: return "device_screen";
        case 5: return "device_sounds";
        case 6: return "device_logging";
        case 7: return "device_regional";
        case 8: return "device_scanner_honeywell";
        case 9: return "device_scanner_zebra";
        case 10: return "device_scanner_use";
        case 11: return "device_scanner_wedge";
        case 12: return "device_scanner_valtalor";
        case 13: return "terminal";
        case 14: return "device_functionkeys";
        case 15: return "device_appearance";
        case 16: return "device_keyboard";
        case 17: return "device_testing_latency";
        case 18: return "terminal_recent_users";
        case 19: return "general";
        }
		// Callers cannot tell "null" from a real name except by comparing against that text.
		return "null";
	}

	/**
	 * Matching is case-sensitive: "UpdateOrCreate" gives 1, "Delete" 2, null throws
	 * NullPointerException, anything else IllegalArgumentException.
	 */
	public static int parseAutoUpdateAction(String value) {
		if (value == null) {
			throw new NullPointerException("Name is null");
		}
		if (value.equals("UpdateOrCreate")) {
			return 1;
		}
		if (!value.equals("Delete")) {
			// For "delete" the message ends with "delete", since matching is case-sensitive.
			throw new IllegalArgumentException("No enum constant e.client.common.AutoUpdateActionType.".concat(value));
		}
		return 2;
	}
}
