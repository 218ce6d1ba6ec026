/*
 * Shows an order's payment page in a WebView and returns to the caller when the user backs out.
 * onCreate reads the order details from the launching Intent, appends the payment path and order
 * id to the base URL, and loads it. Web links keep loading in place, while any other scheme is
 * handed to whichever app handles it. A progress bar follows page loading. The title back button
 * and the back key both finish with result code 48, so the caller gets the same result either way.
 */
package com.drarodor.cloud2.activity.medicalwisdom;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarodor.cloud2.R;
import com.drarodor.cloud2.activity.base.BaseActivity;

/**
 * 跳转到支付宝
 */

public class ToAlipayActivity extends BaseActivity {

	private String totalFee;
	private String orderId;
	private String payUrl;
	private String hosId;
	private String psnId;
	private String registerType;
	private String orderGenerateTime;
	private String notifyUrl;
	private String paymentChannel = "111";
	private String defaultFlag = "0";
	private String enabledFlag = "1";
	private String visibleFlag = "1";

	WebView webView;
	Handler mainHandler = new Handler();
	Handler uiHandler = new Handler();
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.to_alipay_layout);
		setTitle("支付台");
		this.orderId = getIntent().getStringExtra("orderId");
		// The extra keys "payURl" and "tatolFee" are read exactly as spelled, so the sender must
		// use the same keys.
		this.payUrl = getIntent().getStringExtra("payURl");
		this.totalFee = getIntent().getStringExtra("tatolFee");
		this.hosId = getIntent().getStringExtra("hosId");
		this.registerType = getIntent().getStringExtra("registerType");
		this.orderGenerateTime = getIntent().getStringExtra(
				"orderGenerateTime");
		this.notifyUrl = getIntent().getStringExtra("notifyUrl");
		this.psnId = getIntent().getStringExtra("psnId");
		this.payUrl += "payBank.do?orderId=" + this.orderId + "&joinType=1";
		handleUrl(this.payUrl);
		this.titleBackView = (TextView) findViewById(R.id.iv_backtitle);
		this.titleBackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same result code as the back key in onKeyDown.
				ToAlipayActivity.this.setResult(48);
				ToAlipayActivity.this.finish();
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.progress);
		webView = (WebView) findViewById(R.id.webview);
		webView.loadUrl(payUrl);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Web links load inside this WebView; any other scheme (the payment app's own) is
				// handed to the app that handles it.
				if (url.startsWith("http:") || url.startsWith("https:")) {
					view.loadUrl(url);
				} else {
					try {
						// If no installed app handles the scheme, the exception is dropped and the
						// page stays where it is.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
					}
				}
				// Returning true stops the WebView from loading the URL itself, which is why
				// http(s) links are loaded explicitly above.
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				handler.cancel(); // 证书无效时不继续加载
			}
		});
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// CookieManager is a process-wide singleton, so this turns cookies on for every WebView in
		// the app, not only this one.
		CookieManager.getInstance().setAcceptCookie(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});

		// A cached copy is used only while the server's cache headers keep it fresh.
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of back closes the page, not auto-repeats.
		if (keyCode == KeyEvent.KEYCODE_BACK && 0 == event.getRepeatCount()) {
			setResult(48);
			finish();

			// Consuming the event keeps the default back handling from also running.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
