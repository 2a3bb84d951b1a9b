/*
 * Shows a notification list and share buttons. The list's adapter refreshes whenever
 * NotificationCollector reports an added, fired or cleared notification; the listener is
 * registered when the view is built and removed when it is destroyed. Facebook sharing uses the
 * Facebook SDK share dialog. Twitter and Google use the app's own ShareDialog, whose share
 * callback builds a web share URL from the typed message and opens it with an ACTION_VIEW intent.
 * A fourth button opens the recommendation screen.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.list.NotificationRecyclerAdapter;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.services.google.cloud.NotificationCollector;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NotificationCenterFragment extends AbstractFragment implements View.OnClickListener {

    /**
     * Created in onCreateView and used by the collector listener, which is cleared in
     * onDestroyView.
     */
    private NotificationRecyclerAdapter newsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {

        View root = setContentView(R.layout.news_center_layout);

        root.findViewById(R.id.facebook_button).setOnClickListener(this);
        root.findViewById(R.id.twitter_button).setOnClickListener(this);
        root.findViewById(R.id.gplus_button).setOnClickListener(this);
        root.findViewById(R.id.recommend_button).setOnClickListener(this);

        RecyclerView recyclerView = root.findViewById(R.id.newsRecycler);
        // The adapter gets the empty-state indicator view.
        newsAdapter = new NotificationRecyclerAdapter(root.findViewById(R.id.no_notifications_indicator));
        recyclerView.setAdapter(newsAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        prepareToolbar(getString(R.string.S_NOTIFICATIONS_CENTER), R.id.toolbar, true);

        // All three events ignore their text and just reload the list through the adapter.
        NotificationCollector.getInstance().setListener(new NotificationCollector.NotificationCollectorListener() {
            @Override
            public void notificationAdded(String text) {
                newsAdapter.updateList();
            }

            @Override
            public void notificationFired(String text) {
                newsAdapter.updateList();
            }

            @Override
            public void notificationsCleared() {
                newsAdapter.updateList();
            }
        });

        return root;
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.facebook_button:
                showFacebookShareDialog(getActivity());
                break;
            case R.id.gplus_button:
                showGoogleShareDialog(getActivity());
                break;
            case R.id.recommend_button:
                PrivateBrowserFragmentManager.getInstance().showWeRecommendFragment();
                break;
            case R.id.twitter_button:
                showTwitterShareDialog(getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * Builds link content with a title and description from resources and hands it to the Facebook
     * SDK ShareDialog.
     */
    private static void showFacebookShareDialog(Activity activity) {
        ShareDialog shareDialog = new ShareDialog(activity);

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(activity.getResources().getString(R.string.fragment_login_facebook))
                .setContentDescription(activity.getResources().getString(R.string.S_SHARE_FACEBOOK))
                .setContentUrl(Uri.parse("https://www.sample-app.example"))
                .setContentDescription(activity.getResources().getString(R.string.S_FB_SHARE_INITIAL_TEXT))
                .build();

        shareDialog.show(content);
    }

    private static void showTwitterShareDialog(Context context){
        com.dordezo.privatebrowser.app.social.ShareDialog dialog = new com.dordezo.privatebrowser.app.social.ShareDialog(context, "Twitter", context.getResources().getString(R.string.S_TW_SHARE_INITIAL_TEXT));
        // Only the message is used; the channel and link given by the dialog are ignored for
        // Twitter.
        dialog.setShareListener((message, channel, link) -> share(context, message));
        dialog.setModeVisible(false);
        dialog.setCancelable(true);
        // The dialog is shown unless the context is a finishing activity; a non-activity context
        // always shows it.
        if(!(context instanceof Activity && ((Activity) context).isFinishing())) {
            dialog.show();
        }
    }

    /**
     * Builds a tweet-intent URL with the text form-encoded into its query and opens it. Each
     * resolving activity whose package name starts with "com.twitter" pins the intent to that
     * package, the last match winning. With no match the system chooser or default handler is
     * used, and with no handler at all startActivity throws ActivityNotFoundException.
     */
    private static void share(Context context, String text) {

        final String tweetUrl =
                String.format("https://twitter.com/intent/tweet?text=%s", urlEncode(text));

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));

        for (final ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                intent.setPackage(info.activityInfo.packageName);
            }
        }

        context.startActivity(intent);
    }

    /**
     * The dialog's link is form-encoded into the url parameter, and the cleaned message is used
     * for both content and title, before the URL is opened with ACTION_VIEW.
     */
    private static void share(Context context, String text, String url){
        // Newlines are removed from the message, which then fills both the content and title
        // parameters. Each value is URL-encoded, so '&', '#', '?' and '%' stay in it.
        String untackedText = urlEncode(text.replace("\n", ""));
        String gplusUrl = "https://" + "plus.google.com" + "/share?url=" + urlEncode(url) + "&content=" + untackedText + "&title=" + untackedText;

        Intent googlePlusShareIntent = new Intent(Intent.ACTION_VIEW);
        googlePlusShareIntent.setData(Uri.parse(gplusUrl));
        context.startActivity(googlePlusShareIntent);
    }

    /**
     * Uses form encoding, so spaces become '+' and reserved characters become percent escapes: "a
     * b&c" gives "a+b%26c". Java guarantees UTF-8 support, so the catch is not expected to run.
     */
    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("URLEncoder.encode() failed for " + s);
        }
    }


    private static void showGoogleShareDialog(Context context) {
        com.dordezo.privatebrowser.app.social.ShareDialog dialog = new com.dordezo.privatebrowser.app.social.ShareDialog(context, context.getResources().getString(R.string.fragment_login_google_plus), context.getResources().getString(R.string.S_GOOGLE_SHARE_INITIAL_TEXT));
        // Unlike Twitter, the Google share passes the dialog's link along with the message.
        dialog.setShareListener((message, channel, link) -> share(context, message, link));
        dialog.setModeVisible(false);
        dialog.setCancelable(true);
        if(!(context instanceof Activity && ((Activity) context).isFinishing())) {
            dialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The collector outlives this screen, so it lets go of the listener that holds the list.
        NotificationCollector.getInstance().setListener(null);
    }

    @Override
    public boolean isNestedFragment() {
        return false;
    }
}
