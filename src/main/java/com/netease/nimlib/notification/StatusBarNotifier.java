/*
 * Builds and posts the single status-bar notification for incoming chat messages, and clears it
 * again. notifyMessage first decides whether to notify at all (force push, global enable, team
 * mute, foreground chat, per-session setting). It then decides ring and vibrate against quiet
 * hours and a 1.5 s throttle, composes the title, text, ticker and icons, and posts under one
 * fixed tag and id, so each call replaces the previous notification. pendingMessages and
 * unreadCount accumulate across calls until clearNotifications resets them, and both methods
 * synchronize on the one lazily created instance.
 */
package com.netease.nimlib.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.nimlib.ChattingSession;
import com.netease.nimlib.NimCore;
import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.database.util.SqlUtil;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.SessionIdUtil;
import com.netease.nimlib.notification.compat.app.NotificationBuilder;
import com.netease.nimlib.sdk.NimStrings;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.msg.MessageNotifierCustomization;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.sdk.uinfo.UserInfoProvider;
import com.netease.nimlib.settings.NotifySettings;
import com.netease.nimlib.team.TeamDBHelper;
import com.netease.nimlib.team.TeamNotifyHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 通知栏消息提示
 */
public final class StatusBarNotifier {

    private static StatusBarNotifier instance;

    /**
     * Holds the elapsedRealtime of the last call that passed the 1.5 s throttle. Throttled calls
     * leave it unchanged.
     */
    protected long lastNotifyTime = 0;
    protected Context context = NimCore.getContext();
    protected NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Holds the latest message per session key, so its size is the number of sessions with unseen
     * messages. That size chooses between single-message and multi-session text.
     */
    Map<String, IMMessageImpl> pendingMessages = new HashMap<>();
    /**
     * 标题
     */
    private String title;
    /**
     * 通知栏消息内容
     */
    private String content;
    /**
     * ticker内容
     */
    private String ticker;

    /**
     * Running total that each notifyMessage call adds to, reset to zero by clearNotifications.
     */
    private int unreadCount;
    private ComponentName launchComponent;

    /**
     * Quiet hours are stored as HHMM integers, e.g. 2230 for 22:30. When both are zero there are
     * no quiet hours.
     */
    public int downTimeBegin;
    public int downTimeEnd;
    private Calendar calendar = Calendar.getInstance();

    /**
     * Null until the first reflective setMessageCount attempt, then whether that attempt worked,
     * so a platform that failed is not probed again.
     */
    private Boolean messageCountSupported;

    /**
     * Falls back to an empty label when the package manager cannot find this app's own package.
     */
    private static String getAppLabel(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return (String) (info != null ? pm.getApplicationLabel(info) : "");
    }

    private StatusBarNotifier() {
        // The receiver holds this notifier and gets the screen off, screen on and user-present
        // broadcasts registered below.
        ScreenStateReceiver receiver = new ScreenStateReceiver(this);
        ChattingSession.setForeground(true);

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        intentFilter.addAction(Intent.ACTION_SCREEN_ON);

        intentFilter.addAction(Intent.ACTION_USER_PRESENT);

        NimCore.getContext().registerReceiver(receiver, intentFilter);

        //确定点击通知消息之后打开的Activity
        Class notificationEntrance = NimCore.getOptions().statusBarNotificationConfig.notificationEntrance;
        // Without a configured entrance class, tapping the notification opens the app's launcher
        // activity.
        if (notificationEntrance == null) {
            launchComponent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent();
        } else {
            launchComponent = new ComponentName(context, notificationEntrance);
        }
    }

    /**
     * Created on first use. The constructor reads statusBarNotificationConfig, so that config
     * needs to be set before the first call.
     */
    public static StatusBarNotifier getInstance() {
        if (instance == null) {
            instance = new StatusBarNotifier();
        }
        return instance;
    }

    /**
     * 标记为前台，若当前聊天会话有待提示的消息则清除通知
     */
    static void clearChattingSessionNotification(StatusBarNotifier notifier) {
        // A foreground chat with a pending message clears every message notification, not just
        // that session's, because all sessions share one notification.
        ChattingSession.setForeground(true);
        String chattingSessionId = ChattingSession.getChattingSessionId();
        if (!TextUtils.isEmpty(chattingSessionId) && notifier.pendingMessages.containsKey(chattingSessionId)) {
            cancelNotification();
        }
    }

    /**
     * 取消所有消息通知提示
     */
    public static void cancelNotification() {
        // Returning early avoids building the instance, whose constructor reads this config, when
        // no config is set.
        if (!isConfigured()) {
            return;
        }

        StatusBarNotifier.getInstance().clearNotifications();
    }

    public static boolean isConfigured() {
        return NimCore.getOptions().statusBarNotificationConfig != null;
    }

    /**
     * 清除通知框
     */
    private synchronized void clearNotifications() {
        // Uses the same tag and id pair that notifyMessage posts with, so this removes that
        // notification.
        this.notificationManager.cancel(StatusEvent.MESSAGE.notifyId, 0);

        unreadCount = 0;
        // After this reset, the next message starts a fresh unread total and counts as the only
        // pending session.
        pendingMessages.clear();
    }

    private static NimStrings getStrings() {
        // Falls back to the built-in strings when the SDK options carry none.
        return NimCore.getSdkOptions().strings == null ? NimStrings.DEFAULT : NimCore.sdkOptions.strings;
    }

    /**
     * 状态栏提示通知
     */
    public final synchronized void notifyMessage(IMMessageImpl imMessage, String senderName, int unreadCount) {
        // Force push applies when the message's member push option asks for it and its list is
        // absent, empty or names the current account. It skips the enable, mute and foreground
        // checks below, but quiet hours and the throttle can still silence it.
        boolean forcePush = imMessage.getMemberPushOption() != null
                && imMessage.getMemberPushOption().isForcePush()
                && (imMessage.getMemberPushOption().getForcePushList() == null
                || imMessage.getMemberPushOption().getForcePushList().isEmpty()
                || imMessage.getMemberPushOption().getForcePushList().contains(NimCore.getAccount()));
        if (!forcePush) {
            if (NimCore.sdkOptions == null || !NimCore.sdkOptions.notificationEnabled) {
                return;
            }

            boolean isMute = false;
            if (imMessage.getSessionType() == SessionTypeEnum.Team) {
                isMute = TeamNotifyHelper.isMuted(TeamDBHelper.queryTeam(imMessage.getSessionId()));
            }
            if (isMute) {
                return;
            }

            //如果是当前会话正在聊天,不需要通知提示
            String chattingSessionId = "";
            if (ChattingSession.isForeground()) {
                chattingSessionId = ChattingSession.getChattingSessionId();
            }
            //当前前台的会话与本次来消息的会话不是同一个
            boolean foregroundIsNotCurSession = (!chattingSessionId.equals(SessionIdUtil.buildKey(imMessage.getSessionId(), imMessage.getSessionType().getValue()))) && !chattingSessionId.equals("all");
            boolean foregroundIsMainUI = foregroundIsNotCurSession && NotifySettings.isNotifyEnabled(imMessage.getSessionId());
            if (!foregroundIsMainUI) {
                return;
            }
        }
        StatusBarNotificationConfig config = NimCore.getOptions().statusBarNotificationConfig;

        //描述:状况1:是否在免打扰的时间段内
        boolean isDownTimeToggleOn = NimCore.getOptions().statusBarNotificationConfig.downTimeToggle;
        boolean isDowntime = false;
        // Quiet hours apply only when the toggle is on and at least one bound is non-zero.
        if (isDownTimeToggleOn && (downTimeBegin != 0 || downTimeEnd != 0)) {
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The current time as HHMM, e.g. 22:30 gives 2230, in the same form as downTimeBegin
            // and downTimeEnd.
            int time = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
            // When begin is not after end the window lies within one day, with both ends
            // inclusive, e.g. 1200 to 1400 covers 1330.
            if (downTimeBegin <= downTimeEnd) {
                if (time >= downTimeBegin && time <= downTimeEnd) {
                    isDowntime = true;
                }
            } else {
                // When begin is after end the window wraps past midnight, e.g. for 2200 to 0700,
                // 2330 passes the first test and 0630 the second.
                if (time >= downTimeBegin || time <= downTimeEnd) {
                    isDowntime = true;
                }
            }
        }

        //描述:状况2:距离上一条提示的时间不够1.5s
        long currTime = SystemClock.elapsedRealtime();
        long needWaitTime = 1500;
        boolean isTooMuch = false;
        // lastNotifyTime moves only when a call passes, so a burst is measured from the last call
        // that passed: calls at 0, 1000 and 2000 ms are passed, throttled and passed.
        if (currTime - lastNotifyTime < needWaitTime) {
            isTooMuch = true;
        } else {
            this.lastNotifyTime = currTime;
        }

        //声音提示
        boolean needring = config.ring;
        // Quiet hours and throttling only turn off ring and vibrate, and the notification is still
        // built and posted.
        if (needring && (isTooMuch || isDowntime)) {
            needring = false;
        }

        //震动
        boolean needvibrate = config.vibrate;
        if (needvibrate && (isTooMuch || isDowntime)) {
            needvibrate = false;
        }

        //发送数量通知(所有会话的消息加起来)
        this.unreadCount += unreadCount;

        UserInfoProvider userInfoProvider = NimCore.getOptions().userInfoProvider;
        String displayName = userInfoProvider == null ? null
                : userInfoProvider.getDisplayNameForMessageNotifier(imMessage.getFromAccount(), imMessage.getSessionId(), imMessage.getSessionType());
        // Sender name priority is the provider's display name, then the team nickname for team
        // messages, then the given name, then the sender account.
        if (!TextUtils.isEmpty(displayName)) {
            senderName = displayName;
        } else if (imMessage.getSessionType() == SessionTypeEnum.Team) {
            TeamMember teamMember = TeamDBHelper.queryTeamMember(imMessage.getSessionId(), imMessage.getFromAccount());
            if (teamMember != null && !TextUtils.isEmpty(teamMember.getTeamNick())) {
                senderName = teamMember.getTeamNick();
            } else {
                senderName = TextUtils.isEmpty(senderName) ? imMessage.getFromAccount() : senderName;
            }
        } else {
            senderName = TextUtils.isEmpty(senderName) ? imMessage.getFromAccount() : senderName;
        }

        String message;

        //是否隐藏通知栏中的消息内容
        boolean hideContent = config.hideContent;

        String sessionIdentifier = SessionIdUtil.buildKey(imMessage.getSessionId(), imMessage.getSessionType().getValue());

        // Uses the label resource when one is set, and otherwise the package manager's label. This
        // app label is the default title.
        this.title = this.context.getApplicationInfo().labelRes == 0 ? getAppLabel(this.context) : this.context.getString(this.context.getApplicationInfo().labelRes);
        content = "";

        // A newer message from the same session replaces the older entry, so two messages from one
        // chat still count as one session.
        this.pendingMessages.put(sessionIdentifier, imMessage);

        //从本地获取会话的名字（群名称）
        String sessionName = null;

        if (imMessage.getSessionType() == SessionTypeEnum.P2P) {
            sessionName = senderName;
        } else if (imMessage.getSessionType() == SessionTypeEnum.Team) {
            // Only the first row's name is read. The cursor is closed before the code falls back
            // to the session id when no cursor or no row is found.
            String sql = "SELECT name from team where id='" + SqlUtil.escape(imMessage.getSessionId()) + "'";
            Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery(sql);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    sessionName = cursor.getString(0);
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }

            if (sessionName == null) {
                sessionName = imMessage.getSessionId();
            }

        } else {
            // The app label found above, also for an app without a label resource.
            sessionName = this.title;
        }

        // With one pending session the text describes the message itself. With several, it only
        // counts the sessions.
        if (this.pendingMessages.size() == 1) {
            // Caps the stored total at 99, e.g. 150 becomes 99, and later additions start from
            // that capped value.
            this.unreadCount = this.unreadCount <= 99 ? this.unreadCount : 99;

            title = NimCore.getOptions().statusBarNotificationConfig.titleOnlyShowAppName ? title : sessionName;
            // The count is appended only when the title is the session name and more than one
            // message is unread, e.g. "Team A(3)".
            title = (!NimCore.getOptions().statusBarNotificationConfig.titleOnlyShowAppName && this.unreadCount > 1) ? (title + "(" + this.unreadCount + ")") : title;

            if (hideContent) {//需要隐藏状态栏消息通知的内容
                message = getStrings().status_bar_hidden_message_content;
            } else {

                // Content sources are tried in order: the hidden placeholder, push content, the
                // customization, then the message's own content or a type-specific template.
                if (!TextUtils.isEmpty(imMessage.getPushContent())) {
                    message = imMessage.getPushContent();
                } else {

                    MessageNotifierCustomization customization = NimCore.getOptions().messageNotifierCustomization;
                    message = customization == null ? null : customization.makeNotifyContent(senderName, imMessage);

                    if (TextUtils.isEmpty(message)) {
                        // Text messages, and any message with non-empty content, show that
                        // content. Team messages prefix the sender, e.g. "Bob: hi".
                        if (imMessage.getMsgType() == MsgTypeEnum.text || !TextUtils.isEmpty(imMessage.getContent())) {
                            if (imMessage.getSessionType() == SessionTypeEnum.Team) {
                                message = senderName + ": " + imMessage.getContent();
                            } else {
                                message = imMessage.getContent();
                            }
                        } else {

                            // Each template is formatted with the sender name, and types not
                            // listed use the unsupported template.
                            switch (imMessage.getMsgType()) {
                                case image:
                                    message = String.format(getStrings().status_bar_image_message, senderName);
                                    break;
                                case audio:
                                    message = String.format(getStrings().status_bar_audio_message, senderName);
                                    break;
                                case video:
                                    message = String.format(getStrings().status_bar_video_message, senderName);
                                    break;
                                case file:
                                    message = String.format(getStrings().status_bar_file_message, senderName);
                                    break;
                                case location:
                                    message = String.format(getStrings().status_bar_location_message, senderName);
                                    break;
                                case notification:
                                    message = String.format(getStrings().status_bar_notification_message, senderName);
                                    break;
                                case custom:
                                    message = String.format(getStrings().status_bar_custom_message, senderName);
                                    break;
                                case avchat:
                                    message = String.format(getStrings().status_bar_avchat_message, senderName);
                                    break;
                                case tip:
                                    message = String.format(getStrings().status_bar_tip_message, senderName);
                                    break;
                                default:
                                    message = String.format(getStrings().status_bar_unsupported_message, senderName);
                                    break;
                            }
                        }
                    }
                }
            }
        } else {
            // Formatted with the number of sessions, not messages: three chats with five messages
            // give 3.
            message = String.format(getStrings().status_bar_multi_messages_incoming, this.pendingMessages.size());
        }
        content = message;

        MessageNotifierCustomization customization = NimCore.getOptions().messageNotifierCustomization;
        ticker = customization == null ? null : customization.makeTicker(senderName, imMessage);
        if (TextUtils.isEmpty(ticker)) {
            // The default ticker names the session: the sender for P2P, the team name for teams,
            // and the app label otherwise.
            ticker = String.format(getStrings().status_bar_ticker_text, sessionName);
        }

        Intent intent = new Intent();
        intent.setComponent(this.launchComponent);
        // Passes each pending session's latest message to the activity that opens.
        intent.putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT", new ArrayList(this.pendingMessages.values()));
        // Single top with clear top brings an existing instance of the activity forward. New task
        // is required when an activity is started from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A fixed request code with FLAG_CANCEL_CURRENT replaces the earlier pending intent, so
        // its extras match the current pending list.
        PendingIntent contentIntent = PendingIntent.getActivity(this.context,
                StatusEvent.MESSAGE.ordinal(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        if (contentIntent == null) {
            return;
        }

        NotificationBuilder builder = new NotificationBuilder(this.context);
        builder.contentTitle = NotificationBuilder.limitLength(title);
        builder.contentText = NotificationBuilder.limitLength(content);
        builder.notification.flags |= Notification.FLAG_AUTO_CANCEL;
        builder.contentIntent = contentIntent;
        builder.notification.tickerText = NotificationBuilder.limitLength(ticker);
        // Zero means no small icon is configured, so the app icon is used.
        builder.notification.icon = config.notificationSmallIconId == 0 ? this.context.getApplicationInfo().icon : config.notificationSmallIconId;
        builder.notification.when = imMessage.getTime();

        Bitmap bitmap = null;
        UserInfoProvider detail = NimCore.getOptions().userInfoProvider;
        // A large icon is loaded only when a user info provider exists and at most one session is
        // pending.
        boolean loadIcon = (detail != null && this.pendingMessages.size() <= 1);

        if (loadIcon) {
            if (imMessage.getSessionType() == SessionTypeEnum.P2P) {
                // The avatar is looked up only for users the provider knows. A null avatar falls
                // back to the default icon resource when that resource is a bitmap drawable.
                if (detail.getUserInfo(imMessage.getFromAccount()) != null) {
                    bitmap = detail.getAvatarForMessageNotifier(imMessage.getFromAccount());
                    if (bitmap == null) {
                        Drawable drawable = this.context.getResources().getDrawable(detail.getDefaultIconResId());
                        if (drawable instanceof BitmapDrawable) {
                            bitmap = ((BitmapDrawable) drawable).getBitmap();
                        }
                    }
                }
            } else if (imMessage.getSessionType() == SessionTypeEnum.Team) {
                bitmap = detail.getTeamIcon(imMessage.getSessionId());
            }
        }

        builder.largeIcon = bitmap;

        // A custom LED needs a color other than -1 and positive on and off times. Otherwise the
        // system default lights are requested.
        boolean supportLED = config.ledARGB != -1
                && config.ledOnMs > 0
                && config.ledOffMs > 0;

        Notification notification;
        int defaults = 0;
        defaults |= (supportLED ? 0 : Notification.DEFAULT_LIGHTS);
        defaults |= (needvibrate ? Notification.DEFAULT_VIBRATE : 0);
        // A configured sound URI replaces the default sound and plays on the default stream.
        if (needring) {
            if (config.notificationSound != null) {
                builder.notification.sound = Uri.parse(config.notificationSound);
                builder.notification.audioStreamType = Notification.STREAM_DEFAULT;
            } else {
                defaults |= Notification.DEFAULT_SOUND;
            }
        }
        builder.notification.defaults = defaults;


        // The default lights are shown only when FLAG_SHOW_LIGHTS is set.
        if ((defaults & Notification.DEFAULT_LIGHTS) != 0) {
            builder.notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }

        if (supportLED) {
            builder.notification.ledARGB = config.ledARGB;
            builder.notification.ledOnMS = config.ledOnMs;
            builder.notification.ledOffMS = config.ledOffMs;
            boolean isLedEnable = builder.notification.ledOnMS != 0 && builder.notification.ledOffMS != 0;
            // The & is applied before the |, so the old show-lights bit is cleared and then set
            // again from isLedEnable. isLedEnable is true here because supportLED already required
            // both times to be positive.
            builder.notification.flags = (isLedEnable ? Notification.FLAG_SHOW_LIGHTS : 0)
                    | builder.notification.flags & ~Notification.FLAG_SHOW_LIGHTS;
        }
        notification = builder.build();

        // The unread badge is set through an extraNotification field and a setMessageCount method
        // reached by reflection. Platforms without them throw, which turns the attempt off for
        // later calls.
        if (messageCountSupported == null || messageCountSupported) {
            try {
                Object extraNotification = notification.getClass()
                        .getDeclaredField("extraNotification").get(notification);
                Method setMessageCountMethod = extraNotification.getClass()
                        .getDeclaredMethod("setMessageCount", int.class);
                setMessageCountMethod.invoke(extraNotification, this.unreadCount);
                messageCountSupported = true;
            } catch (Exception e) {
                //不支持 忽略即可
                messageCountSupported = false;
            }


        }

        // Posts under the same tag and id every time, so this replaces the previous message
        // notification instead of adding a new one.
        this.notificationManager.notify(StatusEvent.MESSAGE.notifyId, 0, notification);
    }
}
