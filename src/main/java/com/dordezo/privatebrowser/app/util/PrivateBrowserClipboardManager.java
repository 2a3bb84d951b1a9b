/*
 * Puts the text on the system clipboard as a plain-text clip and uses the text itself as the
 * clip's label as well.
 */
package com.dordezo.privatebrowser.app.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class PrivateBrowserClipboardManager {

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }
}
