/*
 * Builds a bottom-sheet menu for a single home-page record: its favicon and title sit above four
 * entries for opening it in a new tab, editing, deleting and relayout. build inflates the layout
 * and runs initMenu. Each click dismisses the sheet and then forwards to a WebViewController or
 * HomePageController supplied through the setters; if the needed controller was never set, nothing
 * else happens.
 */
package com.dordezo.privatebrowser.app.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.dordezo.privatebrowser.Database.Record;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.interfaces.HomePageController;
import com.dordezo.privatebrowser.app.interfaces.WebViewController;
import com.dordezo.privatebrowser.app.list.ListAdapter;
import com.dordezo.privatebrowser.app.list.ListItem;
import com.dordezo.privatebrowser.app.list.MenuListItem;
import com.dordezo.privatebrowser.app.util.glide.GlideApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HomeItemMenu extends RelativeLayout
{
	private static final String LOG_TAG = HomeItemMenu.class.getSimpleName();

	private ListAdapter browserMenuListAdapter;
	private WebViewController browserController;
	private List<ListItem> homeMenuItems;
	private HomePageController homePageController;
	private MenuListItem newTabItem;
	private MenuListItem editItem;
	private MenuListItem deleteItem;
	private MenuListItem relayoutItem;
	/**
	 * The header is drawn from the record passed to build. The click handler reads this field when
	 * a click happens, so setItem changes which record the actions use but not the displayed title
	 * or icon.
	 */
	private Record record;
	private BottomSheetLayout parent;

	public HomeItemMenu(Context context) {
		super(context);
	}

	public HomeItemMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HomeItemMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public static HomeItemMenu build(BottomSheetLayout parent, LayoutInflater inflater, Record record)
	{
		HomeItemMenu menu = (HomeItemMenu) inflater.inflate(R.layout.home_item_menu, null, false);
		menu.initMenu(parent, inflater, record);
		return menu;
	}

	private void initMenu(BottomSheetLayout parent, LayoutInflater inflater, Record record)
	{
		this.parent = parent;
		this.record = record;

		ListView homeItemMenu = findViewById(R.id.homeMenuList);

		ImageView homeMenuLogo = findViewById(R.id.homeMenuTitleLogo);
		// A null or empty filename shows the default image. Otherwise the favicon is loaded from
		// the app's private files directory by that name.
		if (!TextUtils.isEmpty(this.record.getFilename()))
		{
			File favicon = getContext().getFileStreamPath(this.record.getFilename());
			GlideApp.with(homeMenuLogo).load(favicon).centerInside().into(homeMenuLogo);
		}
		else
		{
			homeMenuLogo.setImageResource(R.drawable.no_image_default);
		}

		TextView homeMenuText = findViewById(R.id.homeMenuTitleText);
		homeMenuText.setText(this.record.getTitle());

		homeMenuItems = new ArrayList<>();

		newTabItem = new MenuListItem(inflater, R.drawable.ic_add_new_tab, getContext().getString(R.string.S_OPEN_NEW_TAB));
		homeMenuItems.add(newTabItem);

		editItem = new MenuListItem(inflater, R.drawable.ic_edit, getContext().getString(R.string.S_EDIT));
		homeMenuItems.add(editItem);

		deleteItem = new MenuListItem(inflater, R.drawable.ic_delete, getContext().getString(R.string.S_DELETE));
		homeMenuItems.add(deleteItem);

		relayoutItem = new MenuListItem(inflater, R.drawable.ic_link, getContext().getString(R.string.S_RELAYOUT));
		homeMenuItems.add(relayoutItem);

		browserMenuListAdapter = new ListAdapter(getContext(), homeMenuItems);
		homeItemMenu.setAdapter(browserMenuListAdapter);

		homeItemMenu.setOnItemClickListener((adapterView, view, i, l) -> {
			dismiss();

			// Each entry added above is a MenuListItem, so the cast holds, and matching is by
			// reference against the fields.
			MenuListItem homeMenuItem = (MenuListItem) homeMenuItems.get(i);
			if (homeMenuItem == newTabItem)
			{
				if (browserController != null)
				{
					browserController.showWebPage(this.record.getURL(), true);
				}
			}
			else if (homeMenuItem == editItem)
			{
				if (homePageController != null)
				{
					homePageController.editQuickPage(this.record);
				}
			}
			else if (homeMenuItem == deleteItem)
			{
				if (homePageController != null)
				{
					homePageController.deleteQuickPage(this.record);
				}
			}
			else if (homeMenuItem == relayoutItem)
			{
				if (homePageController != null)
				{
					// Relayout acts on the whole home page and does not use the record.
					homePageController.relayoutItems();
				}
			}
		});
	}

	/**
	 * Requires parent, which initMenu sets.
	 */
	private void dismiss() {
		parent.dismissSheet();
	}

    public void setHomePageController(HomePageController controller)
	{
		this.homePageController = controller;
	}

    public void setBrowserController(WebViewController controller) {
    	this.browserController = controller;
    }

    public void setItem(Record item)
	{
		this.record = item;
	}
}
