/*
 * Builds the browser's main bottom-sheet menu: a row of navigation image buttons on phones, plus a
 * list of actions whose entries depend on the restricted flag, tablet layout, sign-in state,
 * download count and account status. The view has to be created through build, which inflates the
 * layout and then runs initMenu; the plain constructors leave every field null. Clicks dismiss the
 * owning BottomSheetLayout and forward to the navigation or page controller, or to singleton
 * managers that open fragments and tabs. While attached to a window, the view listens to
 * SalesBannerManager so the notifications entry's dot follows the banner state.
 */
package com.dordezo.privatebrowser.app.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.ViewUnit;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.browser.BrowserTabsManager;
import com.dordezo.privatebrowser.app.downloads.PrivateBrowserDownloadManager;
import com.dordezo.privatebrowser.app.fragments.BrowserHomePageFragment;
import com.dordezo.privatebrowser.app.interfaces.BrowserNavigationController;
import com.dordezo.privatebrowser.app.interfaces.BrowserPageController;
import com.dordezo.privatebrowser.app.interfaces.SalesBannerStateChanged;
import com.dordezo.privatebrowser.app.dordezo.AsyncOperationListener;
import com.dordezo.privatebrowser.app.dordezo.KSAsyncFacade;
import com.dordezo.privatebrowser.app.list.ListAdapter;
import com.dordezo.privatebrowser.app.list.ListItem;
import com.dordezo.privatebrowser.app.list.MenuListItem;
import com.dordezo.privatebrowser.app.list.RightDividerListItem;
import com.dordezo.privatebrowser.app.managers.AuthManager;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.managers.SharingManager;
import com.dordezo.privatebrowser.app.util.SalesBannerManager;

import java.util.ArrayList;
import java.util.List;

public class BrowserBottomMenu extends RelativeLayout implements SalesBannerStateChanged {
	
	/**
	 * These buttons are looked up only on phones, so on tablets they stay null; setEnabled and
	 * setFavorite tolerate that.
	 */
	private ImageView favoriteBtn, backBtn, forwardBtn, bookmarksBtn, homeBtn;
	private BrowserNavigationController browserNavigationController;
	private BrowserPageController browserPageController;
	private ListAdapter browserMenuListAdapter;
	private List<ListItem> browserMenuItems;

	/**
	 * The click handler matches entries by reference against these fields. Entries that were never
	 * created stay null and so never match a real list item.
	 */
	private MenuListItem createNewTab;
	private MenuListItem findInPage;
	private MenuListItem downloads;
	private MenuListItem settings;
	private MenuListItem information;
	private MenuListItem logout;
	private MenuListItem history;
	private MenuListItem fav;

	private MenuListItem notifications;

	private MenuListItem purchase;

	/**
	 * The sheet that hosts this view. dismiss needs it, so it must be set by initMenu before any
	 * click arrives.
	 */
	private BottomSheetLayout parent;

	public BrowserBottomMenu(Context context) {
		super(context);
	}

	public BrowserBottomMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BrowserBottomMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The layout's root element must be this class for the cast to hold. Inflating with a null
	 * root means no parent layout params are applied here; the caller attaches the view to the
	 * sheet.
	 */
	public static BrowserBottomMenu build(final AbstractActivity activity, BottomSheetLayout parent, LayoutInflater inflater, final boolean isRestricted, BrowserNavigationController controller)
	{
		BrowserBottomMenu menu = (BrowserBottomMenu) inflater.inflate(R.layout.browser_bottom_menu, null, false);
		menu.initMenu(activity, parent, inflater, isRestricted, controller);
		return menu;
	}

	private void initMenu(final AbstractActivity activity, BottomSheetLayout parent, LayoutInflater inflater,
						  final boolean isRestricted, BrowserNavigationController controller)
	{
		this.parent = parent;
		setBrowserNavigationController(controller);

		// On tablets these phone-only buttons are skipped, and bookmarks appear as the fav list
		// entry instead.
		if (!ViewUnit.isTablet())
		{
			backBtn = findViewById(R.id.backBtn);
			// The lambda reads the field rather than the controller argument, so a controller
			// swapped in later through setBrowserNavigationController is the one used.
			backBtn.setOnClickListener(v -> {
				setEnabled(backBtn, browserNavigationController.canGoBack());
				dismiss();
				if (browserNavigationController != null) {
					browserNavigationController.browserBackAction();
				}
			});

			// Mirror the navigation arrows for right-to-left layouts
			Configuration configuration = getResources().getConfiguration();
			if (configuration.getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
				backBtn.setScaleX(-1.0f);
			}

			// The enabled state is taken from the controller once, at build time. It is not
			// refreshed while the sheet stays open.
			setEnabled(backBtn, controller.canGoBack());

			forwardBtn = findViewById(R.id.forwardBtn);
			forwardBtn.setOnClickListener(v -> {
				setEnabled(backBtn, browserNavigationController.canGoBack());
				dismiss();
				if (browserNavigationController != null) {
					browserNavigationController.browserForwardAction();
				}
			});

			if (configuration.getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
				forwardBtn.setScaleX(-1.0f);
			}

			setEnabled(forwardBtn, controller.canGoForward());

			favoriteBtn = findViewById(R.id.favoriteBtn);
			// In restricted mode no listener is attached and the button is dimmed and made
			// non-clickable.
			if (!isRestricted) {
				favoriteBtn.setOnClickListener(v -> {
					dismiss();
					if (browserPageController != null) {
						browserPageController.showFavoritesDialog();
					}
				});
			}
			else {
				setEnabled(favoriteBtn, false);
			}

			homeBtn = findViewById(R.id.homeBtn);
			if (!isRestricted) {
				homeBtn.setOnClickListener(v -> {
					dismiss();
					// Posting runs the home action on a later pass of the UI thread, after the
					// sheet dismissal has been started.
					post(() -> {
						if (browserNavigationController != null) {
							browserNavigationController.browserHomeAction();
						}
					});
				});
			}
			else {
				setEnabled(homeBtn, false);
			}

			bookmarksBtn = findViewById(R.id.bookmarksBtn);
			if (!isRestricted) {
				bookmarksBtn.setOnClickListener(v -> {
					dismiss();
					post(() -> BrowserTabsManager.getInstance().showNewTab(BrowserHomePageFragment.BOOKMARKS_TAB));
				});
			}
			else {
				setEnabled(bookmarksBtn, false);
			}
		}
		ListView browserMenuList = findViewById(R.id.browserMenuList);

		browserMenuItems = new ArrayList<>();

		createNewTab = new MenuListItem(inflater, R.drawable.ic_add_new_tab, getContext().getString(R.string.S_NEW_TAB));
		browserMenuItems.add(createNewTab);

		if (ViewUnit.isTablet() && !isRestricted)
		{
			fav = new MenuListItem(inflater, R.drawable.ic_favorite_passive, getContext().getString(R.string.S_BOOKMARKS));
			browserMenuItems.add(fav);
		}

		if (!isRestricted)
		{
			findInPage = new MenuListItem(inflater, R.drawable.ic_find_in_page, getContext().getString(R.string.S_FIND_IN_PAGE));
			browserMenuItems.add(findInPage);
		}

		// With 3 downloads the entry gets the extra text "3". With 0, the constructor without the
		// count is used, so nothing extra is shown.
		int downloadsCount = PrivateBrowserDownloadManager.getInstance().getDownloadsCount();
		if (downloadsCount == 0)
		{
			downloads = new MenuListItem(inflater, R.drawable.ic_file_download, getContext().getString(R.string.S_DOWNLOADS));
		}
		else
		{
			downloads = new MenuListItem(inflater, R.drawable.ic_file_download, getContext().getString(R.string.S_DOWNLOADS), downloadsCount + "");
		}

		browserMenuItems.add(downloads);

		if (!isRestricted)
		{
			history = new MenuListItem(inflater, R.drawable.ic_history, getContext().getString(R.string.S_HISTORY));
			browserMenuItems.add(history);
		}

		settings = new MenuListItem(inflater, R.drawable.ic_settings, getContext().getString(R.string.S_SETTINGS));
		browserMenuItems.add(settings);

		// Purchase is created for any signed-in, authorized user. It is added to the list only
		// when the account status is null or not lifetime; otherwise it exists but can never be
		// clicked.
		if (AuthManager.getInstance().isLoggedIn() && AuthManager.getInstance().isAuthorized()) {
			purchase = new MenuListItem(inflater, R.drawable.ic_purchase, getContext().getString(R.string.S_PURCHASE));
			if (KSAsyncFacade.getInstance().getAccountStatus() == null
					|| !KSAsyncFacade.getInstance().getAccountStatus().isLifeTime()) {
				browserMenuItems.add(purchase);
			}
		}

		// The divider takes a list position. Clicking it matches none of the branches below, so it
		// only dismisses the sheet.
		browserMenuItems.add(new RightDividerListItem(inflater));

		// The label carries the version name, for example "Information (v2.0)" when the version
		// name is "2.0".
		information = new MenuListItem(inflater, R.drawable.ic_information, getContext().getString(R.string.S_INFORMATION) + " (v" + SharingManager.getVersionName(getContext()) + ")");
		browserMenuItems.add(information);

		// The dot starts from the current banner state and is updated later through
		// OnNewBannerExistChanged.
		notifications = new MenuListItem(inflater, R.drawable.ic_notifications, getContext().getString(R.string.S_NOTIFICATIONS_CENTER), SalesBannerManager.isNewBannerExist());
		browserMenuItems.add(notifications);

		// One entry serves as both sign out and sign in. Its label is fixed at build time, but the
		// click branch checks the auth state again when clicked.
		if (AuthManager.getInstance().isLoggedIn() && AuthManager.getInstance().isAuthorized()) {
			logout = new MenuListItem(inflater, R.drawable.ic_logout, getContext().getString(R.string.S_SIGN_OUT));
		}
		else {
			logout = new MenuListItem(inflater, R.drawable.ic_logout, getContext().getString(R.string.S_SIGN_IN_SHORT));
		}
		browserMenuItems.add(logout);

		browserMenuListAdapter = new ListAdapter(getContext(), browserMenuItems);
		browserMenuList.setAdapter(browserMenuListAdapter);

		// The position i indexes browserMenuItems directly, because the adapter was built from
		// that same list in the same order.
		browserMenuList.setOnItemClickListener((adapterView, view, i, l) -> {
			dismiss();

			ListItem item = browserMenuItems.get(i);
			if (item == createNewTab) {
				if (getBrowserNavigationController() != null) {
					getBrowserNavigationController().browserNewTabAction();
				}
			}
			else if (item == findInPage) {
				if (getBrowserNavigationController() != null) {
					getBrowserNavigationController().browserFindAction();
				}
			}
			else if (item == downloads) {
				PrivateBrowserFragmentManager.getInstance().showDownloadFragment();
			}
			else if (item == settings) {
				PrivateBrowserFragmentManager.getInstance().showSettingsFragment();
			}
			else if (item == purchase) {
				PrivateBrowserFragmentManager.getInstance().showPurchaseFragment();
			}
			else if (item == information) {
				PrivateBrowserFragmentManager.getInstance().showInformationFragment();
			}
			else if (item == notifications) {

				// The notifications center needs an authorized session. Otherwise a dialog offers
				// to open the login screen.
				if (!AuthManager.getInstance().isLoggedIn() || !AuthManager.getInstance().isAuthorized()) {
					new MaterialDialog.Builder(getContext())
							.title(R.string.S_SIGN_IN_REQUIRED_TITLE)
							.positiveText(getContext().getString(R.string.S_SIGN_IN_SHORT))
							.theme(Theme.LIGHT)
							.negativeText(getContext().getString(R.string.S_CLOSE))
							.onPositive((dialog, which) ->
									PrivateBrowserFragmentManager.getInstance().showLoginActionFragment(true))
							.build().show();
				}
				else {
					PrivateBrowserFragmentManager.getInstance().showSalesBannerFragment();
				}
			}
			else if (item == history) {
				dismiss();
				post(() -> BrowserTabsManager.getInstance().showNewTab(BrowserHomePageFragment.HISTORY_TAB));
			}
			else if (item == logout) {
				if (AuthManager.getInstance().isLoggedIn() && AuthManager.getInstance().isAuthorized()) {
					// Logout runs through the async facade. Both the completion result and any
					// exception are ignored here.
					KSAsyncFacade.getInstance().logout(activity, new AsyncOperationListener<Boolean>() {
						@Override
						public void onCompleted(Boolean param) {
						}

						@Override
						public void onException(KSException exception) {
						}
					});
				}
				else {
					PrivateBrowserFragmentManager.getInstance().showLoginActionFragment(true);
				}
			}
			else if (item == fav) {
				dismiss();
				if (browserPageController != null) {
					browserPageController.showFavoritesDialog();
				}
			}
		});
	}

	/**
	 * Registration here is paired with removal in onDetachedFromWindow, so the manager only holds
	 * this view while it is on screen.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		SalesBannerManager.getInstance().addListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		SalesBannerManager.getInstance().removeListener(this);
		super.onDetachedFromWindow();
	}

	public void dismiss() {
		parent.dismissSheet();
	}

	public BrowserNavigationController getBrowserNavigationController() {
		return browserNavigationController;
	}

	public void setBrowserNavigationController(BrowserNavigationController browserNavigationController) {
		this.browserNavigationController = browserNavigationController;
	}

	public void setBrowserPageController(BrowserPageController browserPageController) {
		this.browserPageController = browserPageController;
	}

	/**
	 * On phones only the button icon is swapped. On tablets the fav entry's icon changes, and
	 * notifyDataSetChanged makes the list redraw it.
	 */
	public void setFavorite(final boolean isFavorite)
	{
		if (!ViewUnit.isTablet()) {
			if (favoriteBtn != null) {
				if (isFavorite) {
					favoriteBtn.setImageResource(R.drawable.ic_favorite_active);
				}
				else {
					favoriteBtn.setImageResource(R.drawable.ic_favorite_passive);
				}
			}
		} else {
			if (isFavorite) {
				fav.setIconResId(R.drawable.ic_favorite_active);
			}
			else {
				fav.setIconResId(R.drawable.ic_favorite_passive);
			}
			browserMenuListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A null view is ignored. When disabled, the view cannot be clicked and its image alpha is 50
	 * out of 255, roughly 20% opacity.
	 */
	public static void setEnabled(ImageView imageView, boolean isEnabled) {
		if (imageView == null) {
			return;
		}

		if (!isEnabled) {
			imageView.setClickable(false);
			imageView.setImageAlpha(50);
		}
		else {
			imageView.setClickable(true);
			imageView.setImageAlpha(255);
		}
	}

	/**
	 * Called by SalesBannerManager while this view is attached. The null check covers a view that
	 * never went through initMenu.
	 */
	@Override
	public void OnNewBannerExistChanged(boolean newBannerExist) {
		if (notifications != null) {
			notifications.setNotificationDot(newBannerExist);
		}
	}
}
