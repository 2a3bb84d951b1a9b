package com.dordezo.privatebrowser.app.browser;

import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.View.Preview;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.fragments.BrowserHomePageFragment;
import com.dordezo.privatebrowser.app.fragments.BrowserPageFragment;
import com.dordezo.privatebrowser.app.fragments.BrowserWebPageFragment;
import com.dordezo.privatebrowser.app.managers.RateUsManager;
import com.dordezo.privatebrowser.app.views.NinjaWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The class manages all browser tabs
 */
public class BrowserTabsManager {

    private static final String LOG_TAG = BrowserTabsManager.class.getSimpleName();
    public static final String STATE_CURRENT_PAGE = "STATE_CURRENT_PAGE";


    private static BrowserTabsManager instance;


    private AbstractActivity mActivity;


    //keeps current selected tab
    private TabInfo currentTab;

    private List<TabInfo> tabs = new ArrayList<>();

    private PagesChangedListener pagesChangedListener;

    /**
     * Created once in init and shared by every tab, so each tab stores its own home section in
     * TabInfo.homepagePage.
     */
    BrowserHomePageFragment browserHomePageFragment;

    ArrayList<String> urlToLoad = new ArrayList<>();

    private BrowserTabsManager() {

    }

    /**
     * this method's used to init singleton object of BrowserTabsManager class
     *
     * @param activity
     */

    public void init(AbstractActivity activity) {
        mActivity = activity;
        browserHomePageFragment = new BrowserHomePageFragment();
    }

    public void destroy() {
        mActivity=null;
    }
    /**
     * This method returns preview of the browser home page
     */
    public Preview getBrowserHomePageFragmentPreview() {
        return browserHomePageFragment.getPreview();
    }
    /**
     * This method added url to the list of urls thats waiting for loading
     */
    public void addURLQueue(String url) {
        // The list is returned as is by getUrlQueue, so callers see later additions and
        // clearQueue.
        urlToLoad.add(url);
    }
    /**
     * @return List of urls thats waiting for loading
     */
    public ArrayList<String> getUrlQueue() {
        return urlToLoad;
    }
    /**
     * This method clear urlToLoad list
     */
    public void clearQueue() {
        urlToLoad.clear();
    }

    /**
     * This method's used to get instance of class, singleton pattern usage
     *
     * @return instance of class {@link BrowserTabsManager}
     */
    public static synchronized BrowserTabsManager getInstance() {
        if (instance == null) {
            instance = new BrowserTabsManager();

        }

        return instance;
    }

    /**
     * Adds new home page tab, opened on the passed section
     *
     * @param url
     */
    public void addNewTab(String url) {
        TabInfo tabInfo = new TabInfo(url);
        tabs.add(tabInfo);
    }

    /**
     * This method's used to add new tab to list
     */
    public void addNewTab() {

        TabInfo tabInfo = new TabInfo();
        tabs.add(tabInfo);
    }

    /**
     * This method's used to add new tab to list
     */
    private TabInfo addNewTab(Record record) {

        TabInfo tabInfo = new TabInfo(record);

        tabs.add(tabInfo);

        return tabInfo;
    }

    /**
     * This method's used to add new tab to list
     */
    public void addNewTab(boolean openHome, String url) {

        TabInfo tabInfo = new TabInfo(openHome);

        // The tab joins the list first, so its session record gets the tab's own index.
        tabs.add(tabInfo);

        tabInfo.addInitialWebPage(getBrowserWebPage(url));
    }

    /**
     * This method's used to add new tab to list and showing it to user
     */
    public void showNewTab() {
        addNewTab();
        setCurrentTab(tabs.get(tabs.size() - 1));
    }

    /**
     * This method's used to add new tab to list and showing it to user
     */
    public void showNewTab(boolean openHome, String url) {
        addNewTab(openHome, url);
        setCurrentTab(tabs.get(tabs.size() - 1));
    }

    /**
     * This method's used to add new tab to list and showing it to user
     */
    public void showNewTab(String url) {
        addNewTab(url);
        // The url is passed as the home section to open; TabInfo(String) checks it for HISTORY_TAB
        // and BOOKMARKS_TAB.
        setCurrentTab(tabs.get(tabs.size() - 1), url);
    }

    /**
     * This method's used to add browser home page to current tab
     */
    public void addHomePage() {
        getCurrentTab().addPage(browserHomePageFragment);
    }

    /**
     * This method's used to show browser home page in selected tab
     */
    public void showHomePage() {
        if (!isHome()) {
            // With one page, which is not home here, a home page is appended. With more pages, the
            // first home page is shown, or index 0 when there is none.
            if (getCurrentTab().pages.size() != 1) {
                int num = 0;
                for (int index = 0; index < getCurrentTab().pages.size(); index++) {
                    if (getCurrentTab().pages.get(index) instanceof BrowserHomePageFragment) {
                        num = index;
                        break;
                    }
                }
                getCurrentTab().setCurrentPageNum(num);

            } else {
                addHomePage();
            }
        }
    }

    /**
     * This method's used to add page to current tab queue
     */
    private void addWebPage(String url) {
        // The first web page in the tab is reused with a new web view; a new web page is appended
        // only when there is none.
        BrowserWebPageFragment oldWebPage = null;//try to find exists web fragent
        int index = 0;
        for (; index < getCurrentTab().pages.size(); index++) {
            if (getCurrentTab().pages.get(index) instanceof BrowserWebPageFragment) {
                oldWebPage = (BrowserWebPageFragment) getCurrentTab().pages.get(index);
                break;
            }
        }
        if (oldWebPage != null) {
            NinjaWebView webView = new NinjaWebView(mActivity);
            webView.loadUrl(url);
            oldWebPage.setWebView(webView);
            getCurrentTab().setCurrentPageNum(index);
        } else {
            NinjaWebView webView = new NinjaWebView(mActivity);
            webView.loadUrl(url);
            BrowserWebPageFragment webPage = new BrowserWebPageFragment();
            webPage.setWebView(webView);
            getCurrentTab().addPage(webPage);
        }//reuse the existing web page, otherwise add new
        RateUsManager.getInstance().pageOpened(url);
    }

    private BrowserWebPageFragment getBrowserWebPage(String url) {
        NinjaWebView webView = new NinjaWebView(mActivity);

        webView.loadUrl(url);
        BrowserWebPageFragment webPage = new BrowserWebPageFragment();
        webPage.setWebView(webView);
        return webPage;
    }

    public void clearSelectionOnWebPage() {
        try {
            BrowserPageFragment currentPage = getCurrentTab().getCurrentPage();
            if (currentPage instanceof BrowserWebPageFragment) {
                ((BrowserWebPageFragment) currentPage).clearSelection();
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            LogUtil.e(LOG_TAG, "Can't clear selection - tab isn't found!");
        }
    }

    /**
     * Shows web page associated with passed url
     *
     * @param url
     */
    public void showWebPage(String url) {
        try {
            BrowserPageFragment browserPage = getCurrentTab().getCurrentPage();
            if (browserPage instanceof BrowserWebPageFragment) {
                getCurrentTab().loadUrl(url);
                RateUsManager.getInstance().pageOpened(url);
            } else {
                addWebPage(url);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            addWebPage(url);
        }
    }


    /**
     * Adds new webview and restored record by passed {@link Record} item, and switch to its view
     *
     * @param record where previews web view state saved
     */
    public void restoreWebPage(Record record) {
        // mActivity is null after destroy, so nothing is restored then.
        if (mActivity == null) {
            return; ///for case when plug down screen or switches to background
        }
        // The tab starts with no pages, so the web page added below becomes page 0.
        TabInfo tabInfo = addNewTab(record);

        BrowserWebPageFragment webPage = new BrowserWebPageFragment();
        NinjaWebView webView = new NinjaWebView(mActivity);
        webPage.setWebView(webView);

        webView.restoreState(record.getURL());
        webView.setRecord(record);
        String currentUrl = webView.getUrl();
        webView.loadUrl(currentUrl);
        tabInfo.addPage(webPage);
        tabInfo.setCurrentPageNum(0);
        setCurrentTab(tabInfo);

    }


    /**
     * This method's used for showing previews page
     *
     * @return bool for is moving successful
     */
    public boolean goBack() {

        // When the tab can go back no further, the tab is closed and the last tab in the list
        // becomes current.
        if (!currentTab.goBack()) {
            //remove current tab, switch to previews from tabs list
            //if tabInfo restored from saved sessions, for restored sessions save record reference
            if (currentTab.record != null) {
                SessionManager.getInstance().removeTab(currentTab.record);
            }
            tabs.remove(currentTab);

            if (!tabs.isEmpty()) {
                setCurrentTab(tabs.get(tabs.size() - 1));
            } else {
                // currentTab still refers to the removed tab when no tabs are left.
                return false;//no pages left, exit
            }
        }
        return true;
    }

    /**
     * This method's used for showing next  page
     *
     * @return bool for is moving successful
     */
    public boolean goForward() {

        // goForward, canGoForward and canGoBack require a current tab to be set.
        return currentTab.goForward();
    }

    /**
     * This method's used for check can I go forward or not
     *
     * @return bool
     */
    public boolean canGoForward() {

        return currentTab.canGoForward();
    }

    /**
     * This method's used for check can I go back or not
     *
     * @return bool
     */
    public boolean canGoBack() {

        return currentTab.canGoBack();
    }

    private void notifyPageChanged() {
        if (pagesChangedListener != null) {
            pagesChangedListener.onPagesChanged();
        }
    }

    public void setPagesChangedListener(PagesChangedListener pagesChangedListener) {
        this.pagesChangedListener = pagesChangedListener;

    }

    /**
     * This method's used for getting current tab in tabHost
     *
     * @return current tab
     */
    public TabInfo getCurrentTab() {
        return currentTab;
    }

    /**
     * This method's used for getting current page
     *
     * @return current page
     */
    public BrowserPageFragment getCurrentPage() {
        return currentTab.getCurrentPage();
    }

    /**
     * This method's used for getting all open tabs
     *
     * @return all open tabs
     */
    public List<TabInfo> getTabs() {
        return tabs;
    }


    /**
     * The home fragment is shared, so the outgoing tab's section is saved into that tab and the
     * incoming tab's section is restored.
     */
    public void setCurrentTab(TabInfo tabInfo) {

        if (currentTab != null) {
            //save current home page state, if was home tab
            if (currentTab.getCurrentPage() instanceof BrowserHomePageFragment) {
                currentTab.setHomepagePage(((BrowserHomePageFragment) currentTab.getCurrentPage()).getCurrentItem());
            }
            currentTab.setForeground(false);
        }
        currentTab = tabInfo;

        if (currentTab.getCurrentPage() instanceof BrowserHomePageFragment) {

            //set last home page state
            ((BrowserHomePageFragment) currentTab.getCurrentPage()).setCurrentItem(currentTab.getHomepagePage());
        }
        currentTab.setForeground(true);

        notifyPageChanged();

    }

    /**
     * Same as setCurrentTab(TabInfo), but the home section is forced to the passed value rather
     * than the tab's saved one.
     */
    public void setCurrentTab(TabInfo tabInfo, String homeTab) {

        if (currentTab != null) {
            //save current home page state, if was home tab
            if (currentTab.getCurrentPage() instanceof BrowserHomePageFragment) {
                currentTab.setHomepagePage(((BrowserHomePageFragment) currentTab.getCurrentPage()).getCurrentItem());
            }
            currentTab.setForeground(false);
        }
        currentTab = tabInfo;

        if (currentTab.getCurrentPage() instanceof BrowserHomePageFragment) {

            //set last home page state
            ((BrowserHomePageFragment) currentTab.getCurrentPage()).setCurrentItem(homeTab);
        }
        currentTab.setForeground(true);

        notifyPageChanged();

    }

    /**
     * Removes tab
     *
     * @param position a position of tab in grid
     */
    public void removeTab(int position) {

        TabInfo tabInfo;
        try {
            // A position outside the list is ignored.
            if (position >= 0 && position < tabs.size()) {
                tabInfo = tabs.get(position);
            } else {
                return;
            }

            try {
                BrowserWebPageFragment webPage;
                // Throws ClassCastException when the current page is not a web page; loading is
                // then left as is.
                webPage = (BrowserWebPageFragment) tabInfo.getCurrentPage();
                webPage.getWebView().stopLoading();
                webPage.getWebView().deactivate();
            } catch (ClassCastException e) {
                //not a web page
            }

            SessionManager.getInstance().removeTab(tabInfo.record);//remove from session
            tabs.remove(tabInfo);

            if (!tabs.isEmpty()) {
                // The tab after the removed one has moved into its position, so the one before it
                // is chosen. Example: removing B at 1 from [A, B, C] selects A; removing A at 0
                // selects B.
                if (currentTab == tabInfo) { //if current tab was selected for delete choose next tab in list

                    //the next tab has shifted into the removed position
                    if (position > 0) {
                        position--;
                    }
                    setCurrentTab(tabs.get(position));

                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method's used for getting is current page "home page" or not
     *
     * @return true if current page is home page
     */
    public boolean isHome() {

        return currentTab != null && currentTab.getCurrentPage() instanceof BrowserHomePageFragment;
    }

    public void onRetainInstanceState() {
        for (TabInfo tabInfo : tabs) {
            tabInfo.onRetainInstanceState();
        }
    }

    /**
     * this method calculates and return position o current selected tab
     *
     * @return position of current selected tab
     */
    public int getCurrentTabPosition() {
        // Returns tabs.size() when the current tab is not in the list, e.g. 3 with 3 tabs.
        int index = 0;
        for (TabInfo tabInfo : tabs) {
            if (tabInfo == currentTab) {
                return index;
            }
            index++;
        }
        return index;
    }

    public void clearBrowsingHistory() {
        // Only each tab's current page is cleared, and only when it is a web page; then all tabs
        // are dropped while currentTab is kept.
        for (TabInfo pageInfo : tabs) {
            try {
                BrowserWebPageFragment webPage;
                webPage = (BrowserWebPageFragment) pageInfo.getCurrentPage();
                webPage.getWebView().clearHistory();
            } catch (ClassCastException | IndexOutOfBoundsException e) {
                //not a web page
            }
        }
        tabs.clear();
    }

    public void clearAllTabs() {
        // Only each tab's current web page is stopped; other pages are dropped without being
        // stopped.
        for (TabInfo pageInfo : tabs) {
            try {
                BrowserWebPageFragment webPage;
                webPage = (BrowserWebPageFragment) pageInfo.getCurrentPage();
                webPage.getWebView().stopLoading();
                webPage.getWebView().deactivate();
            } catch (ClassCastException | IndexOutOfBoundsException e) {
                //not a web page
            }
        }
        tabs.clear();
    }

    public interface PagesChangedListener {
        void onPagesChanged();
    }


    /**
     * Contains information about tab
     * stores initial record information
     * tab may include child pages
     */
    public class TabInfo {

        private int currentPageNum = 0;

        private List<BrowserPageFragment> pages;

        private boolean foreground;

        private String homepagePage;

        //Stores info about restored from history session record
        private Record record;


        public String getHomepagePage() {
            return homepagePage;
        }

        public void setHomepagePage(String homepagePage) {
            this.homepagePage = homepagePage;
        }

        public void loadUrl(String url) {
            if (getCurrentPage() instanceof BrowserWebPageFragment) {
                ((BrowserWebPageFragment) getCurrentPage()).loadUrl(url);
            }
        }

        /**
         * A second home page directly after a home page is skipped.
         */
        public void addPage(BrowserPageFragment pageFragment) {
            //Skip if want to add two home fragments in row
            if (!(pageFragment instanceof BrowserHomePageFragment) || !(getCurrentPage() instanceof BrowserHomePageFragment)) {

                //create session record for the first web page of the tab
                if (pageFragment instanceof BrowserWebPageFragment && record == null) {
                    BrowserWebPageFragment webPage = (BrowserWebPageFragment) pageFragment;
                    // Only the tab's first web page creates its session record. The index passed
                    // is that of the last tab in the list.
                    record = new Record(pageFragment.getUrl(),
                            webPage.getWebView().getState(), null,
                            tabs.size() - 1);
                    webPage.getWebView().setRecord(record);
                    SessionManager.getInstance().addTab(record);
                }
                pages.add(pageFragment);
                // Moves one step forward. Example: pages [home] at 0 become [home, web] at 1, so
                // the new page is shown when the current one was last.
                setCurrentPageNum(currentPageNum + 1);
            }
        }

        /**
         * currentPageNum is left unchanged, so with openHome the tab opens on home: [home, web] at
         * 0.
         */
        public void addInitialWebPage(BrowserWebPageFragment pageFragment)
        {
            if (pageFragment != null && record==null) {
                record = new Record(pageFragment.getUrl(),
                        pageFragment.getWebView().getState(), null,
                        tabs.size() - 1);
                pageFragment.getWebView().setRecord(record);
                SessionManager.getInstance().addTab(record);

            }
            pages.add(pageFragment);
        }

        /**
         * Callers rely on this throwing, not returning null, when the tab has no pages.
         */
        public BrowserPageFragment getCurrentPage() throws IndexOutOfBoundsException {
           try
           {
               return pages.get(currentPageNum);
           }
           catch (IndexOutOfBoundsException e)
           {
               e.printStackTrace();
               throw new IndexOutOfBoundsException("no current page");
           }
        }

        public boolean goBack() {
            // The page's own history is used first; only then does the tab step to its previous
            // page.
            if (!getCurrentPage().goBack()) {
                if (currentPageNum > 0) {
                    setCurrentPageNum(currentPageNum - 1);

                    return true;
                } else {

                    return false;
                }
            }
            return true;
        }

        public boolean goForward() {

            if (!getCurrentPage().goForward()) {
                if (currentPageNum < pages.size() - 1) {
                    setCurrentPageNum(currentPageNum + 1);
                } else {
                    return false;
                }
            }
            return true;
        }

        public boolean canGoForward() {

            boolean next = false;
            try {
                // Probes for a next page in this tab; a miss only logs and leaves next false.
                pages.get(currentPageNum + 1);
                next = true;
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            return getCurrentPage().canGoForward() || next;
        }

        public boolean canGoBack() {

            boolean previous = false;

            try {
                pages.get(currentPageNum - 1);
                previous = true;
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            return getCurrentPage().canGoBack() || previous;
        }

        /**
         * Only this constructor starts the tab in the foreground.
         */
        public TabInfo(boolean openHome) {

            pages = new ArrayList<>();
            foreground = true;
            if (openHome) {
                pages.add(browserHomePageFragment);
            }
        }

        public TabInfo(String url) {
            pages = new ArrayList<>();
            foreground = false;

                // url must not be null. Any other value keeps whatever section the shared home
                // page last showed.
                if (url.equals(BrowserHomePageFragment.HISTORY_TAB)) {
                    browserHomePageFragment.showHistory();
                } else if (url.equals(BrowserHomePageFragment.BOOKMARKS_TAB)) {
                    browserHomePageFragment.showBookmarks();
                }
            pages.add(browserHomePageFragment);

        }

        public TabInfo() {
            pages = new ArrayList<>();
            foreground = false;
            browserHomePageFragment.showMain();
            pages.add(browserHomePageFragment);
        }

        /**
         * Starts with no pages; a page must be added before getCurrentPage is called.
         */
        public TabInfo(Record record) {
            this.record = record;
            pages = new ArrayList<>();
        }

        public List<BrowserPageFragment> getPages() {
            return pages;
        }

        /**
         * The index is not checked against the list. Only the page at that index takes the tab's
         * foreground flag; all others go to the background.
         */
        public void setCurrentPageNum(int currentPageNum) {
            this.currentPageNum = currentPageNum;
            int index = 0;
            for (BrowserPageFragment pageFragment : pages) {
                if (index != currentPageNum) {
                    pageFragment.setForeground(false);
                } else {
                    pageFragment.setForeground(foreground);
                }
                    index++;
            }
            notifyPageChanged();
        }

        public void setForeground(boolean foreground) {
            this.foreground = foreground;
            // getCurrentPage throws on an empty tab instead of returning null, so this check does
            // not guard that case.
            if (getCurrentPage() != null)
            {
                getCurrentPage().setForeground(foreground);
            }
        }

        public Preview getPreview() {
            return getCurrentPage().getPreview();
        }

        /**
         * Pages are rebuilt as new fragments. Home pages become the current shared home fragment,
         * and web pages get new fragments wrapping the same web view. Other page types are
         * dropped, while currentPageNum stays as it was.
         */
        public void onRetainInstanceState() {
            List<BrowserPageFragment> newPages = new ArrayList<>();
            for (BrowserPageFragment pageFragment : pages) {
                BrowserPageFragment newPage = null;
                if (pageFragment instanceof BrowserHomePageFragment) {
                    newPages.add(browserHomePageFragment);
                    newPage = browserHomePageFragment;

                } else if (pageFragment instanceof BrowserWebPageFragment) {

                    newPage = new BrowserWebPageFragment();
                    NinjaWebView oldWebView = ((BrowserWebPageFragment) pageFragment).getWebView();

                    if ((oldWebView) != null ) {

                        LogUtil.v(LOG_TAG , "oldWebView.getParent() "+(oldWebView.getParent()!=null));

                    }
                    else {
                        LogUtil.v(LOG_TAG , "oldWebView.getParent() is null");
                    }

                    ((BrowserWebPageFragment) newPage).setWebView(oldWebView);

                    newPages.add(newPage);
                }
                if (newPage != null) {
                    // The old fragment's preview and foreground state carry over to its
                    // replacement.
                    newPage.setSavedPreview(pageFragment.getPreview());
                    newPage.setForeground(pageFragment.isForeground());
                }
            }
            pages = newPages;
        }
    }

}
