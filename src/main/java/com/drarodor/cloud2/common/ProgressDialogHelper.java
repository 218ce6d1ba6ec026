/*
 * Shows at most one progress dialog per helper, since each show first dismisses the previous one.
 * Back cancels the dialog but a tap outside does not, and only cancellation calls the callback;
 * dismiss does not.
 */
package com.drarodor.cloud2.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 加载进度框，用户取消时回调
 */
public class ProgressDialogHelper {

	public interface CancelCallback {
		void onCancelled();
	}

	private ProgressDialog dialog;

	public void showWithCallback(Context context, String message, final CancelCallback callback) {
		dismiss();
		dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				if (callback != null) {
					callback.onCancelled();
				}
			}
		});
		dialog.show();
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
