/*
 * Hosts the main browser screen and wires up most of the app's shared managers. onCreate
 * initializes singletons in a fixed order, registers for connectivity broadcasts and
 * account-status callbacks, and starts the fragment flow. URLs and links arrive by the launch
 * intent or by onNewIntent. A URL from the launch extra is held in urlToLoad until onResume opens
 * it in a new tab. The lifecycle callbacks keep a static visibility flag, lock the screen on
 * pause, and on destroy unsubscribe before tearing the singletons down; the connection is restored
 * for an authorized account and closed when the network drops.
 */
package com.dordezo.privatebrowser.app.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.facebook.appevents.AppEventsLogger;
import com.dordezo.privatebrowser.Database.RecordAction;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.Unit.ViewUnit;
import com.dordezo.privatebrowser.app.browser.BrowserTabsManager;
import com.dordezo.privatebrowser.app.browser.SessionManager;
import com.dordezo.privatebrowser.app.downloads.PrivateBrowserDownloadManager;
import com.dordezo.privatebrowser.app.fragments.AbstractFragment;
import com.dordezo.privatebrowser.app.fragments.BrowserFragment;
import com.dordezo.privatebrowser.app.interfaces.NetworkChangeListener;
import com.dordezo.privatebrowser.app.interfaces.OnAccountStatusUpdateListener;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.dordezo.app.ApplicationInfoProvider;
import com.dordezo.privatebrowser.app.managers.ApplicationSettingsManager;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.managers.DialogManager;
import com.dordezo.privatebrowser.app.managers.NetworkChangeProvider;
import com.dordezo.privatebrowser.app.managers.PBAccountStatus;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.managers.RateUsManager;
import com.dordezo.privatebrowser.app.managers.RemoteConfigManager;
import com.dordezo.privatebrowser.app.purchases.PurchaseManager;
import com.dordezo.privatebrowser.app.purchases.providers.google.GooglePurchaseProvider;
import com.dordezo.privatebrowser.app.security.local.LocalSecurityManager;
import com.dordezo.privatebrowser.app.security.networking.TunnelService;
import com.dordezo.privatebrowser.app.security.permissions.PermissionManager;
import com.dordezo.privatebrowser.app.services.google.cloud.NotificationCollector;
import com.dordezo.privatebrowser.app.services.google.cloud.PBNotificationManager;
import com.dordezo.privatebrowser.app.social.FacebookManager;
import com.dordezo.privatebrowser.app.social.google.GooglePlusManager;
import com.dordezo.privatebrowser.app.standalone.NetworkChangeReceiver;
import com.dordezo.privatebrowser.app.util.AsyncViewUpdater;
import com.dordezo.privatebrowser.app.util.DeepLinkUtils;
import com.dordezo.privatebrowser.app.util.IOHelper;
import com.dordezo.privatebrowser.app.util.UIUpdateManager;
import com.dordezo.privatebrowser.app.views.ProgressDialogController;

public class PrivateBrowserActivity extends AbstractActivity implements OnAccountStatusUpdateListener, NetworkChangeListener {

  public static final String  BUNDLE_IDS             = "bundleIds";
  /**
   * Intent action that onNewIntent answers by showing the purchase fragment, and that onResume
   * turns into showPurchasePush when it is the activity's own intent action.
   */
  public static final String  SHOW_PURCHASES_ACTION  = "SHOW_PURCHASES_ACTION";
  private static final String LOG_TAG                = PrivateBrowserActivity.class.getSimpleName();
  /**
   * Static so other classes can read it through isActivityVisible() without a reference to the
   * activity; it is true between onResume and onPause.
   */
  private static boolean  isActivityVisible = false;
  /**
   * Set by onResume when the activity's intent carries SHOW_PURCHASES_ACTION; nothing in this
   * class sets it back to false.
   */
  public static boolean   showPurchasePush  = false;
  /**
   * URL taken from the launch intent's extra and held until onResume opens it; an empty value
   * means there is nothing to open, and loadUrl skips it.
   */
  private String urlToLoad = "";

  /**
   * Kept so that onDestroy can unregister the same instance that onCreate registered.
   */
  private NetworkChangeReceiver networkChangeReceiver;


  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(null);

    setContentView(R.layout.app_activity);

    // Only the launch URL is stored here; it is opened later, in onResume, after the managers
    // below are initialized and the session has started.
    if (getIntent().getStringExtra("sfbqerbfevsdfw") != null) urlToLoad = getIntent().getStringExtra("sfbqerbfevsdfw");

    //remote config
    RemoteConfigManager.reloadConfig();

    ViewUnit.init(this);
    BrowserTabsManager.getInstance().init(this);

    //app config
    ApplicationInfoProvider.getInstance().init();
    // Runs after ApplicationInfoProvider.init(), whose appVersion() it passes along with the SDK
    // id and secret from resources.
    KSAsyncFacade.getInstance().prepare(
            getString(R.string.vpnu_sdk_application_id),
            getString(R.string.vpnu_sdk_application_secret),
            ApplicationInfoProvider.appVersion());

    ApplicationSettingsManager.getInstance().init();

    //security and lock screen
    LocalSecurityManager.getInstance().init(this);
    // The layout is already set, so R.id.fragmentContainer exists when it is handed to the
    // fragment manager.
    PrivateBrowserFragmentManager.getInstance().init(this, R.id.fragmentContainer);

    IOHelper.getInstance().init();

    // util managers
    AsyncViewUpdater.getInstance().init(this);
    AuthManager.getInstance().init();

    ProgressDialogController.getInstance().init(this);

    NotificationCollector.getInstance().init();

    SessionManager.getInstance().init();

    UIUpdateManager.getInstance().init();

    // init social providers
    FacebookManager.getInstance().init();
    GooglePlusManager.getInstance().init(this);

    // download manager
    PrivateBrowserDownloadManager.getInstance().init();

    //rate us
    RateUsManager.getInstance().init(this);

    //permissions
    PermissionManager.getInstance().init(this);

    DialogManager.getInstance().init(this);

    // The billing provider is initialized before PurchaseManager is given it as its purchase
    // provider; onResume may initialize it again with this activity.
    GooglePurchaseProvider.getInstance().init(this, getString(R.string.google_billing_public_key));
    PurchaseManager.getInstance().init();
    PurchaseManager.getInstance().setPurchaseProvider(GooglePurchaseProvider.getInstance());

    networkChangeReceiver = new NetworkChangeReceiver();
    // Connectivity broadcasts go to NetworkChangeReceiver, and this activity gets the result
    // through the NetworkChangeProvider subscription below and onNetworkChanged.
    registerReceiver(networkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

    //network change provider
    NetworkChangeProvider.getInstance().subscribe(this);

    // setStatusBarColor exists from API 21 on; drawing system bar backgrounds must be enabled and
    // translucent status cleared for the colour to show.
    if (ViewUnit.isTablet() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = this.getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.setStatusBarColor(getResources().getColor(R.color.header_tab_list_bg));
    }

    // start init a session
    PrivateBrowserFragmentManager.getInstance().startApplication();
    // A link that started the app is opened as onNewIntent opens one that reaches it running.
    if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null) {
      DeepLinkUtils.deepLink(this, getIntent().getDataString());
    }
    // try to get a user geo
    KSAsyncFacade.getInstance().getGeolocation();

    // Any exception from this call is printed and ignored, so startup goes on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      try {WebView.enableSlowWholeDocumentDraw();} catch (Exception e){e.printStackTrace();}

    // Subscribing for account updates comes last in onCreate; onDestroy removes this subscription
    // first.
    KSAsyncFacade.getInstance().subscribe(this);
  }

  public static boolean isActivityVisible() {
    return isActivityVisible;
  }

  public static void setActivityVisible() {
    isActivityVisible = true;
  }

  public static void setActivityHidden() {
    isActivityVisible = false;
  }

  @Override
  protected void onStart() {
    super.onStart();
    PrivateBrowserFragmentManager.getInstance().onApplicationStarted();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    if (intent != null) {

      if(intent.getAction() != null) {
        String action = intent.getAction();

        // Actions other than the three handled here fall through to default and do nothing; the
        // URL extra below is checked whatever the action is.
        switch (action) {
          case TunnelService.DISCONNECT_ACTION:
            // The stored last server is removed from the current user's settings before the
            // connection is closed.
            ApplicationSettingsManager.getInstance().removeFromCurrentUsersDB("LAST_SERVER");
            KSAsyncFacade.getInstance().closeConnection();
            break;
          case Intent.ACTION_VIEW:
            Uri uri = intent.getData();

            if (null != uri && !TextUtils.isEmpty(uri.toString())) {
              DeepLinkUtils.deepLink(this, uri.toString());
              // Clears the link from this intent once it is handled, so later reads of the intent
              // find no data.
              intent.setData(null);
            }
            break;
          case PrivateBrowserActivity.SHOW_PURCHASES_ACTION:
            PrivateBrowserFragmentManager.getInstance().showPurchaseFragment();

            break;
          default:
            break;
        }
      }

      // Unlike onCreate, a URL that arrives while the activity is running is opened at once, since
      // the activity is already set up.
      if (intent.getStringExtra("sfbqerbfevsdfw") != null) loadUrl(intent.getStringExtra("sfbqerbfevsdfw"));
    }
  }

  @Override
  protected void onDestroy() {
    // Callbacks are removed first, so account and network events stop before the connection and
    // the singletons below are torn down.
    KSAsyncFacade.getInstance().unsubscribe(this);
    NetworkChangeProvider.getInstance().unsubscribe(this);
    AppEventsLogger.deactivateApp(this);
    KSAsyncFacade.getInstance().closeConnection();

    try {
      // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
      // that case is only logged.
      unregisterReceiver(networkChangeReceiver);
    } catch (IllegalArgumentException e) {
      LogUtil.e(LOG_TAG, "Receiver were unregistered before or wasn't registered at all!");
    }

    NotificationCollector.getInstance().unregisterReceiver();
    PrivateBrowserDownloadManager.getInstance().unbindService();
    PBNotificationManager.getInstance().cancelAll();
    GooglePurchaseProvider.getInstance().destroy();
    BrowserTabsManager.getInstance().destroy();
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();

    setActivityVisible();

    AbstractFragment fragment = PrivateBrowserFragmentManager.getInstance().getCurrentFragment();
    // getClass() == matches BrowserFragment exactly, so a subclass of it does not bring up the
    // rate-us sheet.
    if (null != fragment && fragment.getClass() == BrowserFragment.class) {
      RateUsManager.getInstance().showRateUsDialogSheet();
    }

    // Opened once: later resumes find it cleared.
    loadUrl(urlToLoad);
    urlToLoad = "";

    AppEventsLogger.activateApp(this);

    String action = null;
    Intent intent = getIntent();
    if (null != intent) {
      action = intent.getAction();
      LogUtil.v(LOG_TAG, "action: " + action );
    }

    if (null != action && action.equals(SHOW_PURCHASES_ACTION)) {
      showPurchasePush = true;
    }

    // WelcomeOnBoardActivity also initializes this shared billing provider, with itself, so when
    // isSameActivity reports otherwise the provider is bound again to this activity.
    if (!GooglePurchaseProvider.getInstance().isSameActivity(this)) {
      GooglePurchaseProvider.getInstance().init(this, getString(R.string.google_billing_public_key));
    }
  }

  private void loadUrl(String url) {
    // Null and empty URLs are ignored, which makes the onResume call do nothing once urlToLoad has
    // been cleared; any other URL opens in a new tab.
    if (url != null && !url.equals("")) {
      BrowserTabsManager.getInstance().showNewTab(false, url);
      BrowserTabsManager.getInstance().showWebPage(url);
    }
  }

  @Override
  protected void onPause() {

    AbstractFragment currentFragment = PrivateBrowserFragmentManager.getInstance().getCurrentFragment();

    // Nothing locks while AuthManager is mid-authorization or when there is no current fragment;
    // otherwise the fragment's canLock() decides.
    if (!AuthManager.getInstance().authorizing && currentFragment != null) {
      if (currentFragment.canLock()) {
        LocalSecurityManager.getInstance().lock();
      }
    }

    // The rate-us sheet that onResume may show is hidden here, together with clearing the
    // visibility flag.
    RateUsManager.getInstance().hideRateUsDialogSheet();
    setActivityHidden();
    super.onPause();

  }

  @Override
  protected void onStop() {
    super.onStop();
    RecordAction.getInstance().destroy();
  }

  @Override
  public void onAccountStatusUpdated(PBAccountStatus status) {

    // The decision uses AuthManager's state rather than the passed status: only a logged-in,
    // authorized user with no active connection gets the connection restored.
    if (AuthManager.getInstance().isLoggedIn() && AuthManager.getInstance().isAuthorized()) {
      if (!KSAsyncFacade.getInstance().getConnectionManager().isConnectionActive()) {
        //restore connection
        KSAsyncFacade.getInstance().restoreConnection(this);
      }
    }
  }

  @Override
  public void onNetworkChanged(boolean hasConnection) {
    // A lost network closes the connection only if one is active; a regained network asks for the
    // location again after a delay.
    if (!hasConnection) {
      if (KSAsyncFacade.getInstance().getConnectionManager().isConnectionActive()) {
        KSAsyncFacade.getInstance().closeConnection();
      }
    } else {
      KSAsyncFacade.getInstance().getGeolocationDelayed();
    }
  }
}
