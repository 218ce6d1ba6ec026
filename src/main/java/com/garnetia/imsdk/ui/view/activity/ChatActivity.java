/*
 * Chat screen that only sets its title here: processDatas shows the "remark" extra, falling back
 * to the "identify" extra when remark is null or empty.
 */
package com.garnetia.imsdk.ui.view.activity;

import android.text.TextUtils;

import com.garnetia.imsdk.ui.base.IMBaseActivity;

/**
 * 聊天页面：标题显示聊天对象（备注名，没有时为账号）。聊天本身需要腾讯 IM 服务，这里不包含。
 */
public class ChatActivity extends IMBaseActivity {

    @Override
    protected void loadActivityLayout() {
    }

    @Override
    protected void findId() {
    }

    @Override
    protected void addOnListener() {
    }

    @Override
    protected void processDatas() {
        String remark = getIntent().getStringExtra("remark");
        // TextUtils.isEmpty treats null and "" alike, so a missing remark extra also falls back to
        // identify.
        setShownTitle(TextUtils.isEmpty(remark) ? getIntent().getStringExtra("identify") : remark);
    }
}
