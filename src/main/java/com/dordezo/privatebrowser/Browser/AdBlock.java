/*
 * Classifies URLs by host for the browser's ad filtering. Both checks parse the host and
 * lower-case it. They then walk from the full host up through each parent domain and stop at the
 * first match: isAd tests the fixed AD_HOSTS set, and isWhite asks RecordAction's white list. For
 * example, ads.g.doubleclick.net is tried as itself, then as g.doubleclick.net, then as
 * doubleclick.net, which matches.
 */
package com.dordezo.privatebrowser.Browser;

import android.net.Uri;
import android.text.TextUtils;

import com.dordezo.privatebrowser.Database.RecordAction;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tells ad requests from page requests by the request's host: a host is an ad host when it, or
 * one of its parent domains, is on the list below. Sites on the user's white list (the WHITELIST
 * table kept by RecordAction) are let through whole: isWhite tells whether a page is on it, in
 * the same host-or-parent way.
 */
public class AdBlock {

    /**
     * Well-known ad-serving hosts. A host matches its subdomains too.
     */
    private static final Set<String> AD_HOSTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "doubleclick.net",
            "googlesyndication.com",
            "googleadservices.com",
            "adservice.google.com",
            "googletagservices.com",
            "adnxs.com",
            "advertising.com",
            "adsrvr.org",
            "adform.net",
            "adroll.com",
            "amazon-adsystem.com",
            "bidswitch.net",
            "casalemedia.com",
            "contextweb.com",
            "criteo.com",
            "criteo.net",
            "indexww.com",
            "media.net",
            "moatads.com",
            "openx.net",
            "outbrain.com",
            "pubmatic.com",
            "revcontent.com",
            "rubiconproject.com",
            "sharethrough.com",
            "smartadserver.com",
            "taboola.com",
            "teads.tv",
            "yieldmo.com",
            "zedo.com"
    )));

    /**
     * True when the page's host or one of its parent domains is on the white list.
     */
    public boolean isWhite(String url) {
        String host = getHost(url);
        // An address that yields no host returns false without touching RecordAction.
        if (host == null) {
            return false;
        }
        RecordAction action = RecordAction.getInstance();
        // Every parent is asked in turn, including the top-level name such as com.
        for (String domain = host; domain != null; domain = parentDomain(domain)) {
            if (action.checkDomain(domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the request goes to an ad host. Safe to call from any thread.
     */
    public boolean isAd(String url) {
        String host = getHost(url);
        // A null host skips the loop and gives false; the set is unmodifiable, so concurrent reads
        // always see the same entries.
        for (String domain = host; domain != null; domain = parentDomain(domain)) {
            if (AD_HOSTS.contains(domain)) {
                return true;
            }
        }
        return false;
    }

    private static String getHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // A bare "example.com" has no scheme, so Uri finds no host and the address counts as
        // neither an ad nor white-listed.
        String host = Uri.parse(url.trim()).getHost();
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        // Locale.ROOT keeps lower-casing independent of the device language, so matching against
        // the lower-case list ignores case.
        return host.toLowerCase(Locale.ROOT);
    }

    /**
     * "a.b.com" gives "b.com"; a name without a dot gives null.
     */
    private static String parentDomain(String domain) {
        int dot = domain.indexOf('.');
        // The second test stops at a trailing dot: "com." gives null rather than an empty string.
        return dot >= 0 && dot < domain.length() - 1 ? domain.substring(dot + 1) : null;
    }
}
