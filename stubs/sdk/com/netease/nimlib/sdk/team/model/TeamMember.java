package com.netease.nimlib.sdk.team.model;

/**
 * Stand-in for the NetEase IM SDK's team member (the SDK can't be had here): the nickname in the
 * team.
 */
public class TeamMember {

    private final String teamNick;

    public TeamMember(String teamNick) {
        this.teamNick = teamNick;
    }

    public String getTeamNick() {
        return teamNick;
    }
}
