/*
 * Saves page thumbnails as PNG files in app-private storage and links them to Records; it also
 * checks whether input is an http or https URL and marks up the scheme for display.
 */
package com.dordezo.privatebrowser.Unit;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Patterns;

import com.dordezo.privatebrowser.Database.Record;

import java.io.FileOutputStream;
import java.io.IOException;

public class BrowserUnit {

    /**
     * Saves the bitmap as a PNG in the app's private files, where readers find it with
     * getFileStreamPath(filename).
     */
    public static boolean bitmap2File(Context context, Bitmap bitmap, String filename) {
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // PNG is lossless, so the quality value 100 is ignored; try-with-resources closes the
            // stream even when writing fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Saves the bitmap to a new private file and names that file in the record.
     */
    public static boolean bitmap2RecordFilename(Context context, Record record, Bitmap bitmap) {
        // nanoTime gives a name such as 81234567890123.png; the record is changed only when the
        // write succeeds.
        String filename = System.nanoTime() + ".png";
        if (bitmap != null && bitmap2File(context, bitmap, filename)) {
            record.setFilename(filename);
            return true;
        }
        return false;
    }

    /**
     * True for a web address with a scheme that the browser loads (http or https).
     */
    public static boolean isURL(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String lower = url.trim().toLowerCase();
        return (lower.startsWith("http://") || lower.startsWith("https://"))
                && Patterns.WEB_URL.matcher(lower).matches();
    }

    /**
     * The address as HTML for the omnibox: the scheme is dimmed, the rest is shown as is.
     */
    public static String urlWrapper(String url) {
        if (url == null) {
            return "";
        }
        // Escaping first keeps tags or ampersands in the address from breaking the markup;
        // escaping leaves "://" as it is, so the search still finds it.
        String escaped = TextUtils.htmlEncode(url);
        int end = escaped.indexOf("://");
        if (end < 0) {
            return escaped;
        }
        end += 3;
        return "<font color='#9E9E9E'>" + escaped.substring(0, end) + "</font>" + escaped.substring(end);
    }
}
