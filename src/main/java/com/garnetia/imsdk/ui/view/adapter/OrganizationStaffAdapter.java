/*
 * Adapter that gives a list widget one row per OrgUser, showing name and post. The list passed to
 * the constructor is kept as the same object rather than copied, so count, items and rows always
 * reflect its current contents.
 */
package com.garnetia.imsdk.ui.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garnetia.imsdk.R;
import com.garnetia.imsdk.model.government.OrgUser;

import java.util.List;

/**
 * 员工列表：姓名和职务
 */
public class OrganizationStaffAdapter extends BaseAdapter {

    private final Context context;
    private final List<OrgUser> orgUsers;

    public OrganizationStaffAdapter(Context context, List<OrgUser> orgUsers) {
        this.context = context;
        this.orgUsers = orgUsers;
    }

    @Override
    public int getCount() {
        return orgUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return orgUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids follow positions and change if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when there is no recycled one; a recycled row keeps its old
        // texts until both setText calls below overwrite them.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_organization_staff, parent, false);
        }
        OrgUser orgUser = orgUsers.get(position);
        ((TextView) convertView.findViewById(R.id.tv_organization_staff_name)).setText(orgUser.getName());
        ((TextView) convertView.findViewById(R.id.tv_organization_staff_post)).setText(orgUser.getPost());
        return convertView;
    }
}
