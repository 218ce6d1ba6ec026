/*
 * Staff search screen with two states: a collapsed bar with the title bar shown, and an expanded
 * input with the title bar hidden. An Intent carrying any non-null isShowSearch opens straight
 * into the expanded state, and Cancel then closes the screen; otherwise Cancel collapses back to
 * the bar. Typing only toggles the clear button, and the result list is bound to an adapter over
 * an empty list.
 */
package com.garnetia.imsdk.ui.view.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnetia.imsdk.R;
import com.garnetia.imsdk.model.government.OrgUser;
import com.garnetia.imsdk.ui.base.IMBaseActivity;
import com.garnetia.imsdk.ui.view.adapter.OrganizationStaffAdapter;
import com.garnetia.imsdk.ui.widget.CustomListView;

import java.util.ArrayList;

public class SearchStaffActivity extends IMBaseActivity implements TextWatcher, View.OnClickListener {

    private RelativeLayout rl_organization_search_staff_hide; // 收起搜索层
    private TextView tv_organization_search_staff_cancal; // 取消按钮
    private RelativeLayout rl_organization_search_staff_show; // 展开搜索层
    private EditText et_organization_search_staff; // 输入框
    private ImageView iv_organization_search_clear; // 清除文字按钮
    private CustomListView lv_staff_listView; // 搜索结果

    private OrganizationStaffAdapter adapter;
    /**
     * Null unless the launcher passed isShowSearch; only null versus non-null matters.
     */
    private String isShowSearch = null;

    @Override
    protected void loadActivityLayout() {
        setContentView(R.layout.activity_search_staff);
    }

    @Override
    protected void findId() {
        // 收起输入框展示
        rl_organization_search_staff_hide = (RelativeLayout) findViewById(R.id.rl_organization_search_staff_hide);
        // 取消按钮
        tv_organization_search_staff_cancal = (TextView) findViewById(R.id.tv_organization_search_staff_cancal);
        // 展示输入框展示
        rl_organization_search_staff_show = (RelativeLayout) findViewById(R.id.rl_organization_search_staff_show);
        // EditText控件
        et_organization_search_staff = (EditText) findViewById(R.id.et_organization_search_staff);
        // 搜索结果列表
        lv_staff_listView = (CustomListView) findViewById(R.id.lv_organization_search_staff_listView);
        // 清除文字按钮
        iv_organization_search_clear = (ImageView) findViewById(R.id.iv_organization_search_clear);
    }

    @Override
    protected void addOnListener() {
        rl_organization_search_staff_show.setOnClickListener(this);
        // Text changes are reported to this activity's TextWatcher methods, and only
        // afterTextChanged acts on them.
        et_organization_search_staff.addTextChangedListener(this);
        iv_organization_search_clear.setOnClickListener(this);
        tv_organization_search_staff_cancal.setOnClickListener(this);
    }

    @Override
    protected void processDatas() {
        // 是否显示搜索
        isShowSearch = getIntent().getStringExtra("isShowSearch");
        if (isShowSearch != null) {
            rl_organization_search_staff_show.setVisibility(View.GONE);
            // Same three steps as tapping the collapsed bar in onClick.
            setTitleBarIsShow(false);
            rl_organization_search_staff_hide.setVisibility(View.VISIBLE);
        }

        // The result adapter starts empty, and no code here adds to its list.
        ArrayList<OrgUser> orgUsers = new ArrayList<OrgUser>();
        adapter = new OrganizationStaffAdapter(this, orgUsers);
        lv_staff_listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rl_organization_search_staff_show) { // 显示搜索
            rl_organization_search_staff_show.setVisibility(View.GONE);
            setTitleBarIsShow(false);
            rl_organization_search_staff_hide.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.iv_organization_search_clear) { // 清除文字
            iv_organization_search_clear.setVisibility(View.GONE);
            // Clearing the text also triggers afterTextChanged with length 0, which hides the
            // clear button as well.
            et_organization_search_staff.setText("");
        } else if (v.getId() == R.id.tv_organization_search_staff_cancal) { // 取消
            // When opened in search mode there is no collapsed state to go back to, so Cancel
            // finishes the screen.
            if (isShowSearch != null) {
                finish();
            } else {
                // Reverses the expand steps: the input is hidden, and the title bar and collapsed
                // bar are shown again.
                rl_organization_search_staff_hide.setVisibility(View.GONE);
                setTitleBarIsShow(true);
                rl_organization_search_staff_show.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear button is visible exactly while the field holds text; for example, deleting
        // the last character hides it.
        if (s.length() > 0) {
            iv_organization_search_clear.setVisibility(View.VISIBLE);
        } else {
            iv_organization_search_clear.setVisibility(View.GONE);
        }
    }
}
