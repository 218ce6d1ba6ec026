/*
 * Decides whether the platform's built-in echo cancellation (AEC), gain control (AGC) and noise
 * suppression (NS) should be used, and attaches them to an audio session. For each effect, a
 * static check has four conditions: the effect type must appear in the platform's effect list, the
 * effect's static disable switch must be off, the device model must not be on its list, and no
 * descriptor of that type may carry the implementation UUID kept here. An instance holds the
 * per-session effect objects and request flags, which AudioRecorder sets through its setXxxEnabled
 * methods and releases in stopRecording. enableEffects creates each available effect on the
 * session but turns it on only when it was requested and passes the check.
 */
package com.netease.nrtc.voice.capture;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.SdkVersion;

import java.util.Arrays;
import java.util.UUID;

/**
 * 音频效果处理
 */
public final class AudioEffects {
    private static final String TAG = "RtcAudioEffects_J";
    // 平台内置AEC/AGC/NS的实现UUID
    private static final UUID aecImplUuid = UUID.fromString("bb392ec0-8d4d-11e0-a896-0002a5d5c51b");
    private static final UUID agcImplUuid = UUID.fromString("aa8130e0-66fc-11e0-bad0-0002a5d5c51b");
    private static final UUID nsImplUuid = UUID.fromString("c06c8400-8e06-11e0-9cb6-0002a5d5c51b");
    /**
     * Build.MODEL values for which the matching hardware effect is never used; filled in the
     * static block below and compared by exact string match.
     */
    private static final String[] hwAecBlacklist;
    private static final String[] hwAgcBlacklist;
    private static final String[] hwNsBlacklist;
    /**
     * Holds the first non-null AudioEffect.queryEffects() result and is used only by hasEffect; a
     * null result is not stored, so the query repeats on the next call. The has*Implementation
     * methods query afresh on each call.
     */
    private static AudioEffect.Descriptor[] queriedEffects;
    /**
     * Static switches shared by every instance and set through the setXxxDisabled methods; true
     * forces the matching shouldUseHwXxx to return false on any device.
     */
    private static boolean agcDisabled = false;
    private static boolean nsDisabled = false;
    private static boolean aecDisabled = false;

    static {
        hwAecBlacklist = new String[]{"D6503", "ONE A2005", "MotoG3"};
        hwAgcBlacklist = new String[]{"Nexus 10", "Nexus 9"};
        hwNsBlacklist = new String[]{"Nexus 10", "Nexus 9", "ONE A2005"};
    }

    /**
     * Effect objects for the current session, created in enableEffects and released and nulled by
     * AudioRecorder.stopRecording. While one is non-null, AudioRecorder refuses to change that
     * effect's request.
     */
    @SuppressLint("NewApi")
    AcousticEchoCanceler aecEffect = null;
    @SuppressLint("NewApi")
    AutomaticGainControl agcEffect = null;
    @SuppressLint("NewApi")
    NoiseSuppressor nsEffect = null;
    /**
     * Per-instance requests, false by default. enableEffects reads them when it creates the
     * effects, so a later change only applies from the next session.
     */
    boolean aecRequested = false;
    boolean agcRequested = false;
    boolean nsRequested = false;

    private AudioEffects() {
        OrcTrace.info(TAG, "create audio effects");
    }

    public static void setAecDisabled(boolean isDisabled) {
        aecDisabled = isDisabled;
    }

    /**
     * True only if the AEC type is listed, AEC is not disabled, the model is not listed and
     * hasAecImplementation is false; a listed model is logged and then rejected. The AGC and NS
     * versions below follow the same steps with their own lists and switches.
     */
    public static boolean shouldUseHwAec() {
        if (!isAecEffectAvailable() || aecDisabled) {
            return false;
        }

        boolean isBlacklisted = Arrays.asList(hwAecBlacklist).contains(Build.MODEL);
        if (isBlacklisted) {
            OrcTrace.info(TAG, Build.MODEL + " is blacklisted for HW AEC usage!");
        }

        return !isBlacklisted && !hasAecImplementation();
    }

    @SuppressLint("NewApi")
    private static boolean hasEffect(UUID effectUUID) {
        // Matches on descriptor type only and returns at the first hit; a null effect list gives
        // false.
        AudioEffect.Descriptor[] effects;
        if (queriedEffects != null) {
            effects = queriedEffects;
        } else {
            effects = AudioEffect.queryEffects();
            queriedEffects = effects;
        }

        if (effects == null)
            return false;

        int length = effects.length;

        for (int i = 0; i < length; ++i) {
            AudioEffect.Descriptor d = effects[i];
            if (d.type.equals(effectUUID)) {
                return true;
            }
        }

        return false;
    }

    public static void setAgcDisabled(boolean isDisabled) {
        agcDisabled = isDisabled;
    }

    public static boolean shouldUseHwAgc() {
        if (!isAgcEffectAvailable() || agcDisabled) {
            return false;
        }

        boolean isBlacklisted = Arrays.asList(hwAgcBlacklist).contains(Build.MODEL);
        if (isBlacklisted) {
            OrcTrace.info(TAG, Build.MODEL + " is blacklisted for HW AGC usage!");
        }

        return !isBlacklisted && !hasAgcImplementation();
    }

    public static void setNsDisabled(boolean isDisabled) {
        nsDisabled = isDisabled;
    }

    public static boolean shouldUseHwNs() {
        if (!isNsEffectAvailable() || nsDisabled) {
            return false;
        }

        boolean isBlacklisted = Arrays.asList(hwNsBlacklist).contains(Build.MODEL);
        if (isBlacklisted) {
            OrcTrace.info(TAG, Build.MODEL + " is blacklisted for HW NS usage!");
        }

        return !isBlacklisted && !hasNsImplementation();
    }

    /**
     * Returns null below API level 16, which AudioRecorder then treats as no support for any
     * hardware effect.
     */
    static AudioEffects create() {
        if (!SdkVersion.atLeast(16)) {
            OrcTrace.error(TAG, "API level 16 or higher is required!");
            return null;
        } else {
            return new AudioEffects();
        }
    }

    /**
     * Scans a fresh effect list for an AEC-type descriptor whose implementation UUID equals
     * aecImplUuid. An exception is printed and counted as a match, which makes shouldUseHwAec
     * return false.
     */
    @TargetApi(18)
    private static boolean hasAecImplementation() {
        try {
            for (AudioEffect.Descriptor d : AudioEffect.queryEffects()) {
                if (d.type.equals(AudioEffect.EFFECT_TYPE_AEC) && d.uuid.equals(aecImplUuid)) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Same scan as hasAecImplementation, using the AGC type and agcImplUuid, and also returns true
     * on an exception.
     */
    @TargetApi(18)
    private static boolean hasAgcImplementation() {
        try {
            for (AudioEffect.Descriptor d : AudioEffect.queryEffects()) {
                if (d.type.equals(AudioEffect.EFFECT_TYPE_AGC) && d.uuid.equals(agcImplUuid)) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Same scan as hasAecImplementation, using the NS type and nsImplUuid, and also returns true
     * on an exception.
     */
    @TargetApi(18)
    private static boolean hasNsImplementation() {
        try {
            for (AudioEffect.Descriptor d : AudioEffect.queryEffects()) {
                if (d.type.equals(AudioEffect.EFFECT_TYPE_NS) && d.uuid.equals(nsImplUuid)) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Gate shared by shouldUseHwAec and enableEffects. The API check runs first, so hasEffect is
     * never queried below level 16.
     */
    @SuppressLint("NewApi")
    private static boolean isAecEffectAvailable() {
        return SdkVersion.atLeast(16) && hasEffect(AudioEffect.EFFECT_TYPE_AEC);
    }

    @SuppressLint("NewApi")
    private static boolean isAgcEffectAvailable() {
        return SdkVersion.atLeast(16) && hasEffect(AudioEffect.EFFECT_TYPE_AGC);
    }

    @SuppressLint("NewApi")
    private static boolean isNsEffectAvailable() {
        return SdkVersion.atLeast(16) && hasEffect(AudioEffect.EFFECT_TYPE_NS);
    }

    /**
     * 为指定音频会话ID创建并设置平台内置的音频效果
     */
    @SuppressLint("NewApi")
    public final void enableEffects(int audioSession) {
        // This first pass only logs. From API 18 up, it records the name, connect mode,
        // implementor and UUID of each AEC, AGC or NS descriptor whose type is available, and
        // creates nothing.
        AudioEffect.Descriptor[] descriptors = AudioEffect.queryEffects();
        int length = descriptors == null ? 0 : descriptors.length;
        for (int i = 0; i < length; i++) {
            AudioEffect.Descriptor d = descriptors[i];
            UUID type = d.type;
            boolean enabled = false;
            boolean builtin = SdkVersion.atLeast(18);
            if (builtin) {
                if (AudioEffect.EFFECT_TYPE_AEC.equals(type) && isAecEffectAvailable() || AudioEffect.EFFECT_TYPE_AGC.equals(type) && isAgcEffectAvailable() || AudioEffect.EFFECT_TYPE_NS.equals(type) && isNsEffectAvailable()) {
                    enabled = true;
                }
                if (enabled) {
                    OrcTrace.info("AudioEffect", "name: " + d.name + ", mode: " + d.connectMode + ", implementor: " + d.implementor + ", UUID: " + d.uuid);
                }
            }
        }

        // The effect is created whenever its type is available, even when not requested, and is
        // then set on or off; e.g. with aecRequested false the canceler exists but is disabled.
        // The state is read before and after so the log shows the platform's initial state and
        // whether setEnabled took, and a non-zero return is logged without stopping the other
        // effects.
        if (isAecEffectAvailable()) {
            aecEffect = AcousticEchoCanceler.create(audioSession);
            if (aecEffect != null) {
                boolean wasEnabled = aecEffect.getEnabled();
                boolean enable = aecRequested && shouldUseHwAec();
                if (aecEffect.setEnabled(enable) != 0) {
                    OrcTrace.error(TAG, "Failed to set the AcousticEchoCanceler state");
                }

                OrcTrace.info(TAG, "Platform AEC: was " + (wasEnabled ? "enabled" : "disabled") + ", enable: " + enable + ", is now: " + (aecEffect.getEnabled() ? "enabled" : "disabled"));
            } else {
                OrcTrace.error(TAG, "Failed to create the AcousticEchoCanceler instance");
            }
        }

        // Same steps as AEC, gated by agcRequested and shouldUseHwAgc.
        if (isAgcEffectAvailable()) {
            agcEffect = AutomaticGainControl.create(audioSession);
            if (agcEffect != null) {
                boolean wasEnabled = agcEffect.getEnabled();
                boolean enable = agcRequested && shouldUseHwAgc();
                if (agcEffect.setEnabled(enable) != 0) {
                    OrcTrace.error(TAG, "Failed to set the AutomaticGainControl state");
                }

                OrcTrace.info(TAG, "Platform AGC: was " + (wasEnabled ? "enabled" : "disabled") + ", enable: " + enable + ", is now: " + (agcEffect.getEnabled() ? "enabled" : "disabled"));
            } else {
                OrcTrace.error(TAG, "Failed to create the AutomaticGainControl instance");
            }
        }

        // Same steps as AEC, gated by nsRequested and shouldUseHwNs.
        if (isNsEffectAvailable()) {
            nsEffect = NoiseSuppressor.create(audioSession);
            if (nsEffect != null) {
                boolean wasEnabled = nsEffect.getEnabled();
                boolean enable = nsRequested && shouldUseHwNs();
                if (nsEffect.setEnabled(enable) != 0) {
                    OrcTrace.error(TAG, "Failed to set the NoiseSuppressor state");
                }

                OrcTrace.info(TAG, "Platform NS: was " + (wasEnabled ? "enabled" : "disabled") + ", enable: " + enable + ", is now: " + (nsEffect.getEnabled() ? "enabled" : "disabled"));
            } else {
                OrcTrace.error(TAG, "Failed to create the NoiseSuppressor instance");
            }
        }

    }
}
