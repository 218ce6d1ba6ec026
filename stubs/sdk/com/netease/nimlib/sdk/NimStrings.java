package com.netease.nimlib.sdk;

/**
 * Stand-in for the NetEase IM SDK's texts (the SDK can't be had here): the status bar texts, with
 * their default values.
 */
public class NimStrings {

    public static final NimStrings DEFAULT = new NimStrings();

    public String status_bar_multi_messages_incoming = "%d个联系人给您发来新消息";
    public String status_bar_image_message = "%s发来一张图片";
    public String status_bar_audio_message = "%s发来一段语音";
    public String status_bar_video_message = "%s发来一段视频";
    public String status_bar_file_message = "%s发来一个文件";
    public String status_bar_location_message = "%s分享了一个地理位置";
    public String status_bar_notification_message = "%s: [通知消息]";
    public String status_bar_avchat_message = "%s: [音视频通话]";
    public String status_bar_tip_message = "%s: [提醒消息]";
    public String status_bar_custom_message = "%s发来一条消息";
    public String status_bar_unsupported_message = "%s发来一条暂不支持的消息";
    public String status_bar_ticker_text = "%s有新消息";
    public String status_bar_hidden_message_content = "您收到一条新消息";
}
