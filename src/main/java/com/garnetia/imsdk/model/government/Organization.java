/*
 * Serializable tree node for an organization: an id and name fixed at construction, plus lists of
 * child organizations and people. The getters return the live lists, which is how
 * OrganizationPresenter fills them after construction.
 */
package com.garnetia.imsdk.model.government;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 组织：下级组织和人员
 */
public class Organization implements Serializable {

    private String organizationId;
    private String organizationName;
    /**
     * Final and never null; it stays empty until a caller adds to it through the getter.
     */
    private final List<Organization> organizations = new ArrayList<Organization>(); // 下级组织
    private final List<OrgUser> individuals = new ArrayList<OrgUser>(); // 人员

    public Organization(String organizationId, String organizationName) {
        this.organizationId = organizationId;
        this.organizationName = organizationName;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public List<Organization> getOrganizations() {
        return organizations;
    }

    public List<OrgUser> getIndividuals() {
        return individuals;
    }
}
