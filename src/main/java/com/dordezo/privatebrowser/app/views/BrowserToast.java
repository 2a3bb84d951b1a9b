/*
 * Shows one shared long toast, reusing a single Toast and replacing its text on later calls, and
 * cancels it 3500 ms after the most recent show. Each call removes the pending cancel before
 * posting a new one, so repeated calls extend one toast instead of stacking several.
 */
package com.dordezo.privatebrowser.app.views;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class BrowserToast {
	
	private static Toast toast;
	static Handler handler;

	private static Runnable runnable = new Runnable() {
		@Override
		public void run() {
			toast.cancel();
		}
	};

	public static void show(Context context, String toast)
	{
		if (handler == null)
		{
			handler = new Handler();
		}

		handler.removeCallbacks(runnable);

		if (BrowserToast.toast != null)
		{
			BrowserToast.toast.setText(toast);
		}
		else
		{
			BrowserToast.toast = Toast.makeText(context, toast, Toast.LENGTH_LONG);
		}

		BrowserToast.handler.postDelayed(runnable, 3500);
		BrowserToast.toast.show();
	}

	public static void show(Context context, int resId)
	{
		if (context == null)
		{
			return;
		}

		show(context, context.getString(resId));
	}
}
