/*
 * Subclasses do not inflate the whole window. The base layout goes in through
 * super.setContentView, and the overridden setContentView puts a subclass layout into the content
 * frame. Title bar helpers act on views found in onCreate, so they work only from the hooks
 * onward.
 */
package com.garnetia.imsdk.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garnetia.imsdk.R;
import com.garnetia.imsdk.util.manager.ActivityPageManager;

/**
 * IM 页面基类：带标题栏（返回、关闭、标题、右侧文字）的基础布局，页面布局放在其内容区。
 * onCreate 依次调用 loadActivityLayout、findId、addOnListener、processDatas。
 */
public abstract class IMBaseActivity extends Activity {

    private View ll_im_base_root; // 根布局
    private View rl_im_title_bar; // 标题栏
    private TextView tv_im_close; // 关闭
    private TextView tv_im_title; // 标题
    private TextView tv_im_right; // 右侧文字
    private FrameLayout fl_im_content; // 内容区

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super is needed here; the overridden setContentView would write into fl_im_content,
        // which is still null.
        super.setContentView(R.layout.activity_im_base);
        ll_im_base_root = findViewById(R.id.ll_im_base_root);
        rl_im_title_bar = findViewById(R.id.rl_im_title_bar);
        tv_im_close = (TextView) findViewById(R.id.tv_im_close);
        tv_im_title = (TextView) findViewById(R.id.tv_im_title);
        tv_im_right = (TextView) findViewById(R.id.tv_im_right);
        fl_im_content = (FrameLayout) findViewById(R.id.fl_im_content);
        findViewById(R.id.tv_im_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 关闭所有登记过的页面
        tv_im_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityPageManager.getInstance().finishAllActivity();
            }
        });

        // The hooks run after the frame and title views are found, so loadActivityLayout can call
        // setContentView and later hooks can use the title helpers.
        loadActivityLayout();
        findId();
        addOnListener();
        processDatas();
    }

    /**
     * 页面布局放入标题栏下方的内容区
     */
    @Override
    public void setContentView(int layoutResID) {
        // Clears the frame first so a second call replaces the layout instead of stacking a new
        // one on top.
        fl_im_content.removeAllViews();
        getLayoutInflater().inflate(layoutResID, fl_im_content, true);
    }

    protected abstract void loadActivityLayout();

    protected abstract void findId();

    protected abstract void addOnListener();

    protected abstract void processDatas();

    public void setShownTitle(int resId) {
        tv_im_title.setText(resId);
    }

    public void setShownTitle(String title) {
        tv_im_title.setText(title);
    }

    public void setCloseTextVisibility(boolean visible) {
        tv_im_close.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setRightTextVisibility(boolean visible) {
        tv_im_right.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTitleBarIsShow(boolean show) {
        rl_im_title_bar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setBaseBackgroundColor(int colorResId) {
        // Takes a color resource id, not a color value; getColor resolves it.
        ll_im_base_root.setBackgroundColor(getResources().getColor(colorResId));
    }
}
