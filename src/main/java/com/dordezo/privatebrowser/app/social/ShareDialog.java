/*
 * Lets the user edit a share message, pick a share mode and send. Sending passes the text, the
 * mode button's label and a fixed page URL to the ShareListener, then closes. onCreate reads
 * title, message and modeVisible once, so they must be set before the first show. Picking a mode
 * opens a SelectorDialog whose checked row is the mode button's current text and whose back button
 * shows this dialog's title. A WebView loads the fixed URL as a preview that ignores touches.
 */
package com.dordezo.privatebrowser.app.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;

public class ShareDialog extends Dialog {

	private static final String TAG = ShareDialog.class.getSimpleName();

	private String title;
	private String message;
	/**
	 * Read only in onCreate; when false, the mode footer and its divider are hidden.
	 */
	private boolean modeVisible = true;

	private TextView titleView;
	private EditText messageView;
	private Button cancelBtn;
	private Button shareBtn;
	private Button shareModeBtn;
	private Context context;

	private ShareListener shareListener;
	/**
	 * Loaded into the preview and also passed as the third onShare argument.
	 */
	private final static String webIconUrl = "https://www.browser.example/";

	public ShareDialog(
			Context context,
			String title,
			String message
	) {
		super(context);
		this.context = context;
		this.title = title;
		this.message = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_dialog);

		WebView webView = findViewById(R.id.web_icon);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		// setInitialScale takes a percentage, so the page starts at 40% zoom inside the small
		// preview.
		webView.setInitialScale(40);
		// Redirects load inside this WebView rather than being handed to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.loadUrl(webIconUrl);
		// The page is only a preview, so all touches are swallowed
		webView.setOnTouchListener((v, event) -> true);

		titleView = findViewById(R.id.share_dialog_title);
		titleView.setText(getTitle());

		messageView = findViewById(R.id.share_msg);
		messageView.setText(getMessage());
		// Puts the cursor at the end of the text; message must not be null here or length()
		// throws.
		messageView.setSelection(getMessage().length());

		cancelBtn = findViewById(R.id.share_dialog_cancel);
		cancelBtn.setOnClickListener((view) -> cancel());
		shareBtn = findViewById(R.id.share_dialog_send);
		shareBtn.setOnClickListener(view -> {
			// shareModeBtn is assigned further down, but a click can only arrive after onCreate
			// returns, so it is set by then.
			LogUtil.d(TAG, String.format("on share click %s \n %s \n %s", messageView.getText().toString(),
					shareModeBtn.getText().toString(), webIconUrl));
			if (shareListener != null) {
				shareListener.onShare(
						messageView.getText().toString(),
						shareModeBtn.getText().toString(),
						webIconUrl
				);
			}
			// The dialog closes even when no listener is set, and the text is then not passed
			// anywhere.
			cancel();
		});
		shareModeBtn = findViewById(R.id.share_mode);
		shareModeBtn.setOnClickListener(view -> {
			String[] array = {"qwe", "qwe", "qwe"};
			// Tapping row i copies array[i] into the mode button, which becomes both the reported
			// share mode and the checked row the next time the selector opens.
			showSelectorSubDialog("qwe", array, (adapterView, itemView, i, l) -> {
				shareModeBtn.setText(array[i]);
			});
		});
		if (!modeVisible) {
			findViewById(R.id.share_footer_divider).setVisibility(View.GONE);
			findViewById(R.id.share_footer_rlv).setVisibility(View.GONE);
		}
		messageView.requestFocus();

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void showSelectorSubDialog(String title, String[] array,
	                                  AdapterView.OnItemClickListener listener) {
		// This dialog's title becomes the selector's back-button label; the selector is built
		// before the finishing check but only shown if the activity is not finishing.
		SelectorDialog dialog = new SelectorDialog(context, title, this.title, array, shareModeBtn.getText()
				.toString(), listener);
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		dialog.show();
	}

	public ShareListener getShareListener() {
		return shareListener;
	}

	public void setShareListener(ShareListener shareListener) {
		this.shareListener = shareListener;
	}

	public interface ShareListener {
		public void onShare(String text, String share_mode, String webIconUrl);
	}

	/**
	 * Takes effect only if called before the dialog is first shown, because onCreate applies it
	 * once.
	 */
	public void setModeVisible(boolean b) {
		modeVisible = b;
	}

	public boolean isModeVisible() {
		return modeVisible;
	}

	@Override
	public void show() {
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		super.show();
	}
}
