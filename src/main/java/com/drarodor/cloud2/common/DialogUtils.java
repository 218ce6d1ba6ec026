/*
 * Builds alert dialogs. showConfirmDialog creates its buttons with null listeners. Once the dialog
 * is shown, it replaces each button's click handler with one that first dismisses the dialog and
 * then calls the caller's View.OnClickListener with the clicked button.
 */
package com.drarodor.cloud2.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * 对话框工具
 */
public class DialogUtils {

	/**
	 * 确认对话框，按钮点击时回调对应的监听（参数为被点击的按钮）
	 */
	public static AlertDialog showConfirmDialog(Context context, String title, String message, String okText,
			String cancelText, final View.OnClickListener okListener, final View.OnClickListener cancelListener) {
		final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(okText, null).setNegativeButton(cancelText, null).create();
		// getButton returns the buttons only after the dialog is shown, so binding waits for
		// onShow.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				bind(dialog, AlertDialog.BUTTON_POSITIVE, okListener);
				bind(dialog, AlertDialog.BUTTON_NEGATIVE, cancelListener);
			}
		});
		dialog.show();
		return dialog;
	}

	private static void bind(final AlertDialog dialog, int which, final View.OnClickListener listener) {
		dialog.getButton(which).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissal happens first and always, whether or not a listener was given.
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
	}

	public static AlertDialog showMessageDialog(Context context, String title, String message, String buttonText) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(buttonText, null).show();
	}
}
