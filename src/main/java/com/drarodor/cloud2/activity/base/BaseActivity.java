/*
 * Base activity for the app's pages. Between onCreate and onDestroy it is registered with
 * AppManager, so AppManager.refresh can reach it. It sets up the title bar text and a back button
 * that finishes the page. It also offers dialog, toast and visibility helpers: the alert and
 * visibility helpers post through runOnUiThread, so worker threads may call them, while the toast
 * helpers run on the caller's thread.
 */
package com.drarodor.cloud2.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.drarodor.cloud2.R;
import com.drarodor.cloud2.common.AppManager;
import com.drarodor.cloud2.common.HttpRequester;

/**
 * 所有页面的基类：标题栏、提示框、网络请求
 */
public class BaseActivity extends Activity {

	protected Button btnBack;
	protected TextView titleText;
	protected TextView titleBackView;
	/**
	 * Each page holds its own requester, so calling cancel on it drops only this page's pending
	 * replies.
	 */
	protected HttpRequester sharedHttpRequester = new HttpRequester();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration lets AppManager.refresh find this page while it is alive.
		AppManager.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Removed before the framework teardown so AppManager no longer holds or refreshes a
		// destroyed page.
		AppManager.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * 设置标题栏文字，返回按钮关闭页面；须在 setContentView 之后调用
	 */
	public void setTitle(String title) {
		// Both views are looked up again on every call; a layout without these ids yields null and
		// the next lines throw.
		titleText = (TextView) findViewById(R.id.tv_titlebar);
		btnBack = (Button) findViewById(R.id.iv_backtitle);
		titleText.setText(title);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void alertMyDialog(final String message) {
		// Also called from CheckOutActivity's polling thread: the dialog is made on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(BaseActivity.this).setTitle(R.string.app_name).setMessage(message)
						.setPositiveButton("确定", null).show();
			}
		});
	}

	/**
	 * Differs from showMessage only in duration: short here, long there.
	 */
	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * 服务器返回 501：登录验证已失效，需要重新获取验证码
	 */
	public void getCaptcha() {
		// Only shows the dialog; fetching a new captcha is left to the user.
		alertMyDialog("验证信息已失效，请重新获取验证码登录");
	}

	public void setViewVisiableBySynchronization(final View view) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(View.VISIBLE);
			}
		});
	}

	public void setViewGoneBySynchronization(final View view) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 页面加载地址之前的处理，基类不做修改
	 */
	public void handleUrl(String url) {
	}
}
