/*
 * Shows an appointment notice in a WebView and returns the user's choice to the calling screen.
 * Agree finishes with RESULT_OK, while not-agree and the title-bar back button both finish with
 * RESULT_CANCELED. onCreate binds the views and listeners first, then loads the notice text into
 * the configured WebView.
 */
package com.drarodor.cloud2.activity.medicalwisdom;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.drarodor.cloud2.R;
import com.drarodor.cloud2.activity.base.BaseActivity;
import com.drarodor.cloud2.common.StringUtils;

public class CheckAppointmentNoticeActivity extends BaseActivity {
	static final String MIME_TYPE = "text/html";
	static final String ENCODING = "utf-8";
	private Button btnNotAgree;
	private Button btnAgree;
	private WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_appointment_notice);
		setTitle("预约须知");
		// initViews must run before loadNoticeContent, which uses the webView field that initViews
		// assigns.
		initViews();
		loadNoticeContent();
	}

	private void initViews() {
		webView = (WebView) findViewById(R.id.web_check_appointment_notice);
		btnNotAgree = (Button) findViewById(R.id.btn_not_agree);
		btnAgree = (Button) findViewById(R.id.btn_agree);
		
		btnNotAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		btnAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		
		// 去除webview滚动条
		webView.setVerticalScrollBarEnabled(false);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true); // 设置javascript可以使用
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Wide viewport plus overview mode start the page zoomed out to the screen width, and
		// SINGLE_COLUMN reflows the text into that width.
		webSettings.setUseWideViewPort(true); // webview 缩放
		webSettings.setLoadWithOverviewMode(true); // webview 缩放
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		btnBack = (Button) findViewById(R.id.iv_backtitle);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private void loadNoticeContent() {
		// The notice is a fixed literal here, so the non-empty check always passes and the page
		// always shows this text.
		String notice = "暂无";
		if (StringUtils.isNotEmpty(notice)) {
			webView.loadDataWithBaseURL(null, notice, MIME_TYPE, ENCODING, null);
		}
	}
}
