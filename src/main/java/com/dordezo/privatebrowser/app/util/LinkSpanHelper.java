/*
 * Turns anchor tags in a TextView's text into clickable spans. initLinks parses the text as HTML
 * and passes each link target through checkUrl, which swaps a placeholder key for its string
 * resource. It then wraps the range in a ClickableUrlSpan, which opens NotifBrowserActivity on
 * click.
 */
package com.dordezo.privatebrowser.app.util;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.activity.NotifBrowserActivity;

import java.util.ArrayList;

public class LinkSpanHelper {
    /**
     * Each pair couples a placeholder key that may appear as an href with the string resource
     * holding the real address.
     */
    public static final Pair<String,Integer> KEY_PRIVACY_LINK = Pair.create("KEY_PRIVACY_LINK", R.string.privacy_policy_link);
    public static final Pair<String,Integer> KEY_POLICY_LINK = Pair.create("KEY_POLICY_LINK", R.string.eua_link);
    public static final Pair<String,Integer> KEY_AGE_CERT_LINK = Pair.create("KEY_AGE_CERT_LINK", R.string.age_certification_link);
    public static final Pair<String,Integer> KEY_DATA_USAGE_LINK = Pair.create("KEY_DATA_USAGE_LINK", R.string.data_usage_regulations_link);

    public static final ArrayList<Pair<String,Integer>> ALL_LINKS = new ArrayList<>();
    static {
        ALL_LINKS.add(KEY_PRIVACY_LINK);
        ALL_LINKS.add(KEY_POLICY_LINK);
        ALL_LINKS.add(KEY_AGE_CERT_LINK);
        ALL_LINKS.add(KEY_DATA_USAGE_LINK);
    }

    /**
     * Returns the new text without setting it on the view; a null view gives null and
     * non-Spannable text comes back unchanged.
     */
    public static CharSequence initLinks(TextView view) {
        if (view == null) {
            return null;
        }
        CharSequence text = view.getText();

        if (text instanceof Spannable) {
            // toString drops existing spans, so links are found only from literal anchor markup in
            // the string.
            Spanned html = Html.fromHtml(text.toString());
            int end = html.length();
            Spannable sp = (Spannable) html;
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(html);
            // Removes every span from the parse, including formatting, so only the link spans
            // added below remain.
            style.clearSpans();
            for (URLSpan urlSpan : urls) {
                String url = checkUrl(view.getContext(), urlSpan.getURL());
                style.setSpan(new ClickableUrlSpan(url), sp.getSpanStart(urlSpan), sp.getSpanEnd(urlSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return style;
        }
        return text;
    }

    // Replaces a link key placeholder with the URL from its string resource
    public static String checkUrl(Context context, String url){
        for (Pair<String,Integer> pair: ALL_LINKS){
            // Case-insensitive: an href of key_privacy_link returns the privacy_policy_link
            // string, and any other value, such as a full address, is returned as is.
            if (url.equalsIgnoreCase(pair.first)){
                return context.getString(pair.second);
            }
        }
        return url;
    }


    public static class ClickableUrlSpan extends ClickableSpan {

        private String mURL;

        public ClickableUrlSpan(String url) {
            this.mURL = url;
        }

        @Override
        public void onClick(View widget) {
            viewLink(widget.getContext());
        }

        private void viewLink(final Context context) {
            final Intent intent = new Intent(context, NotifBrowserActivity.class);

            // A value starting with http, which includes https, is passed as a URL; anything else
            // is handed over as HTML content.
            if (mURL.startsWith("http")) {
                intent.putExtra(NotifBrowserActivity.URL_INTENT_KEY, mURL);
            } else {
                intent.putExtra(NotifBrowserActivity.HTML_INTENT_KEY, mURL);
            }
            context.startActivity(intent);
        }
    }
}
