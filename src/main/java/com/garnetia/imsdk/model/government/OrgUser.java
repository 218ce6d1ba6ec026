/*
 * Immutable serializable record for one person in an organization. OrganizationPresenter builds it
 * from the server reply and opens a chat only when imAccount is non-empty.
 */
package com.garnetia.imsdk.model.government;

import java.io.Serializable;

/**
 * 组织中的人员
 */
public class OrgUser implements Serializable {

    private String name; // 姓名
    private String post; // 职务
    private String imAccount; // IM 账号，未开通时为空

    public OrgUser(String name, String post, String imAccount) {
        this.name = name;
        this.post = post;
        this.imAccount = imAccount;
    }

    public String getName() {
        return name;
    }

    public String getPost() {
        return post;
    }

    public String getImAccount() {
        return imAccount;
    }
}
