/*
 * Home page: it inflates the main layout before setting the title, the order setTitle needs
 * because it finds the title views in that layout.
 */
package com.drarodor.cloud2.activity.medicalwisdom;

import android.os.Bundle;

import com.drarodor.cloud2.R;
import com.drarodor.cloud2.activity.base.BaseActivity;

/**
 * 应用主页
 */
public class MainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setTitle(getString(R.string.app_name));
	}
}
