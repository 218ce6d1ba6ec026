package com.netease.nimlib.notification.compat.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the NetEase IM SDK's notification builder (the SDK can't be had here): its caller
 * sets the texts, the intent and the large icon, and the raw fields of `notification`; build()
 * makes the notification from both.
 */
public class NotificationBuilder {

    /** As Android's support library, texts longer than this are cut. */
    private static final int MAX_LENGTH = 5 * 1024;

    private final Context context;
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public Bitmap largeIcon;

    public NotificationBuilder(Context context) {
        this.context = context;
    }

    public static CharSequence limitLength(CharSequence text) {
        return text != null && text.length() > MAX_LENGTH ? text.subSequence(0, MAX_LENGTH) : text;
    }

    public Notification build() {
        Notification built = new Notification.Builder(context)
                .setSmallIcon(notification.icon)
                .setWhen(notification.when)
                .setTicker(notification.tickerText)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setLargeIcon(largeIcon)
                .build();
        built.flags = notification.flags;
        built.defaults = notification.defaults;
        built.sound = notification.sound;
        built.audioStreamType = notification.audioStreamType;
        built.ledARGB = notification.ledARGB;
        built.ledOnMS = notification.ledOnMS;
        built.ledOffMS = notification.ledOffMS;
        return built;
    }
}
