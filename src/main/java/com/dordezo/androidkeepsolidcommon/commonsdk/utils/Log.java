/*
 * Wraps android.util.Log with constant switches. Each level method writes to logcat only when
 * LOG_ENABLED is true, and then also appends a timestamped line to a text file when
 * LOG_TO_FILE_ENABLED is true. The file path runs through saveLogFile, which finds the log folder
 * under external storage and builds the line. It then hands the line to a one-file writer or a
 * per-tag writer, chosen by LOG_MULTIPLE_FILES, and both end in writeToFile. The static logFolder
 * is set by saveLogFile before either writer reads it, so the writers only work when reached
 * through saveLogFile.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {

    /**
     * While this is false, every level method returns without logging, and the two file switches
     * below have no effect.
     */
    public static final boolean LOG_ENABLED = false;

    /*
     * True to save logs to file or false otherwise.
     */
    public static final boolean LOG_TO_FILE_ENABLED = false;

    /*
     * True to save logs in separate files per tag or false to save them in one file.
     */
    public static final boolean LOG_MULTIPLE_FILES = false;

    private static final String LOG_FOLDER_NAME = "VPNULogs";
    private static final String LOG_TYPE_I = "I";
    private static final String LOG_TYPE_V = "V";
    private static final String LOG_TYPE_D = "D";
    private static final String LOG_TYPE_E = "E";
    private static final String LOG_TYPE_W = "W";
    private static final String LOG_TYPE_WTF = "WTF";
    /**
     * Reassigned on each saveLogFile call and read by both writers; it stays null until the first
     * file write.
     */
    private static File logFolder;

    public static boolean isEnabled() {
        return LOG_ENABLED;
    }

    public static void i(String tag, String msg) {
        if (LOG_ENABLED) {
            android.util.Log.i(tag, msg);
            if (LOG_TO_FILE_ENABLED) saveLogFile(tag, msg, LOG_TYPE_I);
        }
    }

    public static void v(String tag, String msg) {
        if (LOG_ENABLED) {
            android.util.Log.v(tag, msg);
            if (LOG_TO_FILE_ENABLED) saveLogFile(tag, msg, LOG_TYPE_V);
        }
    }

    public static void d(String tag, String msg) {
        if (LOG_ENABLED) {
            android.util.Log.d(tag, msg);
            if (LOG_TO_FILE_ENABLED) saveLogFile(tag, msg, LOG_TYPE_D);
        }
    }

    public static void e(String tag, String msg) {
        if (LOG_ENABLED) {
            android.util.Log.e(tag, msg);
            if (LOG_TO_FILE_ENABLED) saveLogFile(tag, msg, LOG_TYPE_E);
        }
    }

    public static void w(String tag, String msg) {
        if (LOG_ENABLED) {
            android.util.Log.w(tag, msg);
            if (LOG_TO_FILE_ENABLED) saveLogFile(tag, msg, LOG_TYPE_W);
        }
    }

    public static void wtf(String tag, String msg) {
        if (LOG_ENABLED) {
            android.util.Log.wtf(tag, msg);
            if (LOG_TO_FILE_ENABLED) saveLogFile(tag, msg, LOG_TYPE_WTF);
        }
    }

    /**
     * For example, d("Net", "up") builds a line of the form "<MM.dd HH:mm:ss.SSS> [D]/Net: up".
     * The file name part is the day as dd_MM_yyyy, so each calendar day gets its own file and
     * later calls that day append to it.
     */
    private static void saveLogFile(String tag, String msg, String logType) {
        File root = Environment.getExternalStorageDirectory();
        logFolder = new File(root, LOG_FOLDER_NAME + "/");
        if (!logFolder.exists()) logFolder.mkdir();

        Date currentDate = new Date();
        SimpleDateFormat dayMonthFormat = new SimpleDateFormat("MM.dd HH:mm:ss.SSS");
        SimpleDateFormat yearFormat = new SimpleDateFormat("dd_MM_yyyy");

        String messageTime = dayMonthFormat.format(currentDate);
        String fileName = yearFormat.format(currentDate);
        String logMessage = messageTime + " [" + logType + "]/" + tag + ": " + msg;

        if (LOG_MULTIPLE_FILES) writeToSeparatedFiles(fileName, logMessage, tag);
        else writeToOneFile(logMessage, fileName);
    }

    private static void writeToOneFile(String message, String fileName) {
        // Single-file mode writes every tag into log_<day>.txt directly inside the log folder.
        File logFile = new File(logFolder, "log_" + fileName + ".txt");
        writeToFile(logFile, message);
    }

    private static void writeToSeparatedFiles(String fileName, String message, String tag) {
        // Per-tag mode nests a folder named after the tag, so each tag has its own file for the
        // same day.
        File tagPathFolder = new File(logFolder, tag + "/");
        if (!tagPathFolder.exists()) tagPathFolder.mkdir();
        File tagPathFile = new File(tagPathFolder, "log_" + fileName + ".txt");
        writeToFile(tagPathFile, message);
    }

    private static void writeToFile(File file, String message) {
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fileOutputStream = null;
        try {
            // The true flag opens the file in append mode, so each call adds one line after the
            // existing ones instead of truncating the day's file.
            fileOutputStream = new FileOutputStream(file, true);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
            bufferedWriter.write(message);
            bufferedWriter.newLine();
            // Closing the BufferedWriter first flushes its buffered text into the stream. Any
            // IOException is printed and swallowed, so logging never throws to callers.
            bufferedWriter.close();
            outputStreamWriter.close();
            fileOutputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
