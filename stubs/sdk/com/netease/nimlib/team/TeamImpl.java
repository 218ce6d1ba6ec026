package com.netease.nimlib.team;

/**
 * Stand-in for the NetEase IM SDK's team (the SDK can't be had here): what its team table says of
 * muting.
 */
public class TeamImpl {

    private final boolean mute;

    public TeamImpl(boolean mute) {
        this.mute = mute;
    }

    public boolean isMute() {
        return mute;
    }
}
