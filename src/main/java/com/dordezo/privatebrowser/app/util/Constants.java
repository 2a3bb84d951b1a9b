/*
 * Shared values for trials, store links, input checks and the app's own URL scheme, plus a helper
 * that fills the recommended-apps list.
 */
package com.dordezo.privatebrowser.app.util;

import android.content.Context;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.fragments.WeRecommendFragment;

import java.util.List;
import java.util.regex.Pattern;

public class Constants {

    public static final int YEAR_TRIAL_DAYS = 7;
    public static final int MONTH_TRIAL_DAYS = 7;

    public static final String EMAIL_APP_SEARCH_GOOGLE_PLAY = "https://play.google.com/store/search?q=mail&c=apps";
    public static final String DIAL_PHONE_APP_SEARCH_GOOGLE_PLAY = "https://play.google.com/store/search?q=dial&c=apps";
    public static final String DATA_TEXT_HTML_URL = "data:text/html";
    public static final String APP_PLAY_MARKET_URL = "https://play.google.com/store/apps/details?id=com.dordezo.privatebrowser";

    public static final int MIN_PASSWORD_LENGTH = 8;
    /**
     * Accepts 8 or more printable ASCII characters, space through tilde, which matches
     * MIN_PASSWORD_LENGTH; the case flag changes nothing for this range.
     */
    public static final Pattern VALID_PASS_REGEX =
            Pattern.compile("^[ -~]{8,}$",
                    Pattern.CASE_INSENSITIVE);
    /**
     * Case-insensitive, so the A-Z classes also match lowercase. A match needs a non-empty local
     * part, an @, a domain, and a final dot followed by 2 to 255 letters.
     */
    public static final Pattern VALID_EMAIL_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,255}$", Pattern.CASE_INSENSITIVE);

    /**
     * Links with this prefix are routed by DeepLinkUtils instead of being opened as web pages.
     */
    public static final String APP_SCHEME = "privatebrowser://";
    public static final String APP_URL_OPENLINK = APP_SCHEME + "openlink/";
    public static final String APP_URL_PURCHASE = APP_SCHEME + "purchase";
    /**
     * Query parameter name read from a purchase link to choose which bundle to buy.
     */
    public static final String APP_URL_PURCHASE_BUNDLE_ID = "bundleIds";

    /**
     * Appends three entries, each with a title, logo, package id and store page, in a fixed order.
     * It never clears the list, so a second call adds duplicates; a null argument leaves the list
     * untouched.
     */
    public static void getWeRecommendItems(Context context, List<WeRecommendFragment.WeRecommend> weRecommendItems) {
        if (context != null && weRecommendItems != null) {
            weRecommendItems.add(new WeRecommendFragment.WeRecommend(
                    context.getString(R.string.S_VPN_UNLIMITED),
                    R.drawable.logo_vpnu,
                    "com.simplexsolutionsinc.vpn_unlimited",
                    "https://play.google.com/store/apps/details?id=com.simplexsolutionsinc.vpn_unlimited"));

            weRecommendItems.add(new WeRecommendFragment.WeRecommend(
                    context.getString(R.string.S_VPN_LITE),
                    R.drawable.logo_vpn_lite,
                    "com.dordezo.vpnlite",
                    "https://play.google.com/store/apps/details?id=com.dordezo.vpnlite"));

            weRecommendItems.add(new WeRecommendFragment.WeRecommend(
                    context.getString(R.string.S_SMART_DNS),
                    R.drawable.logo_smart_dns,
                    "com.dordezo.keepsolidsmartdns",
                    "https://play.google.com/store/apps/details?id=com.dordezo.keepsolidsmartdns"));

        }
    }
}
