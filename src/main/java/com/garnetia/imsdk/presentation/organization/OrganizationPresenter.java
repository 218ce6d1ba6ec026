/*
 * Loads an organization tree on a worker thread and passes it to the OrganizationView on the main
 * thread, and opens a one-to-one chat for a chosen person. The request posts {organizationId} to
 * the organization path under HttpRequester.getServerUrl, with JSON null for the top level. A
 * reply with code "0" is parsed recursively into Organization and OrgUser objects. A network
 * failure, any other code or malformed JSON gives the view null instead of a list.
 */
package com.garnetia.imsdk.presentation.organization;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.drarodor.cloud2.common.HttpRequester;
import com.drarodor.cloud2.common.NetworkClient;
import com.garnetia.imsdk.model.government.OrgUser;
import com.garnetia.imsdk.model.government.Organization;
import com.garnetia.imsdk.ui.view.activity.ChatActivity;
import com.tencent.TIMConversationType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织页面的数据：从组织服务器读取组织，检查人员的 IM 账号
 */
public class OrganizationPresenter {

    private final Context context;
    private final OrganizationView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public OrganizationPresenter(Context context, OrganizationView view) {
        this.context = context;
        this.view = view;
    }

    /**
     * 向组织服务器请求 organizationId 的组织（为 null 时为顶层组织），结果在主线程交给页面
     */
    public void getCurrentOrganizationListFromServer(final String organizationId) {
        // Built on the calling thread, before the worker starts, so preference reads happen there.
        final String url = HttpRequester.getServerUrl() + "organization";
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Organization> organizations = null;
                try {
                    // A null id is sent as an explicit JSON null rather than leaving the key out.
                    String request = new JSONObject().put("organizationId", organizationId == null ? JSONObject.NULL : organizationId).toString();
                    String response = NetworkClient.post(url, request, null);
                    if (response != null) {
                        JSONObject reply = new JSONObject(response);
                        // optString turns a numeric 0 into "0", so a code sent as either a number
                        // or a string passes.
                        if ("0".equals(reply.optString("code"))) {
                            // A reply without a data array yields an empty list, not null.
                            organizations = parseOrganizations(reply.optJSONArray("data"));
                        }
                    }
                } catch (JSONException e) {
                    // A malformed entry anywhere discards the whole tree, so the view gets null
                    // rather than a partial list.
                    organizations = null;
                }
                final List<Organization> result = organizations;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Called on success and on failure alike; on failure the dataset is null.
                        view.showCurrentOrganizationList(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Recurses into each item's organizations array. An item with one child that lists two people
     * becomes one Organization whose organizations list holds one entry with two individuals.
     */
    private static List<Organization> parseOrganizations(JSONArray array) throws JSONException {
        List<Organization> organizations = new ArrayList<Organization>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // A missing id or name becomes "" because optString defaults to it.
            Organization organization = new Organization(item.optString("organizationId"), item.optString("organizationName"));
            organization.getOrganizations().addAll(parseOrganizations(item.optJSONArray("organizations")));
            JSONArray individuals = item.optJSONArray("individuals");
            for (int j = 0; individuals != null && j < individuals.length(); j++) {
                JSONObject person = individuals.getJSONObject(j);
                organization.getIndividuals().add(new OrgUser(person.optString("name"),
                        person.optString("post"), person.optString("imAccount")));
            }
            organizations.add(organization);
        }
        return organizations;
    }

    /**
     * 有 IM 账号的人员打开单聊，没有的提示未开通
     */
    public void CheckTecentUserRegister(OrgUser orgUser) {
        // TextUtils.isEmpty treats null and "" alike, so both show the toast and open nothing.
        if (TextUtils.isEmpty(orgUser.getImAccount())) {
            Toast.makeText(context, orgUser.getName() + "未开通即时通讯账号", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("identify", orgUser.getImAccount());
        // The peer account, conversation kind C2C and display name go to ChatActivity as extras.
        intent.putExtra("type", TIMConversationType.C2C);
        intent.putExtra("remark", orgUser.getName());
        context.startActivity(intent);
    }
}
