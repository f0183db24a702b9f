/*
 * Sends leveled log messages either to the Android log or, when one is set, to an external
 * java.util.logging logger, with each message tagged by its caller found on the current thread's
 * stack. All the one-letter public methods go through log, which drops messages above
 * loggingLevel, formats the message and any throwable, then picks the output. externalLogger and
 * loggingLevel are shared mutable state read on every call. At Debug or Verbose the tag names the
 * calling class and method; at lower levels it names only the class.
 */
package de.valtalor.sdk.utils

import android.util.Log

internal object Logger {

    enum class Level(val id: Int) {
        Off(-1),
        Error(0),
        Warn(1),
        Info(2),
        Debug(3),
        Verbose(4);

        fun toJavaLoggerLevel(): java.util.logging.Level {
            return when (this) {
                Off -> {
                    java.util.logging.Level.OFF
                }
                Error -> {
                    java.util.logging.Level.SEVERE
                }
                Warn -> {
                    java.util.logging.Level.WARNING
                }
                // Info and Debug both map to INFO, so a java logger cannot tell them apart;
                // Verbose falls to ALL.
                Info, Debug -> {
                    java.util.logging.Level.INFO
                }
                else -> {
                    java.util.logging.Level.ALL
                }
            }
        }

        fun toAndroidLoggerLevel(): Int {
            // Off and Verbose both take the else branch and get VERBOSE, but log returns before
            // printing an Off message to Android.
            return when (this) {
                Error -> {
                    Log.ERROR
                }
                Warn -> {
                    Log.WARN
                }
                Info -> {
                    Log.INFO
                }
                Debug -> {
                    Log.DEBUG
                }
                else -> {
                    Log.VERBOSE
                }
            }
        }
    }

    /**
     * When this is non-null, every message goes here instead of Android Log, with the tag wrapped
     * in brackets.
     */
    var externalLogger: java.util.logging.Logger? = null

    var loggingLevel = Level.Error

    private fun getTag(): String {
        // Enum comparison follows declaration order, so only Debug and Verbose give
        // "Class#method"; if no caller frame is found, the tag ends in "null".
        val method = when (loggingLevel >= Level.Debug) {
            true -> {
                getCaller()?.let{
                    "${it.className?.className()}#${it.methodName}"
                }
            }
            false -> {
                getCallerClassName()
            }
        }
        return "[LOGGER]$method"
    }

    private fun getCallerClassName(): String? {
        return getCaller()?.className?.className()
    }

    private fun getCaller(): StackTraceElement? {
        val stackTrace = Thread.currentThread().stackTrace
        // Frames are scanned from the top of the stack, and the first frame whose class is not
        // Logger, Thread or VMStack is taken as the caller.
        for (stackTraceElement in stackTrace) {
            if (stackTraceElement.className != Logger::class.java.name &&
                stackTraceElement.className != Thread::class.java.name &&
                stackTraceElement.className != "dalvik.system.VMStack"
            ) {
                return stackTraceElement
            }
        }
        return null
    }

    private fun log(level: Level, message: String? = null, throwable: Throwable? = null)
    {
        // For example, with loggingLevel Warn (1), Error (0) and Warn (1) pass but Info (2) is
        // dropped; with Off (-1), nothing but Off passes.
        if(loggingLevel.id >= level.id) {
            val tag = getTag()
            val msg = when(message) {
                null -> ""
                else -> "[$message]"
            }
            var t = ""
            if(throwable != null) {
                // The throwable's class, message and stack frames, one per line, are wrapped in
                // braces after the message.
                t = "{\n${throwable::class.qualifiedName}: ${throwable.message}\n" +
                        "${throwable.stackTrace?.joinToString("\n")}}"
            }
            when (externalLogger) {
                null -> {
                    // An Off message always passes the level check above; it is dropped here but
                    // is still passed to an external logger as OFF.
                    if (level == Level.Off) return
                    Log.println(level.toAndroidLoggerLevel(), tag, msg+t)
                }

                else -> externalLogger?.log(level.toJavaLoggerLevel(), "[$tag]$msg$t")
            }
        }
    }

    private fun String.className(): String {
        // Keeps only the simple class name, e.g. "de.valtalor.sdk.Foo" gives "Foo".
        return this.split(".").last()
    }

    /**
     * Log a message with [Level.Debug] level.
     */
    fun d(message: String? = null, throwable: Throwable? = null) {
        log(Level.Debug, message, throwable)
    }

    /**
     * Log a message with [Level.Debug] level. The message will also contain
     * the array of parameters related to a function.
     */
    fun d(vararg params: Any?) {
        // For example, d(1, null) logs "PARAMS: 1, null".
        log(Level.Debug, "PARAMS: " + params.joinToString(", "))
    }

    /**
     * Log a message with [Level.Error] level.
     */
    fun e(message: String? = null, throwable: Throwable? = null) {
        log(Level.Error, message, throwable)
    }

    /**
     * Log a message with [Level.Info] level.
     */
    fun i(message: String? = null, throwable: Throwable? = null) {
        log(Level.Info, message, throwable)
    }

    /**
     * Log a message with [Level.Verbose] level.
     */
    fun v(message: String? = null, throwable: Throwable? = null) {
        log(Level.Verbose, message, throwable)
    }

    /**
     * Log a message with [Level.Warn] level.
     */
    fun w(message: String? = null, throwable: Throwable? = null) {
        log(Level.Warn, message, throwable)
    }
}
