/*
 * Drives the status bar notifier with messages built in place and reads the results back from
 * Robolectric's notification manager, checking title, text, ticker, sound defaults and removal.
 * Each test begins with setUp, which installs fresh options and config, logs in as "me", drops the
 * notifier singleton and moves the main looper clock on, so no test sees another's counts or
 * throttle timing. Tests then change config fields, the chatting session or database rows between
 * calls to choose which notices are posted, silenced or removed. Screen-state changes arrive as
 * broadcasts, which reach the receiver only once the main looper is idled.
 */
package com.netease.nimlib.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.netease.nimlib.ChattingSession;
import com.netease.nimlib.NimCore;
import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.SessionIdUtil;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.MemberPushOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

/** StatusBarNotifier, NotificationTrigger and the screen-state receiver, read through ShadowNotificationManager. */
@RunWith(RobolectricTestRunner.class)
public class StatusBarNotifierTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt in setUp; tests change fields of these between calls and expect the very next notice
     * to follow them.
     */
    private SDKOptions options;
    private StatusBarNotificationConfig config;

    @Before
    public void setUp() {
        options = new SDKOptions();
        config = new StatusBarNotificationConfig();
        options.statusBarNotificationConfig = config;
        // The account "me" is what the forced-push test lists to make a muted team's message show.
        NimCore.init(app, options, "me");
        // Drops the singleton, so the counts and pending sessions of an earlier test do not carry
        // into this one.
        ReflectionHelpers.setStaticField(StatusBarNotifier.class, "instance", null);
        // No session is being chatted, so no message is skipped for being on screen.
        ChattingSession.setChattingSessionId("");
        // Past the 1.5 s throttle of the first notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * The sender is both the session id and the from account, as in a one-to-one chat.
     */
    static IMMessageImpl p2p(String from, String content) {
        return new IMMessageImpl(from, SessionTypeEnum.P2P, from, MsgTypeEnum.text, content, 1000L);
    }

    /**
     * Looks the notice up by the MESSAGE event's tag and id 0, the place every message notice is
     * posted; null once it is cancelled or before any is posted.
     */
    private Notification shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(StatusEvent.MESSAGE.notifyId, 0);
    }

    /**
     * String.valueOf turns a missing title into the text "null", so the assertion fails instead of
     * throwing.
     */
    private String title() {
        return String.valueOf(shown().extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private String text() {
        return String.valueOf(shown().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Writes straight into the team table; the mute flag is stored as 1 or 0.
     */
    private void team(String id, String name, boolean mute) {
        DatabaseManager.getInstance().getDatabase().execSQL("INSERT INTO team (id, name, mute) VALUES (?, ?, ?)",
                new Object[] {id, name, mute ? 1 : 0});
    }

    @Test
    public void notifyMessagePostsAndReplacesUnderOneTag() {
        // A count of 1 leaves the title bare; the next call's count is added to it.
        StatusBarNotifier.getInstance().notifyMessage(p2p("alice", "你好"), "Alice", 1);
        assertEquals("Alice", title());
        assertEquals("你好", text());
        assertEquals("Alice有新消息", shown().tickerText.toString());
        int defaults = shown().defaults;
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, defaults);
        // Tapping the notice must start the app's launch activity.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                shadowOf(shown().contentIntent).getSavedIntent().getComponent());

        StatusBarNotifier.getInstance().notifyMessage(p2p("alice", "在吗"), "Alice", 2);
        // The counts add up: 1 from the first call plus 2 from this one gives "Alice(3)".
        assertEquals("Alice(3)", title());
        assertEquals("在吗", text());
        // One notice in all: the second replaced the first under the same tag instead of adding
        // one.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // Within 1.5 s of the one before: posted, but silent.
        assertEquals(Notification.DEFAULT_LIGHTS, shown().defaults);
    }

    @Test
    public void triggerClearsOnTypeOneOnly() {
        StatusBarNotifier.getInstance().notifyMessage(p2p("alice", "你好"), "Alice", 5);
        // A MESSAGE event leaves the posted notice as it is.
        NotificationTrigger.onEvent(StatusEvent.MESSAGE);
        assertEquals("Alice(5)", title());
        // LOGOUT cancels the notice.
        NotificationTrigger.onEvent(StatusEvent.LOGOUT);
        assertNull(shown());
        // The count and the pending sessions start again.
        StatusBarNotifier.getInstance().notifyMessage(p2p("bob", "hi"), "Bob", 1);
        assertEquals("Bob", title());
    }

    @Test
    public void screenOffLeavesForegroundAndUserPresentClearsChattingSession() {
        StatusBarNotifier.getInstance().notifyMessage(p2p("alice", "你好"), "Alice", 1);
        ChattingSession.setChattingSessionId(SessionIdUtil.buildKey("alice", SessionTypeEnum.P2P.getValue()));
        // The broadcast is only delivered when the main looper is idled on the next line.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ChattingSession.isForeground());

        // Not in the foreground, the chatted session still notifies.
        StatusBarNotifier.getInstance().notifyMessage(p2p("alice", "还在吗"), "Alice", 1);
        assertEquals("还在吗", text());

        // Another session is chatted, so turning the screen back on leaves Alice's notice in
        // place.
        ChattingSession.setChattingSessionId(SessionIdUtil.buildKey("bob", SessionTypeEnum.P2P.getValue()));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ChattingSession.isForeground());
        assertEquals("还在吗", text());

        ChattingSession.setChattingSessionId(SessionIdUtil.buildKey("alice", SessionTypeEnum.P2P.getValue()));
        // Now Alice's session is chatted while in the foreground, so her notice is cancelled.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown());
    }

    @Test
    public void forcedPushPassesTheSwitchOffAndMutedTeam() {
        // With notifications switched off, an ordinary message posts nothing.
        options.notificationEnabled = false;
        StatusBarNotifier.getInstance().notifyMessage(p2p("alice", "你好"), "Alice", 1);
        assertNull(shown());

        team("t1", "项目组", true);
        IMMessageImpl teamMessage = new IMMessageImpl("t1", SessionTypeEnum.Team, "carol", MsgTypeEnum.text, "开会", 1L);
        // The option lists only another account, so the muted team still stays silent for "me".
        teamMessage.setMemberPushOption(new MemberPushOption(true, Collections.singletonList("someone")));
        StatusBarNotifier.getInstance().notifyMessage(teamMessage, "Carol", 1);
        assertNull(shown());
        teamMessage.setMemberPushOption(new MemberPushOption(true, Collections.singletonList("me")));
        StatusBarNotifier.getInstance().notifyMessage(teamMessage, "Carol", 1);
        assertEquals("项目组", title());
        // No member row gives a team nick, so the name passed in, "Carol", heads the text.
        assertEquals("Carol: 开会", text());
    }

    @Test
    public void mutedTeamAndChattedSessionAreSkipped() {
        team("t1", "项目组", true);
        team("t2", "值班组", false);
        DatabaseManager.getInstance().getDatabase().execSQL("INSERT INTO tuser (tid, account, nick) VALUES (?, ?, ?)",
                new Object[] {"t2", "carol", "小陈"});
        StatusBarNotifier.getInstance().notifyMessage(
                new IMMessageImpl("t1", SessionTypeEnum.Team, "carol", MsgTypeEnum.text, "开会", 1L), "Carol", 1);
        assertNull(shown());

        ChattingSession.setChattingSessionId(SessionIdUtil.buildKey("alice", SessionTypeEnum.P2P.getValue()));
        StatusBarNotifier.getInstance().notifyMessage(p2p("alice", "你好"), "Alice", 1);
        assertNull(shown());
        // "all" stands for every session, so even Bob's unrelated chat is skipped.
        ChattingSession.setChattingSessionId("all");
        StatusBarNotifier.getInstance().notifyMessage(p2p("bob", "hi"), "Bob", 1);
        assertNull(shown());

        ChattingSession.setChattingSessionId(SessionIdUtil.buildKey("alice", SessionTypeEnum.P2P.getValue()));
        StatusBarNotifier.getInstance().notifyMessage(
                new IMMessageImpl("t2", SessionTypeEnum.Team, "carol", MsgTypeEnum.text, "交班", 1L), "Carol", 1);
        assertEquals("值班组", title());
        // The team member table's nick replaces the name passed in.
        assertEquals("小陈: 交班", text());
    }

    @Test
    public void titleCountIsCappedAt99OrAppNameOnly() {
        // A count of 150 shows as 99.
        StatusBarNotifier.getInstance().notifyMessage(p2p("alice", "你好"), "Alice", 150);
        assertEquals("Alice(99)", title());
        config.titleOnlyShowAppName = true;
        StatusBarNotifier.getInstance().notifyMessage(p2p("alice", "你好"), "Alice", 1);
        // With the flag set, the title is the app's name instead of the sender's.
        assertEquals("云医院", title());

        // A system session is titled with the app's label; without a label resource that is the
        // package manager's label, the application class name.
        NotificationTrigger.onEvent(StatusEvent.LOGOUT);
        config.titleOnlyShowAppName = false;
        app.getApplicationInfo().labelRes = 0;
        StatusBarNotifier.getInstance().notifyMessage(
                new IMMessageImpl("sys", SessionTypeEnum.System, "sys", MsgTypeEnum.text, "通知", 1L), "", 1);
        assertEquals("com.drarodor.cloud2.application.RCApplication", title());
    }

    @Test
    public void contentHiddenPushedTemplatedOrCounted() {
        config.hideContent = true;
        // Hidden content replaces the text with a fixed line whatever the message says.
        StatusBarNotifier.getInstance().notifyMessage(p2p("alice", "你好"), "Alice", 1);
        assertEquals("您收到一条新消息", text());
        config.hideContent = false;

        IMMessageImpl image = new IMMessageImpl("alice", SessionTypeEnum.P2P, "alice", MsgTypeEnum.image, "", 1L);
        StatusBarNotifier.getInstance().notifyMessage(image, "Alice", 1);
        // With no push content, an image is described by the image template filled with the
        // sender's name.
        assertEquals("Alice发来一张图片", text());
        image.setPushContent("[图片]");
        StatusBarNotifier.getInstance().notifyMessage(image, "Alice", 1);
        // Push content, once set, is shown in place of the template.
        assertEquals("[图片]", text());

        StatusBarNotifier.getInstance().notifyMessage(p2p("bob", "hi"), "Bob", 1);
        // Bob joins Alice as a second pending contact, so the text turns to a count of contacts
        // and the title to the app's name.
        assertEquals("2个联系人给您发来新消息", text());
        assertEquals("云医院", title());
    }

    @Test
    public void downtimeAcrossMidnightSilencesOnly() {
        config.downTimeToggle = true;
        Calendar now = Calendar.getInstance();
        // Minutes since midnight; at 10:00 this is 600, giving a window of 1020 to 1010 below and
        // 1010 to 950 later.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        StatusBarNotifier notifier = StatusBarNotifier.getInstance();
        // From 20 minutes ahead to 10 minutes ahead, round the clock: now is inside.
        notifier.downTimeBegin = hhmm(minute + 20);
        notifier.downTimeEnd = hhmm(minute + 10);
        notifier.notifyMessage(p2p("alice", "你好"), "Alice", 1);
        assertEquals("你好", text());
        // Inside the window the notice is still posted, with its text, but only its light is kept.
        assertEquals(Notification.DEFAULT_LIGHTS, shown().defaults);

        // From 10 minutes ahead to 10 minutes ago, round the clock: now is outside.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        notifier.downTimeBegin = hhmm(minute + 10);
        notifier.downTimeEnd = hhmm(minute - 10);
        notifier.notifyMessage(p2p("alice", "在吗"), "Alice", 1);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS,
                shown().defaults);
    }

    /**
     * Turns minutes since midnight into an HHMM number, wrapping either way round the day: -10
     * gives 1430 and so 2350, and 1450 gives 10 and so 10 (00:10).
     */
    private static int hhmm(int minute) {
        int m = (minute + 1440) % 1440;
        return m / 60 * 100 + m % 60;
    }
}
