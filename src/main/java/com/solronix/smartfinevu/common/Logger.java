/*
 * Each level method logs to Logcat first and then hands the line to the synchronized write. write
 * opens the log file in append mode on first use and keeps one shared BufferedWriter. flush and
 * close take the same class lock, so file access happens one thread at a time. After close, the
 * next write opens the file again. The e overload that takes a Throwable logs the whole stack
 * trace as one message.
 */
package com.solronix.smartfinevu.common;

import android.content.Context;
import android.util.Log;

import com.solronix.smartfinevu.FinevuApp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sends every line to android.util.Log and appends it, buffered, to the app's log file
 * (finevu.log in the external files dir, or the internal files dir when there is none).
 * flush() writes the buffer out and close() closes the file. Before the Application is created
 * the lines only go to android.util.Log.
 */
public class Logger {
    private static final String TAG = "FineVu";
    public static final String LOG_FILE_NAME = "finevu.log";

    private static BufferedWriter writer;
    /**
     * SimpleDateFormat is not thread-safe. It is used only inside the synchronized write, so one
     * thread formats at a time.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static void d(String message) { d(TAG, message); }
    public static void i(String message) { i(TAG, message); }

    public static void d(String tag, String message) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(tag, String.valueOf(message));
        write("D", tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
        write("I", tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
        write("E", tag, message);
    }

    public static void e(String tag, Throwable t) {
        String trace = Log.getStackTraceString(t);
        Log.e(tag, trace);
        write("E", tag, trace);
    }

    public static synchronized void flush() {
        // Buffered lines reach the file only on flush, close, or when the buffer fills, so calling
        // flush before the process ends keeps the latest lines.
        if (writer == null) return;
        try {
            writer.flush();
        } catch (IOException e) {
            Log.e(TAG, "log flush failed", e);
        }
    }

    public static synchronized void close() {
        if (writer == null) return;
        try {
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "log close failed", e);
        }
        // The writer is cleared even when close failed, so the next write opens a fresh writer
        // rather than reusing a closed one.
        writer = null;
    }

    private static File getLogFile(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is not available. The internal files
        // dir is used then.
        if (dir == null) dir = context.getFilesDir();
        return new File(dir, LOG_FILE_NAME);
    }

    private static synchronized void write(String level, String tag, String message) {
        try {
            if (writer == null) {
                Context context = FinevuApp.getSharedInstance();
                // Before the Application instance exists, the line is dropped from the file,
                // though it already went to Logcat. The next call tries to open the file again.
                if (context == null) return;
                // The second argument true appends, so lines from earlier runs are kept.
                writer = new BufferedWriter(new FileWriter(getLogFile(context), true));
            }
            // Each line is a timestamp, a space, then level/tag: message, for example a timestamp
            // followed by " E/Utils: read failed".
            writer.write(TIME_FORMAT.format(new Date()) + " " + level + "/" + tag + ": " + message);
            writer.newLine();
        } catch (IOException e) {
            Log.e(TAG, "log write failed", e);
        }
    }
}
