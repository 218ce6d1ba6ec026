package com.garnetia.imsdk.presentation.organization;

import com.garnetia.imsdk.model.government.Organization;

import java.util.List;

/**
 * 组织页面
 */
public interface OrganizationView {

    /**
     * 显示服务器返回的组织列表（主线程调用）
     */
    void showCurrentOrganizationList(List<Organization> dataset);
}
