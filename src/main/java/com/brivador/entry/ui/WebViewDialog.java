/*
 * Builds its layout in code: a WebView filling the free height above a single confirm button.
 * Confirm dismisses the dialog and then reports onConfirm. When rotation is disabled, show saves
 * the activity's requested orientation and locks it, and the dismiss listener puts the saved value
 * back. That restore runs after confirm and after cancel, since cancel also dismisses.
 * setDisableRotate therefore has to be called before show for the lock to apply.
 */
package com.brivador.entry.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

/** A dialog with a WebView and a confirm button; cancelling the dialog reports onCancel. */
public class WebViewDialog extends Dialog {
	private Activity mAct;
	private WebView mWebView;
	private WebViewCallback mCallback;
	private boolean mDisableRotate = false;
	/**
	 * Saved by show only when rotation is disabled, then read by the dismiss listener.
	 */
	private int mOldOrientation;

	public interface WebViewCallback {
		void onConfirm();

		void onCancel();
	}

	public WebViewDialog(Activity act) {
		super(act);
		mAct = act;
		LinearLayout layout = new LinearLayout(act);
		layout.setOrientation(LinearLayout.VERTICAL);
		mWebView = new WebView(act);
		// JavaScript is on, and a plain WebViewClient keeps link navigation inside this WebView
		// instead of handing it to another app.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());
		// Height 0 with weight 1 gives the WebView all the height the button does not use.
		layout.addView(mWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button confirm = new Button(act);
		confirm.setText("确定");
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss does not fire the cancel listener, so a confirm reports onConfirm only.
				dismiss();
				if (mCallback != null) mCallback.onConfirm();
			}
		});
		layout.addView(confirm);
		setContentView(layout);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling also dismisses, so the dismiss listener still runs and restores the
				// orientation.
				if (mCallback != null) mCallback.onCancel();
			}
		});
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mDisableRotate) mAct.setRequestedOrientation(mOldOrientation);
			}
		});
	}

	/** While the dialog shows, the activity keeps its current orientation. */
	public void setDisableRotate(boolean disable) {
		mDisableRotate = disable;
	}

	public void setPopupCallback(WebViewCallback cb) {
		mCallback = cb;
	}

	public void setUrl(String url) {
		mWebView.loadUrl(url);
	}

	@Override
	public void show() {
		if (mDisableRotate) {
			mOldOrientation = mAct.getRequestedOrientation();
			// SCREEN_ORIENTATION_LOCKED holds the current orientation. The earlier requested value
			// is saved first so dismiss can put it back.
			mAct.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}
		super.show();
	}
}
