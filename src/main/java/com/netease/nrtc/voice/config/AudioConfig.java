/*
 * Holds process-wide AtomicBoolean flags for hardware AEC, AGC and NS: the three prefer flags are
 * off by default and the three allow flags are on by default. It also maps the AudioPlatform type
 * to a numeric code.
 */
package com.netease.nrtc.voice.config;

import com.netease.nrtc.util.AudioPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 音频配置设定
 */
public final class AudioConfig {

    public static AtomicBoolean preferHardwareAec = new AtomicBoolean(false);

    public static AtomicBoolean preferHardwareAgc = new AtomicBoolean(false);

    public static AtomicBoolean preferHardwareNs = new AtomicBoolean(false);

    public static AtomicBoolean allowHardwareAec = new AtomicBoolean(true);

    public static AtomicBoolean allowHardwareAgc = new AtomicBoolean(true);

    public static AtomicBoolean allowHardwareNs = new AtomicBoolean(true);

    /**
     * 选择平台版本，根据不同的平台返回对应的值
     */
    public static int selectPlatformCode(boolean api) {
        // With api true, type 1 gives 2, types 2 and 3 give 5, and any other type gives 4. With
        // api false the value is parsed from a string: type 1 gives 25, type 2 gives 52, and any
        // other type, including 3, gives 4526.
        if (api) {
            switch (AudioPlatform.getType()) {
                case 1:
                    return 2;
                case 2:
                case 3:
                    return 5;
                default:
                    return 4;
            }
        } else {
            String value;
            switch (AudioPlatform.getType()) {
                case 1:
                    value = "25";
                    break;
                case 2:
                    value = "52";
                    break;
                default:
                    value = "4526";
                    break;
            }
            return Integer.parseInt(value);
        }
    }
}
