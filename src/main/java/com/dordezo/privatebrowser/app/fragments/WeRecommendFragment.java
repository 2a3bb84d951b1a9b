/*
 * Shows a fixed list of recommended apps in a RecyclerView and, on tap, either launches the app if
 * it is installed or opens its stored URL if it is not. The items are loaded once into mItems, and
 * that same list is handed to the adapter. Each onResume rechecks every item's installed state and
 * icon, then tells the adapter to redraw. Because the adapter and OnClick index the same list, a
 * tapped position maps directly to an item.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.GlobalUtils;
import com.dordezo.privatebrowser.app.list.WeRecommendRecyclerAdapter;
import com.dordezo.privatebrowser.app.recyclerview.utils.DividerItemDecoration;
import com.dordezo.privatebrowser.app.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class WeRecommendFragment extends AbstractFragment implements WeRecommendRecyclerAdapter.OnItemClick {

    private RecyclerView mRecyclerView;
    /**
     * Shared with the adapter by reference, so changes made to its items in onResume appear after
     * notifyDataSetChanged without building a new adapter.
     */
    private List<WeRecommend> mItems = new ArrayList<>();

    @Override
    public boolean isNestedFragment() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {

        View contentView = setContentView(R.layout.we_recommend_fragment);
        mRecyclerView = contentView.findViewById(R.id.recyclerView);

        // The list is filled only while it is empty, so a view rebuilt for the same fragment
        // instance keeps the items already loaded instead of asking for them again.
        if(mItems.isEmpty()) {
            Constants.getWeRecommendItems(getActivity(), mItems);
        }
        initView();
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        initAppsAdditionalData();
    }

    /**
     * Runs on every resume because apps may have been installed or removed while the fragment was
     * hidden. An item gets a loaded icon only when its package is found installed.
     */
    private void initAppsAdditionalData() {
        for (WeRecommend item : mItems) {
            item.setInstalled(GlobalUtils.appInstalledOrNot(getActivity(), item.getPackage()));
            if (item.isInstalled()) {
                item.setIcon(GlobalUtils.getAppIconByPackage(getActivity(), item.getPackage()));
            }
        }
        // The adapter is attached in initView during onCreateView; this check skips the redraw if
        // no adapter is attached yet.
        if (mRecyclerView.getAdapter() != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void initView() {
        prepareToolbar(getString(R.string.S_WE_RECOMMEND), R.id.toolbar, true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration decor = new DividerItemDecoration(getActivity(), R.drawable.recycler_item_divider, getResources().getDimensionPixelSize(R.dimen.recycler_item_divider_margin_left), 0);
        decor.setColor(getResources().getColor(R.color.black_5));
        mRecyclerView.addItemDecoration(decor);
        mRecyclerView.setAdapter(new WeRecommendRecyclerAdapter(mItems, this));
    }

    @Override
    public void OnClick(int position) {
        // The position comes from the adapter built over mItems, so it indexes this same list.
        WeRecommend item = mItems.get(position);
        // An installed item is started through its launch intent. Any other item opens its URL
        // with an ACTION_VIEW intent, which the system routes to whatever app handles that URL.
        if (item.isInstalled()) {
            if (getActivity() == null) {
                return;
            }
            // A package without a launchable activity has no launch intent to start.
            Intent launch = getActivity().getPackageManager().getLaunchIntentForPackage(item.getPackage());
            if (launch != null) {
                getActivity().startActivity(launch);
            }
        } else {
            if (getActivity() == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getURL()));
            getActivity().startActivity(intent);
        }
    }

    /**
     * One recommended app: its name, a default icon value, the package name used for the installed
     * check and for launching, and the URL used when the app is missing. mIcon and mInstalled stay
     * unset until the fragment's resume refresh fills them.
     */
    public static class WeRecommend {
        private Drawable mIcon;
        private String mAppName;
        private int mDefaultIcon;
        private String mPackage;
        private String mURL;
        private boolean mInstalled;

        public WeRecommend(String appName, int defaultIcon, String aPackage, String URL) {
            mAppName = appName;
            mDefaultIcon = defaultIcon;
            mPackage = aPackage;
            mURL = URL;

        }

        public Drawable getIcon() {
            return mIcon;
        }

        public void setIcon(Drawable icon) {
            mIcon = icon;
        }

        public String getAppName() {
            return mAppName;
        }

        public void setAppName(String appName) {
            mAppName = appName;
        }

        public int getDefaultIcon() {
            return mDefaultIcon;
        }

        public void setDefaultIcon(int defaultIcon) {
            mDefaultIcon = defaultIcon;
        }

        public String getPackage() {
            return mPackage;
        }

        public void setPackage(String aPackage) {
            mPackage = aPackage;
        }

        public String getURL() {
            return mURL;
        }

        public void setURL(String URL) {
            mURL = URL;
        }

        public boolean isInstalled() {
            return mInstalled;
        }

        public void setInstalled(boolean installed) {
            mInstalled = installed;
        }
    }
}
