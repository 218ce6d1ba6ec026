package com.netease.nimlib.team;

/**
 * Stand-in for the NetEase IM SDK's team notify helper (the SDK can't be had here): a team is
 * muted when its row says so.
 */
public final class TeamNotifyHelper {

    public static boolean isMuted(TeamImpl team) {
        return team != null && team.isMute();
    }
}
