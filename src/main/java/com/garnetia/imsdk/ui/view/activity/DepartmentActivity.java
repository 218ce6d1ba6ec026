/*
 * Shows an organization screen with a fixed set of department rows, a staff list and a search
 * entry. The IMBaseActivity hooks split the work: loadActivityLayout sets the layout and title
 * bar, findId looks up the views that addOnListener and processDatas then use, and processDatas
 * fills the department rows and attaches an empty staff adapter. Tapping a department opens
 * OrganizationActivity with its name. Tapping search opens SearchStaffActivity already in search
 * mode, and tapping a staff row opens a one-to-one chat.
 */
package com.garnetia.imsdk.ui.view.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnetia.imsdk.R;
import com.garnetia.imsdk.model.government.OrgUser;
import com.garnetia.imsdk.ui.base.IMBaseActivity;
import com.garnetia.imsdk.ui.view.adapter.OrganizationStaffAdapter;
import com.garnetia.imsdk.util.manager.ActivityPageManager;
import com.tencent.TIMConversationType;

import java.util.ArrayList;
import java.util.List;

public class DepartmentActivity extends IMBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private RelativeLayout rl_department_search, rl_department_item; // 搜索,部门条目
    private TextView tv_department_search_hint, tv_department_name, tv_department_count; // 搜索提示,部门名,人员总数
    private LinearLayout ll_department_item; // 部门item
    private View view_department_line_1, department_item_view; // 分割线1,部门View
    private ListView lv_department_listView; // 员工列表

    private OrganizationStaffAdapter adapter;

    /**
     * Names behind the department rows; a row's tag is its index into this list.
     */
    private List<String> departmentData;

    @Override
    protected void loadActivityLayout() {
        ActivityPageManager.getInstance().addActivity(this);
        setContentView(R.layout.activity_department);

        setCloseTextVisibility(true); // 显示关闭按钮
        setShownTitle(R.string.organization_title); // 设置标题

        setRightTextVisibility(false); // 隐藏右侧文字
        setCloseTextVisibility(true); // 显示关闭按钮
        setBaseBackgroundColor(R.color.background); // 设置背景色
    }

    @Override
    protected void findId() {
        rl_department_search = (RelativeLayout) findViewById(R.id.rl_department_search); // 搜索
        tv_department_search_hint = (TextView) findViewById(R.id.tv_department_department_search_hint);// 搜索提示
        ll_department_item = (LinearLayout) findViewById(R.id.ll_department_department_item);
        view_department_line_1 = findViewById(R.id.view_department_line_1);
        lv_department_listView = (ListView) findViewById(R.id.lv_department_listView);
    }

    @Override
    protected void addOnListener() {
        rl_department_search.setOnClickListener(this);
        lv_department_listView.setOnItemClickListener(this);
    }

    @Override
    protected void processDatas() {

        tv_department_search_hint.setText(R.string.organization_search_hint);

        handleDepartmentUi();

        // The adapter starts empty and nothing in this class adds to the list, so the staff list
        // shows no rows.
        ArrayList<OrgUser> orgUsers = new ArrayList<OrgUser>();
        adapter = new OrganizationStaffAdapter(this, orgUsers);
        lv_department_listView.setAdapter(adapter);
    }

    /**
     * 科室UI处理
     */
    private void handleDepartmentUi() {
        // The department names are fixed in code here, so three rows are always built.
        departmentData = new ArrayList<String>();
        departmentData.add("产品研发");
        departmentData.add("ABU");
        departmentData.add("FBI");

        if (departmentData.size() > 0) {
            for (int i = 0; i < departmentData.size(); i++) {
                // Each pass inflates a new row and reuses the same fields for its views, so only
                // the last row's views stay referenced by them.
                department_item_view = LayoutInflater.from(this).inflate(
                        R.layout.item_organization_department, null);
                rl_department_item = (RelativeLayout) department_item_view
                        .findViewById(R.id.rl_organization_department_item);
                tv_department_name = (TextView) department_item_view
                        .findViewById(R.id.tv_organization_department_name);
                tv_department_count = (TextView) department_item_view
                        .findViewById(R.id.tv_organization_department_count);
                tv_department_name.setText(departmentData.get(i));
                // The head count is the literal "100" for every row.
                tv_department_count.setText("100");
                rl_department_item.setOnClickListener(clickListener);
                // The tag carries the row index that clickListener uses to find the name.
                rl_department_item.setTag(i);
                ll_department_item.addView(department_item_view);
            }
        } else {
            ll_department_item.setVisibility(View.GONE);
            view_department_line_1.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rl_department_search) { // 点击搜索
            Intent intent = new Intent(this, SearchStaffActivity.class);
            // SearchStaffActivity only checks that this extra is non-null; the value itself is not
            // read.
            intent.putExtra("isShowSearch", "show");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ChatActivity.class);
        // Every row opens the same C2C chat with identify "1000000", whatever position was tapped.
        intent.putExtra("identify", "1000000");
        intent.putExtra("type", TIMConversationType.C2C);
        intent.putExtra("remark", "流向");
        startActivity(intent);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This is the tag set in handleDepartmentUi: tapping the second row gives 1, which
            // maps to "ABU".
            int position = (Integer) v.getTag();
            Toast.makeText(DepartmentActivity.this, position + "", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(DepartmentActivity.this, OrganizationActivity.class);
            // OrganizationActivity uses this name as the part after the dash in its title.
            intent.putExtra("departmentName", departmentData.get(position));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };
}
