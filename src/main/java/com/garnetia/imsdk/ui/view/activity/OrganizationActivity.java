/*
 * Shows one node of an organization tree: its child organizations as tappable rows and its
 * individual members in a list. processDatas reads the node id and names from the Intent, sets the
 * title and search hint, attaches the staff adapter, and asks OrganizationPresenter for the node.
 * showCurrentOrganizationList, the OrganizationView method, turns the node data into child rows
 * and staff entries. Tapping a child row opens a new screen of this same class for that child, so
 * the tree is walked one screen per level. Tapping a member hands it to the presenter.
 */
package com.garnetia.imsdk.ui.view.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnetia.imsdk.R;
import com.garnetia.imsdk.model.government.OrgUser;
import com.garnetia.imsdk.model.government.Organization;
import com.garnetia.imsdk.presentation.organization.OrganizationPresenter;
import com.garnetia.imsdk.presentation.organization.OrganizationView;
import com.garnetia.imsdk.ui.base.IMBaseActivity;
import com.garnetia.imsdk.ui.view.adapter.OrganizationStaffAdapter;
import com.garnetia.imsdk.util.manager.ActivityPageManager;

import java.util.ArrayList;
import java.util.List;

public class OrganizationActivity extends IMBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, OrganizationView {

    private RelativeLayout rl_organization_search, rl_organization_department_item; // 搜索,部门条目
    private TextView tv_organization_department_search_hint, tv_organization_department_name, tv_organization_department_count; // 搜索提示,部门名,人员总数
    private LinearLayout ll_organization_department_item; // 部门item
    private View view_department_line_1, department_item_view; // 分割线1,部门View
    private ListView lv_organization_listView; // 员工列表
    private ScrollView sv_activity_organization; // Activity滚动条

    private OrganizationStaffAdapter adapter;// 员工列表适配器

    private String organizationId = null; // 组织id
    private String organizationName = null; // 组织名
    private String departmentName = null; // 科室名

    /**
     * The adapter holds this same list, so it is changed in place with clear and addAll followed
     * by notifyDataSetChanged; assigning a new list would leave the adapter showing the old one.
     */
    private List<OrgUser> orgUsers; // 员工信息
    /**
     * Child organizations of the current node; a row's tag is its index here.
     */
    private List<Organization> departmentData;
    private OrganizationPresenter presenter;


    @Override
    protected void loadActivityLayout() {
        ActivityPageManager.getInstance().addActivity(this);
        setContentView(R.layout.activity_organization);

        setCloseTextVisibility(true); // 显示关闭按钮

        setRightTextVisibility(false); // 隐藏右侧文字
        setBaseBackgroundColor(R.color.background); // 设置背景色
    }

    @Override
    protected void findId() {
        // 搜索
        rl_organization_search = (RelativeLayout) findViewById(R.id.rl_organization_search);
        // 搜索提示
        tv_organization_department_search_hint = (TextView) findViewById(R.id.tv_organization_department_search_hint);
        ll_organization_department_item = (LinearLayout) findViewById(R.id.ll_organization_department_item);
        view_department_line_1 = findViewById(R.id.view_department_line_1);
        // 员工列表
        lv_organization_listView = (ListView) findViewById(R.id.lv_organization_listView);
        // Activity 滚动条
        sv_activity_organization = (ScrollView) findViewById(R.id.sv_activity_organization);
    }

    @Override
    protected void addOnListener() {


        rl_organization_search.setOnClickListener(this);
        lv_organization_listView.setOnItemClickListener(this);
    }

    @Override
    protected void processDatas() {

        orgUsers = new ArrayList<OrgUser>();
        // Starts the page scrolled to the top.
        sv_activity_organization.smoothScrollTo(0, 0);
        // 获取传递过来数据的id和name
        organizationId = getIntent().getStringExtra("organizationId");
        organizationName = getIntent().getStringExtra("organizationName");
        departmentName = getIntent().getStringExtra("departmentName");
        // With organizationName "A" and departmentName "B", the hint reads "搜索A" and the title
        // reads "A-B".
        tv_organization_department_search_hint.setText("搜索" + organizationName);
        setShownTitle(organizationName + "-" + departmentName);
        adapter = new OrganizationStaffAdapter(this, orgUsers);
        lv_organization_listView.setAdapter(adapter);
        presenter = new OrganizationPresenter(this, this);
        // The node data for this id is turned into rows by showCurrentOrganizationList, this
        // class's OrganizationView method.
        presenter.getCurrentOrganizationListFromServer(organizationId);
    }

    /**
     * 科室UI处理
     */
    private void handleDepartmentUi() {

        // 科室标题 + 科室总人数
        if (departmentData != null && departmentData.size() > 0) {
            for (int i = 0; i < departmentData.size(); i++) {
                department_item_view = LayoutInflater.from(this).inflate(
                        R.layout.item_organization_department, null);
                rl_organization_department_item = (RelativeLayout) department_item_view
                        .findViewById(R.id.rl_organization_department_item);
                tv_organization_department_name = (TextView) department_item_view
                        .findViewById(R.id.tv_organization_department_name);
                tv_organization_department_count = (TextView) department_item_view
                        .findViewById(R.id.tv_organization_department_count);
                tv_organization_department_name.setText(departmentData.get(i).getOrganizationName());
                tv_organization_department_count.setText("100");
                rl_organization_department_item.setOnClickListener(clickListener);
                rl_organization_department_item.setTag(i);
                // Rows are appended to whatever the container already holds.
                ll_organization_department_item.addView(department_item_view);
            }
        } else {
            ll_organization_department_item.setVisibility(View.GONE);
            view_department_line_1.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rl_organization_search) { // 点击搜索
            Intent intent = new Intent(this, SearchStaffActivity.class);
            intent.putExtra("isShowSearch", "show");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The adapter shows orgUsers in order, so a list position indexes it directly;
        // out-of-range positions are ignored.
        if (position < 0 || position >= orgUsers.size())
            return;
        OrgUser orgUser = orgUsers.get(position);
        if (orgUser != null){
            // What follows a tap is decided by the presenter, which receives the whole OrgUser.
            presenter.CheckTecentUserRegister(orgUser);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The index set as the row's tag in handleDepartmentUi.
            int position = (Integer) v.getTag();
            Toast.makeText(OrganizationActivity.this, position + "", Toast.LENGTH_SHORT).show();
            // The child organization opens on this screen, under this organization's name.
            Intent intent = new Intent(OrganizationActivity.this, OrganizationActivity.class);
            // Tapping child "C" under organization "A" opens a screen for C's id titled "A-C", so
            // the top organization's name carries down every level.
            intent.putExtra("organizationId", departmentData.get(position).getOrganizationId());
            intent.putExtra("organizationName", organizationName);
            intent.putExtra("departmentName", departmentData.get(position).getOrganizationName());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    };

    @Override
    public void showCurrentOrganizationList(List<Organization> dataset) {
        // A null or empty result leaves the screen as it was.
        if (dataset == null || dataset.size() == 0) {
            return;
        }
        // Only the first node in the result is used: its child organizations become the department
        // rows and its individuals become the staff list.
        departmentData = dataset.get(0).getOrganizations();
        handleDepartmentUi();
        if (orgUsers != null) {
            orgUsers.clear();
        }
        // orgUsers is created in processDatas before the presenter is asked, so it is non-null
        // here.
        orgUsers.addAll(dataset.get(0).getIndividuals());
        adapter.notifyDataSetChanged();
    }

}
