package com.netease.nimlib.team;

import android.database.Cursor;

import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.sdk.team.model.TeamMember;

/**
 * Stand-in for the NetEase IM SDK's team queries (the SDK can't be had here), on the tables of
 * DatabaseManager.
 */
public final class TeamDBHelper {

    public static TeamImpl queryTeam(String id) {
        Cursor cursor = DatabaseManager.getInstance().getDatabase()
                .rawQuery("SELECT mute FROM team WHERE id = ?", new String[] {id});
        try {
            return cursor.moveToNext() ? new TeamImpl(cursor.getInt(0) != 0) : null;
        } finally {
            cursor.close();
        }
    }

    public static TeamMember queryTeamMember(String tid, String account) {
        Cursor cursor = DatabaseManager.getInstance().getDatabase()
                .rawQuery("SELECT nick FROM tuser WHERE tid = ? AND account = ?", new String[] {tid, account});
        try {
            return cursor.moveToNext() ? new TeamMember(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }
}
