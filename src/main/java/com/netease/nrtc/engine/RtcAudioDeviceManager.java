/*
 * Routes call audio on Android among the loudspeaker, earpiece, wired headset and Bluetooth
 * headset, and puts back the audio mode, microphone mute and speakerphone state that were read at
 * construction. Wired-headset and Bluetooth broadcasts, the headset profile listener, timers and
 * proximity readings all lead into updateAudioDeviceState. That method rebuilds the set of
 * available routes and hands one route to setAudioDevice. setAudioDevice switches the speakerphone
 * and Bluetooth SCO, starts or stops proximity tracking, and notifies the observer. A handler on
 * the main looper runs the 6000 ms Bluetooth connect timeout and the 5000 ms route re-reads. The
 * nested proximity classes turn accelerometer tilt, proximity-sensor distance or display on/off
 * changes into near/far reports. Near/far reports swap between earpiece and speaker only when
 * those are the only two routes.
 */
package com.netease.nrtc.engine;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;

import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.Permissions;
import com.netease.nrtc.util.Preconditions;
import com.netease.nrtc.util.SdkVersion;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The inner listeners and receivers read and write the package-private fields directly. The
 * started flag gates close and the profile listener's re-reads.
 */
public final class RtcAudioDeviceManager {
    /**
     * Holds the call audio mode chosen from the device model when this object is built.
     */
    AudioDeviceCompatibility compatibility;
    /**
     * Posted 6000 ms after SCO is started. If SCO audio is still not connected when it runs, it
     * turns Bluetooth off and re-reads the routes as a Bluetooth disconnect.
     */
    private Runnable bluetoothTimeoutTask;
    /**
     * savedMicrophoneMute, savedAudioMode and savedSpeakerphoneOn form the snapshot that close
     * writes back.
     */
    private boolean savedMicrophoneMute;
    private int savedAudioMode;
    private boolean savedSpeakerphoneOn;
    AudioManager audioManager;
    private CallProximityManager proximityManager;
    /**
     * Called only when the selected route actually changes, not when only the set of available
     * routes changes.
     */
    private final AudioDeviceObserver observer;
    /**
     * While false, close does nothing and profile connect or disconnect callbacks do not re-read
     * routes.
     */
    boolean started;
    private BluetoothAdapter bluetoothAdapter;
    boolean wiredHeadsetReceiverRegistered;
    BroadcastReceiver wiredHeadsetReceiver;
    boolean bluetoothReceiverRegistered;
    BroadcastReceiver bluetoothReceiver;
    BluetoothHeadset bluetoothHeadset;
    private BluetoothProfile.ServiceListener profileListener;
    private Handler handler;
    /**
     * Always the first entry of the headset's connected list. It is refreshed by
     * isBluetoothAvailable and isBluetoothAudioConnected, and the reflective SCO start and stop
     * calls target it.
     */
    private BluetoothDevice connectedBluetoothDevice;
    /**
     * Records which path started SCO, so that turning off uses the matching stop. True means
     * AudioManager start/stopBluetoothSco; false means the virtual voice call methods.
     */
    private boolean scoStartedDirectly;
    /**
     * Static, so every instance shares it and each constructor on API 18+ looks it up again. Null
     * makes turnOnOffBluetooth start SCO through AudioManager.
     */
    private static Method startScoUsingVirtualVoiceCallMethod = null;
    private static Method stopScoUsingVirtualVoiceCallMethod = null;
    /**
     * Rebuilt by updateAudioDeviceState and always contains SPEAKER_PHONE. Proximity switching
     * runs only when it holds exactly EARPIECE and SPEAKER_PHONE.
     */
    final Set<AudioDevice> audioDevices;
    /**
     * Null until the first setAudioDevice call completes. The Bluetooth fallback then uses
     * defaultAudioDevice instead.
     */
    AudioDevice selectedDevice;
    /**
     * Chosen when no wired or Bluetooth headset is present. It is also the far-state target for
     * the proximity callback.
     */
    AudioDevice defaultAudioDevice;
    /**
     * Returned by the proximity callback's isEnabled. It gates wake-lock acquisition and near
     * reports from sensor and orientation.
     */
    boolean proximityEnabled;
    /**
     * Set to true once setDefaultAudioDevice has been called.
     */
    AtomicBoolean defaultDeviceOverridden;
    final Context context;

    RtcAudioDeviceManager(Context context, AudioDeviceObserver observer) {
        this.defaultAudioDevice = AudioDevice.EARPIECE;
        this.defaultDeviceOverridden = new AtomicBoolean(false);
        this.audioDevices = new HashSet<>();
        // The constructor overwrites it from AudioManager.getMode() before anything reads it.
        this.savedAudioMode = AudioManager.MODE_INVALID;
        this.savedSpeakerphoneOn = false;
        this.savedMicrophoneMute = false;
        this.started = false;
        this.proximityEnabled = true;
        this.wiredHeadsetReceiverRegistered = false;
        this.bluetoothReceiverRegistered = false;
        this.bluetoothTimeoutTask = new Runnable() {
            @Override
            public final void run() {
                if (!RtcAudioDeviceManager.this.isBluetoothAudioConnected()) {
                    OrcTrace.error("RtcAudioDeviceManager", "Bluetooth connect timeout");
                    RtcAudioDeviceManager.this.turnOnOffBluetooth(false);
                    RtcAudioDeviceManager.this.updateAudioDeviceState(1, false);
                }
            }
        };
        // Bound to the main looper, so the timeout task and the delayed re-reads run on the main
        // thread whichever thread built this object.
        this.handler = new Handler(Looper.getMainLooper());
        OrcTrace.debug("RtcAudioDeviceManager", "RtcAudioDeviceManager ctor");
        Preconditions.checkNotNull(context, "RtcAudioDeviceManager ctor error, context is null");
        Preconditions.checkNotNull(observer, "RtcAudioDeviceManager ctor error, observer is null");
        this.context = context;
        this.observer = observer;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.compatibility = new AudioDeviceCompatibility();
        // The snapshot is taken once, here, so close restores the state from before this object
        // existed.
        this.savedAudioMode = this.audioManager.getMode();
        this.savedSpeakerphoneOn = this.audioManager.isSpeakerphoneOn();
        this.savedMicrophoneMute = this.audioManager.isMicrophoneMute();
        OrcTrace.info("RtcAudioDeviceManager", "save media state[Mode:" + modeToString(this.savedAudioMode) + ", MicrophoneMute:" + this.savedMicrophoneMute + ", SpeakerphoneOn:" + this.savedSpeakerphoneOn + "]");
        // The callback only swaps between earpiece and speaker; it never picks a headset.
        this.proximityManager = new CallProximityManager(context, new CallProximityManager.ProximityCallback() {
            @Override
            public final void onNearStateChanged(boolean near) {
                // Acts only when the routes are exactly earpiece plus speaker. Example: with a
                // wired headset plugged in, the set {WIRED_HEADSET, SPEAKER_PHONE} also has size 2
                // but lacks EARPIECE, so readings are ignored.
                if (audioDevices.size() == 2 && audioDevices.contains(AudioDevice.EARPIECE) && audioDevices.contains(AudioDevice.SPEAKER_PHONE)) {
                    OrcTrace.info("RtcAudioDeviceManager", "onProximitySensorChangedState -> near: " + near);
                    if (near) {
                        if (selectedDevice == AudioDevice.EARPIECE) {
                            return;
                        }

                        // Near forces the earpiece whatever the default is.
                        setAudioDevice(AudioDevice.EARPIECE);
                    } else {
                        // Far goes back to the speaker only when the default route is the speaker.
                        // With an earpiece default, the route stays on the earpiece after the
                        // phone moves away.
                        if (defaultAudioDevice != AudioDevice.SPEAKER_PHONE || selectedDevice == AudioDevice.SPEAKER_PHONE) {
                            return;
                        }

                        setAudioDevice(AudioDevice.SPEAKER_PHONE);
                    }
                } else {
                    OrcTrace.info("RtcAudioDeviceManager", "onProximitySensorChangedState -> ignore");
                }

            }

            @Override
            public final boolean isEnabled() {
                return RtcAudioDeviceManager.this.proximityEnabled;
            }
        });
        String message;
        // On API 18+ the hidden virtual-voice-call SCO methods are looked up. Only
        // NoSuchMethodException is handled; it nulls both methods so SCO falls back to
        // AudioManager.
        if (SdkVersion.isAtLeast(18)) {
            try {
                startScoUsingVirtualVoiceCallMethod = BluetoothHeadset.class.getDeclaredMethod("startScoUsingVirtualVoiceCall", BluetoothDevice.class);
                startScoUsingVirtualVoiceCallMethod.setAccessible(true);
                stopScoUsingVirtualVoiceCallMethod = BluetoothHeadset.class.getDeclaredMethod("stopScoUsingVirtualVoiceCall", BluetoothDevice.class);
                stopScoUsingVirtualVoiceCallMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                OrcTrace.info("RtcAudioDeviceManager", "Impossible to get ScoUsingVirtualVoiceCall method!");
                startScoUsingVirtualVoiceCallMethod = null;
                stopScoUsingVirtualVoiceCallMethod = null;
            }
        }

        // Bluetooth is wired up only with permission, off-call SCO support and an adapter.
        // Otherwise bluetoothHeadset stays null and BLUETOOTH_HEADSET never enters the route set.
        if (Permissions.hasBluetoothPermission(context)) {
            if (this.audioManager.isBluetoothScoAvailableOffCall()) {
                this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (this.bluetoothAdapter != null) {
                    this.profileListener = new BluetoothProfile.ServiceListener() {
                        @Override
                        public final void onServiceConnected(int profile, BluetoothProfile proxy) {
                            // Event 3 matches neither the Bluetooth nor the wired branch of
                            // updateAudioDeviceState, so the routes are simply re-read with the
                            // new proxy.
                            RtcAudioDeviceManager.this.bluetoothHeadset = (BluetoothHeadset) proxy;
                            OrcTrace.info("BluetoothProfile", "onServiceConnected - Got BluetoothHeadset: " + RtcAudioDeviceManager.this.bluetoothHeadset);
                            if (RtcAudioDeviceManager.this.started) {
                                RtcAudioDeviceManager.this.updateAudioDeviceState(3, false);
                            }

                        }

                        @Override
                        public final void onServiceDisconnected(int profile) {
                            // With the proxy gone, isBluetoothAvailable returns false, so the
                            // re-read drops Bluetooth and a pending connect timeout is cancelled.
                            RtcAudioDeviceManager.this.bluetoothHeadset = null;
                            OrcTrace.info("BluetoothProfile", "onServiceDisconnected");
                            if (RtcAudioDeviceManager.this.started) {
                                RtcAudioDeviceManager.this.updateAudioDeviceState(3, false);
                                RtcAudioDeviceManager.this.cancelBluetoothTimer();
                            }

                        }
                    };
                    // bluetoothHeadset stays null until onServiceConnected fires, so
                    // isBluetoothAvailable reports false until then.
                    this.bluetoothAdapter.getProfileProxy(context, this.profileListener, BluetoothProfile.HEADSET);
                    this.bluetoothReceiver = new BroadcastReceiver() {
                        // The three state-to-string helpers exist only to build log lines.
                        private String scoStateToString(int state) {
                            switch (state) {
                                case AudioManager.SCO_AUDIO_STATE_ERROR:
                                    return "error";
                                case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                                    return "disconnected";
                                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                                    return "connected";
                                case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                                    return "connecting";
                                default:
                                    return "unknown:" + state;
                            }
                        }

                        private String audioStateToString(int state) {
                            switch (state) {
                                case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                                    return "disconnected";
                                case BluetoothHeadset.STATE_AUDIO_CONNECTING:
                                    return "connecting";
                                case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                                    return "connected";
                                default:
                                    return "unknown:" + state;
                            }
                        }

                        private String connectionStateToString(int state) {
                            switch (state) {
                                case BluetoothProfile.STATE_DISCONNECTED:
                                    return "disconnected";
                                case BluetoothProfile.STATE_CONNECTING:
                                    return "connecting";
                                case BluetoothProfile.STATE_CONNECTED:
                                    return "connected";
                                case BluetoothProfile.STATE_DISCONNECTING:
                                    return "disconnecting";
                                default:
                                    return "unknown" + state;
                            }
                        }

                        @Override
                        public final void onReceive(Context context, Intent intent) {
                            int state;
                            String deviceName;
                            if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                                state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                                int previousState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_DISCONNECTED);
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                deviceName = device == null ? "null" : device.getName();
                                OrcTrace.info("BluetoothHeadsetReceiver", "onReceive: a=" + intent.getAction() + ", s=" + this.connectionStateToString(state) + ", ps=" + this.connectionStateToString(previousState) + ", n=" + deviceName + ", sb=" + this.isInitialStickyBroadcast());
                                // Connecting and disconnecting only log.
                                if (state == BluetoothProfile.STATE_CONNECTED) {
                                    // If the profile does not yet list the device,
                                    // updateAudioDeviceState schedules a re-read in 5000 ms
                                    // instead of routing now.
                                    RtcAudioDeviceManager.this.updateAudioDeviceState(1, true);
                                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                                    // The pending SCO timeout is cancelled before re-routing, so
                                    // it cannot turn Bluetooth off after the device is already
                                    // gone.
                                    RtcAudioDeviceManager.this.cancelBluetoothTimer();
                                    RtcAudioDeviceManager.this.updateAudioDeviceState(1, false);
                                }
                            } else if (intent.getAction().equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                                // A missing extra defaults to disconnected.
                                state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                                int previousState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                deviceName = device == null ? "null" : device.getName();
                                OrcTrace.info("BluetoothHeadsetReceiver", "onReceive: a=" + intent.getAction() + ", s=" + this.audioStateToString(state) + ", ps=" + this.audioStateToString(previousState) + ", n=" + deviceName + ", sb=" + this.isInitialStickyBroadcast());
                                // The timer is cancelled when SCO audio connects, or when it
                                // disconnects outside the initial sticky broadcast. A connecting
                                // state leaves the timer running. A sticky "disconnected" is
                                // ignored so stale state delivered at registration cannot cancel a
                                // pending start.
                                if (state != BluetoothHeadset.STATE_AUDIO_DISCONNECTED || this.isInitialStickyBroadcast()) {
                                    if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                                        RtcAudioDeviceManager.this.cancelBluetoothTimer();
                                    }
                                } else {
                                    RtcAudioDeviceManager.this.cancelBluetoothTimer();
                                }
                            } else if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                                // SCO state updates are only logged and never change the route.
                                state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                                int previousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                                OrcTrace.info("BluetoothHeadsetReceiver", "onReceive: a=" + intent.getAction() + ", s=" + this.scoStateToString(state) + ", ps=" + this.scoStateToString(previousState) + ", sb=" + this.isInitialStickyBroadcast());
                            }
                        }
                    };
                } else {
                    message = "Bluetooth is not supported  on this hardware platform";
                    OrcTrace.error("RtcAudioDeviceManager", message);
                }
            } else {
                message = "Bluetooth is not available off call";
                OrcTrace.error("RtcAudioDeviceManager", message);
            }
        } else {
            message = "Missing permission android.permission.BLUETOOTH";
            OrcTrace.error("RtcAudioDeviceManager", message);
        }

        // Reads the "state" extra: 0 means unplugged and 1 means plugged. Any other value is
        // logged as invalid.
        this.wiredHeadsetReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // A missing state extra defaults to 0 and so counts as unplugged.
                int state = intent.getIntExtra("state", 0);
                int microphone = intent.getIntExtra("microphone", 0);
                String name = intent.getStringExtra("name");
                OrcTrace.info("WiredHeadsetReceiver", "onReceive: a=" + intent.getAction() + ", s=" + (state == 0 ? "unplugged" : "plugged") + ", m=" + (microphone == 1 ? "mic" : "no mic") + ", n=" + name + ", sb=" + this.isInitialStickyBroadcast());
                // The initial sticky broadcast is skipped so that registering the receiver does
                // not trigger a route change on its own.
                if (!this.isInitialStickyBroadcast()) {
                    switch (state) {
                        case 0:
                            RtcAudioDeviceManager.this.updateAudioDeviceState(2, false);
                            break;
                        case 1:
                            // A plug report while the wired headset is already selected is
                            // ignored.
                            if (RtcAudioDeviceManager.this.selectedDevice != AudioDevice.WIRED_HEADSET) {
                                RtcAudioDeviceManager.this.updateAudioDeviceState(2, true);
                            }
                            break;
                        default:
                            OrcTrace.error("WiredHeadsetReceiver", "Invalid state");
                    }

                }
            }
        };
    }

    /**
     * Maps AudioManager mode values for logging. MODE_INVALID is the placeholder that
     * savedAudioMode holds before the constructor reads the real mode.
     */
    static String modeToString(int mode) {
        switch (mode) {
            case AudioManager.MODE_INVALID:
                return "MODE_INVALID";
            case AudioManager.MODE_CURRENT:
                return "MODE_CURRENT";
            case AudioManager.MODE_NORMAL:
                return "MODE_NORMAL";
            case AudioManager.MODE_RINGTONE:
                return "MODE_RINGTONE";
            case AudioManager.MODE_IN_CALL:
                return "MODE_IN_CALL";
            case AudioManager.MODE_IN_COMMUNICATION:
                return "MODE_IN_COMMUNICATION";
            default:
                return "Unknown:" + mode;
        }
    }

    /**
     * Calls the setter only when the value differs. It then logs the value read back afterwards,
     * which shows whether the platform accepted the change.
     */
    private void setSpeakerphoneOn(boolean on) {
        StringBuilder builder;
        if (this.audioManager.isSpeakerphoneOn() == on) {
            builder = new StringBuilder("setSpeakerphoneOn, Speaker is already ");
        } else {
            this.audioManager.setSpeakerphoneOn(on);
            builder = new StringBuilder("setSpeakerphoneOn ");
            builder.append(on).append(" ,result -> ");
            // Reuses the parameter to hold the read-back value for the log line.
            on = this.audioManager.isSpeakerphoneOn();
        }

        OrcTrace.info("RtcAudioDeviceManager", builder.append(on).toString());
    }

    /**
     * True when the profile proxy exists and lists at least one connected device. As a side effect
     * it stores the first device in connectedBluetoothDevice, so with several headsets only the
     * first is used.
     */
    private boolean isBluetoothAvailable() {
        boolean available = false;
        if (this.bluetoothHeadset != null) {
            List<BluetoothDevice> connectedDevices = this.bluetoothHeadset.getConnectedDevices();
            String message;
            if (connectedDevices.size() > 0) {
                this.connectedBluetoothDevice = connectedDevices.get(0);
                available = true;
                OrcTrace.debug("RtcAudioDeviceManager", "isBluetoothAvailable  - headset state = " + this.bluetoothHeadset.getConnectionState(this.connectedBluetoothDevice));
                OrcTrace.debug("RtcAudioDeviceManager", "isBluetoothAvailable  - headset address: " + this.connectedBluetoothDevice);
                message = "isBluetoothAvailable  - isConnected: true";
            } else {
                message = "isBluetoothAvailable  - connected devices is empty";
            }

            OrcTrace.debug("RtcAudioDeviceManager", message);
        }

        OrcTrace.info("RtcAudioDeviceManager", "isBluetoothAvailable  -> " + available);
        return available;
    }

    final void cancelBluetoothTimer() {
        OrcTrace.info("RtcAudioDeviceManager", "remove bluetooth timer");
        // Removes only the timeout task. The anonymous 5000 ms re-read runnables stay queued.
        this.handler.removeCallbacks(this.bluetoothTimeoutTask);
    }

    // event 1: bluetooth headset change, event 2: wired headset change
    final void updateAudioDeviceState(int event, boolean connected) {
        // Events 3 and 4 fall through both special branches and just re-read the current hardware
        // state. Event 4 comes from the delayed re-reads; event 3 comes from the profile listener
        // and setDefaultAudioDevice.
        OrcTrace.info("RtcAudioDeviceManager", "updateAudioDeviceState -> " + event + "#" + connected);
        boolean wiredHeadsetOn = this.audioManager.isWiredHeadsetOn();
        boolean bluetoothAvailable = this.isBluetoothAvailable();
        // Without telephony hardware the earpiece is never offered.
        boolean hasTelephony = this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (event == 1) {
            // If a connect event arrives before the profile lists the device, the current route
            // set is kept and the state is re-read as event 4 after 5000 ms.
            if (connected) {
                if (!bluetoothAvailable) {
                    OrcTrace.info("RtcAudioDeviceManager", "isBluetoothAvailable not equal event, delay do action");
                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            RtcAudioDeviceManager.this.updateAudioDeviceState(4, false);
                        }
                    }, 5000L);
                    return;
                }
            } else {
                // A Bluetooth disconnect or timeout drops Bluetooth even if the profile still
                // lists the device. Example: the 6000 ms timeout passes event 1 with false, so
                // routing falls back to a headset, the default or the speaker.
                bluetoothAvailable = false;
            }
        }

        // On a wired plug event the earpiece is dropped from the set. While AudioManager does not
        // yet report the headset on, the state is re-read in 5000 ms instead.
        if (event == 2 && connected) {
            if (!wiredHeadsetOn) {
                OrcTrace.info("RtcAudioDeviceManager", "isWiredHeadsetOn not equal event, delay do action");
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        RtcAudioDeviceManager.this.updateAudioDeviceState(4, false);
                    }
                }, 5000L);
                return;
            }
            // The earpiece is dropped only on this plug event. A later event 3 or 4 with the
            // headset still on re-adds it, because hasTelephony is read fresh each call.
            hasTelephony = false;
        }

        // The set is rebuilt from scratch each time, and SPEAKER_PHONE is always added. The set is
        // never empty, and its size is 2 exactly when one other route exists. A delayed re-read
        // above keeps the current set until then.
        this.audioDevices.clear();
        if (wiredHeadsetOn) {
            this.audioDevices.add(AudioDevice.WIRED_HEADSET);
        }

        if (bluetoothAvailable) {
            this.audioDevices.add(AudioDevice.BLUETOOTH_HEADSET);
        }

        if (hasTelephony) {
            this.audioDevices.add(AudioDevice.EARPIECE);
        }

        this.audioDevices.add(AudioDevice.SPEAKER_PHONE);
        OrcTrace.info("RtcAudioDeviceManager", "audioDevices: " + this.audioDevices);
        // Priority is wired headset, then Bluetooth, then the default. Example: with both a wired
        // and a Bluetooth headset present, WIRED_HEADSET is chosen.
        AudioDevice preferredDevice = this.defaultAudioDevice;
        if (wiredHeadsetOn) {
            preferredDevice = AudioDevice.WIRED_HEADSET;
        } else if (bluetoothAvailable) {
            preferredDevice = AudioDevice.BLUETOOTH_HEADSET;
        }

        // Falls back to the speaker when the preferred route is absent. Example: a default of
        // EARPIECE on a device without telephony yields SPEAKER_PHONE.
        this.setAudioDevice(!this.audioDevices.contains(preferredDevice) ? AudioDevice.SPEAKER_PHONE : preferredDevice);
    }

    /**
     * Non-Bluetooth routes turn SCO off before setting the speakerphone. Bluetooth turns the
     * speaker off first and then starts SCO, and it can fail and recurse to a fallback route.
     */
    final void setAudioDevice(AudioDevice device) {
        OrcTrace.info("RtcAudioDeviceManager", "setAudioDevice(device=" + device + ")");
        AudioDevice previousDevice = this.selectedDevice;
        boolean success;
        switch (device) {
            case SPEAKER_PHONE:
                this.turnOnOffBluetooth(false);
                this.setSpeakerphoneOn(true);
                this.selectedDevice = AudioDevice.SPEAKER_PHONE;
                success = true;
                break;
            case EARPIECE:
                this.turnOnOffBluetooth(false);
                this.setSpeakerphoneOn(false);
                this.selectedDevice = AudioDevice.EARPIECE;
                success = true;
                break;
            case WIRED_HEADSET:
                this.turnOnOffBluetooth(false);
                this.setSpeakerphoneOn(false);
                this.selectedDevice = AudioDevice.WIRED_HEADSET;
                success = true;
                break;
            case BLUETOOTH_HEADSET:
                this.setSpeakerphoneOn(false);
                success = this.turnOnOffBluetooth(true);
                if (success) {
                    this.selectedDevice = AudioDevice.BLUETOOTH_HEADSET;
                } else {
                    // The fallback is the current selection, or the default when nothing has been
                    // selected yet. Example: a first Bluetooth attempt that fails with the default
                    // EARPIECE becomes setAudioDevice(EARPIECE).
                    AudioDevice fallbackDevice;
                    if (this.selectedDevice != null) {
                        fallbackDevice = this.selectedDevice;
                    } else {
                        fallbackDevice = this.defaultAudioDevice;
                    }

                    // The recursive call does its own notification. This outer call sees success
                    // false and skips the block below.
                    this.setAudioDevice(fallbackDevice);
                }
                break;
            default:
                Log.e("RtcAudioDeviceManager", "Invalid audio device selection");
                success = true;
        }

        // Runs only on a real change. It records the route, starts proximity tracking when exactly
        // two routes exist (stopping it otherwise) and then notifies the observer.
        if (success && previousDevice != device) {
            this.selectedDevice = device;
            OrcTrace.debug("RtcAudioDeviceManager", "onAudioManagerChangedState: devices=" + this.audioDevices + ", selected=" + this.selectedDevice);
            // Starts tracking inline, setting the proximity manager's own flags so that
            // stopTracking can undo each step.
            if (this.audioDevices.size() == 2) {
                CallProximityManager proximity = this.proximityManager;
                OrcTrace.info("CallProximityManager", "start tracking");
                // The proximity sensor exists only when no proximity wake lock was created. The
                // sensor is registered at most once, guarded by sensorRegistered.
                if (proximity.proximitySensor != null && !proximity.sensorRegistered) {
                    proximity.initialEvent = true;
                    Log.d("CallProximityManager", "Register sensor");
                    // initialEvent is set so the first reading after registering is skipped.
                    proximity.sensorManager.registerListener(proximity, proximity.proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                    proximity.sensorRegistered = true;
                }

                // Enabling the accelerometer resets its orientation state, so it is done only when
                // it is not already enabled.
                if (!proximity.accelerometerEnabled) {
                    proximity.orientationListener.enable(true);
                    proximity.accelerometerEnabled = true;
                }

                // Present only on API 21+. With a null handler, display callbacks arrive on the
                // calling thread's looper.
                if (proximity.displayListener != null) {
                    proximity.displayListener.displayManager.registerDisplayListener(proximity.displayListener, null);
                }
            } else {
                this.proximityManager.stopTracking();
            }

            if (this.observer != null) {
                this.observer.onAudioDeviceChanged();
            }
        }

    }

    /**
     * true selects SPEAKER_PHONE and false selects EARPIECE. The routes are then re-read as event
     * 3, so a connected headset still takes priority over the new default.
     */
    public final void setDefaultAudioDevice(boolean speakerphone) {
        OrcTrace.info("RtcAudioDeviceManager", "set default audio device speaker :" + speakerphone);
        this.defaultDeviceOverridden.set(true);
        this.defaultAudioDevice = speakerphone ? AudioDevice.SPEAKER_PHONE : AudioDevice.EARPIECE;
        this.updateAudioDeviceState(3, false);
    }

    /**
     * Teardown order: cancel timers, unregister the receivers, stop SCO and close the profile
     * proxy, stop proximity, then restore mute, speakerphone and mode, and abandon audio focus.
     */
    public final void close() {
        OrcTrace.info("RtcAudioDeviceManager", "close");
        if (this.started) {
            this.cancelBluetoothTimer();
            // The 5000 ms route retries posted by updateAudioDeviceState are dropped too.
            this.handler.removeCallbacksAndMessages(null);
            if (this.wiredHeadsetReceiverRegistered) {
                OrcTrace.info("RtcAudioDeviceManager", "unregister wired headset receiver");
                this.context.unregisterReceiver(this.wiredHeadsetReceiver);
                this.wiredHeadsetReceiverRegistered = false;
            }

            // Both receivers are dropped even if they were never registered.
            this.wiredHeadsetReceiver = null;
            if (this.bluetoothReceiverRegistered) {
                OrcTrace.info("RtcAudioDeviceManager", "unregister bluetooth headset  receiver");
                this.context.unregisterReceiver(this.bluetoothReceiver);
                this.bluetoothReceiverRegistered = false;
            }

            this.bluetoothReceiver = null;
            if (this.bluetoothHeadset != null) {
                // SCO is stopped while the proxy still exists, because the virtual-call stop path
                // invokes a method on bluetoothHeadset.
                this.turnOnOffBluetooth(false);
                this.bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, this.bluetoothHeadset);
                this.bluetoothHeadset = null;
            }

            if (this.proximityManager != null) {
                // stopTracking releases the wake lock, and outside display-listener mode that
                // reports far through the callback.
                this.proximityManager.stopTracking();
                this.proximityManager = null;
            }

            // The saved values are written back in the reverse of how they were read: mute, then
            // speakerphone, then mode.
            this.setMicrophoneMute(this.savedMicrophoneMute);
            this.setSpeakerphoneOn(this.savedSpeakerphoneOn);
            this.audioManager.setMode(this.savedAudioMode);
            OrcTrace.info("RtcAudioDeviceManager", "restore media state[Mode:" + modeToString(this.savedAudioMode) + ", MicrophoneMute:" + this.savedMicrophoneMute + ", SpeakerphoneOn:" + this.savedSpeakerphoneOn + "]");
            this.audioManager.abandonAudioFocus(null);
            this.started = false;
        }
    }

    final void setMicrophoneMute(boolean mute) {
        // Skips the platform call when the mute state already matches.
        if (this.audioManager.isMicrophoneMute() != mute) {
            this.audioManager.setMicrophoneMute(mute);
        }
    }

    /**
     * True only when the first connected headset reports active SCO audio. An absent proxy or an
     * empty list gives false.
     */
    final boolean isBluetoothAudioConnected() {
        String message;
        if (this.bluetoothHeadset == null) {
            message = "isBluetoothAudioConnected: -> false (BluetoothHeadset is null)";
        } else {
            List<BluetoothDevice> connectedDevices = this.bluetoothHeadset.getConnectedDevices();
            if (!connectedDevices.isEmpty()) {
                this.connectedBluetoothDevice = connectedDevices.get(0);
                boolean audioConnected = this.bluetoothHeadset.isAudioConnected(this.connectedBluetoothDevice);
                OrcTrace.info("RtcAudioDeviceManager", "isBluetoothAudioConnected: " + this.connectedBluetoothDevice.getName() + " -> isAudioOn = " + audioConnected);
                return audioConnected;
            }

            message = "isBluetoothAudioConnected: -> false (ConnectedDevices is empty)";
        }

        OrcTrace.info("RtcAudioDeviceManager", message);
        return false;
    }

    /**
     * Turning on with audio already connected does nothing and returns true without a timer.
     * Turning off with audio not connected does nothing. Turning off with no Bluetooth available
     * returns false.
     */
    final boolean turnOnOffBluetooth(boolean on) {
        boolean available = this.isBluetoothAvailable();
        boolean result = true;
        if (available) {
            boolean audioConnected = this.isBluetoothAudioConnected();
            if (on) {
                if (!audioConnected) {
                    // Tries the reflective virtual voice call first. It falls back to
                    // AudioManager.startBluetoothSco when the method is null or the invoke throws.
                    this.scoStartedDirectly = false;
                    if (startScoUsingVirtualVoiceCallMethod == null) {
                        this.scoStartedDirectly = true;
                    } else {
                        try {
                            startScoUsingVirtualVoiceCallMethod.invoke(this.bluetoothHeadset, this.connectedBluetoothDevice);
                            OrcTrace.info("RtcAudioDeviceManager", "start BluetoothSco using virtual voice call");
                        } catch (Exception e) {
                            OrcTrace.error("RtcAudioDeviceManager", "start sco using virtual voice call error, fallback!");
                            this.scoStartedDirectly = true;
                        }
                    }

                    if (this.scoStartedDirectly) {
                        OrcTrace.info("RtcAudioDeviceManager", "start BluetoothSco");

                        try {
                            this.audioManager.startBluetoothSco();
                        } catch (Exception e) {
                            OrcTrace.info("RtcAudioDeviceManager", "start BluetoothSco exception:" + e.getMessage());
                            result = false;
                        }
                    }

                    // The 6000 ms timeout is armed only when the start did not throw. A failed
                    // direct start returns false, and setAudioDevice then falls back.
                    if (result) {
                        OrcTrace.info("RtcAudioDeviceManager", "add bluetooth timer");
                        this.handler.postDelayed(this.bluetoothTimeoutTask, 6000L);
                    }
                }
            } else if (audioConnected) {
                // The timer is cancelled before stopping so that the timeout cannot fire against a
                // deliberate shutdown.
                this.cancelBluetoothTimer();
                if (this.scoStartedDirectly) {
                    OrcTrace.info("RtcAudioDeviceManager", "stop BluetoothSco");

                    try {
                        this.audioManager.stopBluetoothSco();
                    } catch (Exception e) {
                        OrcTrace.info("RtcAudioDeviceManager", "stop BluetoothSco exception:" + e.getMessage());
                        result = false;
                    }
                } else {
                    try {
                        // A failure here is only logged and leaves the result true.
                        stopScoUsingVirtualVoiceCallMethod.invoke(this.bluetoothHeadset, this.connectedBluetoothDevice);
                        OrcTrace.info("RtcAudioDeviceManager", "stop BluetoothSco using virtual voice call");
                    } catch (Exception e) {
                        OrcTrace.error("RtcAudioDeviceManager", "stop sco using virtual voice call error");
                    }
                }
            }
        } else if (!on) {
            // Turning off with no Bluetooth available reports false.
            result = false;
        } else {
            OrcTrace.error("RtcAudioDeviceManager", "Asking to turn on bluetooth, but there is no bluetooth available.");
        }

        OrcTrace.info("RtcAudioDeviceManager", "turnOnOffBluetooth " + on + " result: " + result);
        return result;
    }

    /**
     * Picks the call audio mode: MODE_IN_COMMUNICATION by default, MODE_IN_CALL for the listed
     * models.
     */
    static final class AudioDeviceCompatibility {
        /**
         * Starts as MODE_IN_COMMUNICATION; the constructor may replace it with MODE_IN_CALL.
         */
        int audioMode = AudioManager.MODE_IN_COMMUNICATION;

        AudioDeviceCompatibility() {
            OrcTrace.debug("AudioDeviceCompatibility", "AudioDeviceCompatibility ctor");
            this.audioMode = AudioManager.MODE_IN_COMMUNICATION;
            // && binds tighter than ||, so each manufacturer check pairs only with the model
            // checks beside it. Models such as "MI 3C", "SM701", "A0001" and the XT ones match on
            // model alone, with any manufacturer.
            if (Build.MODEL.equalsIgnoreCase("MI 3C") || Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && (Build.MODEL.equalsIgnoreCase("HUAWEI G510-0010") || Build.MODEL.equalsIgnoreCase("HUAWEI A199")) || Build.MANUFACTURER.equalsIgnoreCase("HTC") && Build.MODEL.equalsIgnoreCase("HTC_D820u") || Build.MANUFACTURER.equalsIgnoreCase("LENOVO") && (Build.MODEL.equalsIgnoreCase("Lenovo S860e") || Build.MODEL.equalsIgnoreCase("Lenovo A750e")) || Build.MANUFACTURER.equalsIgnoreCase("YuLong") && Build.MODEL.equals("9070") || Build.MODEL.equals("SM701") || Build.MODEL.equalsIgnoreCase("A0001") || Build.MODEL.equalsIgnoreCase("XT1058") || Build.MODEL.equalsIgnoreCase("XT1053") || Build.MODEL.equalsIgnoreCase("XT1060")) {
                this.audioMode = AudioManager.MODE_IN_CALL;
            }

        }
    }

    /**
     * Detects near through one of two sources: a proximity wake lock held while the phone is
     * upright per the accelerometer, or the proximity sensor when no wake lock exists. On API 21+
     * display on/off changes report near/far, and the orientation path then stops reporting.
     */
    private static final class CallProximityManager implements SensorEventListener, AccelerometerListener.OrientationCallback {
        boolean sensorRegistered = false;
        boolean initialEvent = true;
        ProximityCallback callback = null;
        private PowerManager powerManager;
        private boolean wakeLockAcquired = false;
        private PowerManager.WakeLock proximityWakeLock;
        boolean accelerometerEnabled = false;
        SensorManager sensorManager;
        Sensor proximitySensor;
        /**
         * Passed to the reflective release when the phone lies flat. Per the platform flag, the
         * screen then stays off until the proximity sensor no longer sees an object.
         */
        private int releaseFlag = PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY;
        /**
         * Static cache of the hidden release(int) method, looked up once for all instances.
         */
        private static Method releaseMethod;
        AccelerometerListener orientationListener;
        private int orientation;
        ProximityDisplayListener displayListener;
        private boolean useDisplayListener = false;

        CallProximityManager(Context context, ProximityCallback callback) {
            OrcTrace.debug("CallProximityManager", "CallProximityManager ctor");
            this.callback = callback;
            this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            this.orientationListener = new AccelerometerListener(context, this);
            if (SdkVersion.isAtLeast(21)) {
                // useDisplayListener makes the display listener the only source of near/far
                // reports. Orientation changes then only acquire or release the wake lock.
                this.displayListener = new ProximityDisplayListener((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE));
                this.useDisplayListener = true;
            }

            if (this.powerManager != null) {
                // the proximity wake lock is only reachable through reflection
                try {
                    // Reads the hidden wake-lock level and checks support. On API 17+ it uses
                    // isWakeLockLevelSupported; below that it tests the level against the
                    // supported-flags bitmask. Any reflection failure leaves proximityWakeLock
                    // null, which selects the sensor path.
                    int wakeLockLevel = (Integer) PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").get(null);
                    boolean supported;
                    if (SdkVersion.isAtLeast(17)) {
                        supported = (Boolean) this.powerManager.getClass().getDeclaredMethod("isWakeLockLevelSupported", Integer.TYPE).invoke(this.powerManager, wakeLockLevel);
                        OrcTrace.debug("CallProximityManager", "Use 4.2 detection way for proximity sensor detection. Result is " + supported);
                    } else {
                        int supportedFlags = (Integer) this.powerManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags").invoke(this.powerManager);
                        OrcTrace.debug("CallProximityManager", "Proximity flags supported : " + supportedFlags);
                        supported = (supportedFlags & wakeLockLevel) != 0;
                    }

                    if (supported) {
                        OrcTrace.debug("CallProximityManager", "We can use native screen locker !!");
                        this.proximityWakeLock = this.powerManager.newWakeLock(wakeLockLevel, "com.netease.nrtc.CallProximity");
                        // Not reference counted, so one release undoes any number of acquires.
                        // That matches the single wakeLockAcquired flag.
                        this.proximityWakeLock.setReferenceCounted(false);
                    }
                } catch (Exception e) {
                    OrcTrace.info("CallProximityManager", "Impossible to get power manager supported wake lock flags ");
                }

                if (releaseMethod == null) {
                    try {
                        // When no wake lock was created, getClass throws here. The exception is
                        // caught and releaseMethod stays null.
                        releaseMethod = this.proximityWakeLock.getClass().getDeclaredMethod("release", Integer.TYPE);
                    } catch (Exception e) {
                        OrcTrace.info("CallProximityManager", "Impossible to get power manager release with it");
                    }
                }
            }

            if (this.proximityWakeLock == null) {
                // The proximity sensor is only used when no wake lock exists. On a device with
                // neither, proximity is never detected.
                this.proximitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }

        }

        /**
         * Prefers the flagged release. If that method is absent or fails, it falls back to the
         * plain release. Outside display-listener mode it reports far even when no wake lock was
         * held.
         */
        private void releaseWakeLock(int flags) {
            if (this.proximityWakeLock != null && this.wakeLockAcquired) {
                boolean released = true;
                if (releaseMethod != null) {
                    try {
                        releaseMethod.invoke(this.proximityWakeLock, flags);
                    } catch (Exception e) {
                        OrcTrace.info("CallProximityManager", "Error calling new release method " + e);
                        released = false;
                    }
                } else {
                    released = false;
                }

                if (!released) {
                    this.proximityWakeLock.release();
                }

                this.wakeLockAcquired = false;
            }

            if (this.callback != null && !this.useDisplayListener) {
                this.callback.onNearStateChanged(false);
            }

        }

        /**
         * Undoes the start steps done in setAudioDevice. releaseWakeLock(0) reports far, which
         * through the callback may move the route back to the speaker.
         */
        final void stopTracking() {
            OrcTrace.info("CallProximityManager", "stop tracking");
            if (this.proximitySensor != null && this.sensorRegistered) {
                this.sensorRegistered = false;
                this.sensorManager.unregisterListener(this);
                OrcTrace.debug("CallProximityManager", "Unregister to sensor is done !!!");
            }

            if (this.accelerometerEnabled) {
                this.orientationListener.enable(false);
                this.accelerometerEnabled = false;
            }

            this.releaseWakeLock(0);
            if (this.displayListener != null) {
                this.displayListener.displayManager.unregisterDisplayListener(this.displayListener);
            }

        }

        @Override
        public final void onOrientationChanged(int orientation) {
            this.orientation = orientation;
            boolean horizontal = this.orientation == 2;
            boolean enabled;
            if (this.callback != null) {
                enabled = this.callback.isEnabled();
            } else {
                enabled = false;
            }

            OrcTrace.debug("CallProximityManager", "Horizontal : " + horizontal + " and activate for calls " + enabled);
            // Unknown orientation 0 counts as not horizontal, so it is treated like vertical.
            if (enabled && !horizontal) {
                if (this.proximityWakeLock != null && !this.wakeLockAcquired) {
                    this.proximityWakeLock.acquire();
                    this.wakeLockAcquired = true;
                }

                if (this.callback != null && !this.useDisplayListener) {
                    this.callback.onNearStateChanged(true);
                }
            } else {
                // Disabled-but-upright releases with flag 0. Horizontal releases with the
                // wait-for-no-proximity flag.
                this.releaseWakeLock(horizontal ? this.releaseFlag : 0);
            }

        }

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public final void onSensorChanged(SensorEvent event) {
            // The first reading after each registration is skipped, because initialEvent is set
            // just before registering.
            if (this.sensorRegistered && !this.initialEvent) {
                float distance = event.values[0];
                // Near means a distance from 0 inclusive up to 5 exclusive that is also below the
                // sensor's maximum range. Example: with a maximum range of 8, a reading of 3 is
                // near and 8 is far. With a maximum range of 1, a reading of 1 is far.
                boolean near = distance >= 0.0F && distance < 5.0F && distance < event.sensor.getMaximumRange();

                OrcTrace.debug("CallProximityManager", "Distance is now " + distance);
                // A disabled callback turns every reading into a far report.
                if (this.callback != null && this.callback.isEnabled() && near) {
                    if (this.callback != null) {
                        this.callback.onNearStateChanged(true);
                    }
                } else if (this.callback != null) {
                    this.callback.onNearStateChanged(false);
                }
            }

            if (this.initialEvent) {
                this.initialEvent = false;
            }

        }

        @TargetApi(21)
        final class ProximityDisplayListener implements DisplayManager.DisplayListener {
            DisplayManager displayManager;
            private boolean displayOn = true;

            ProximityDisplayListener(DisplayManager displayManager) {
                OrcTrace.debug("CallProximityManager", "ProximityDisplayListener ctor");
                this.displayManager = displayManager;
            }

            @Override
            public final void onDisplayAdded(int displayId) {
            }

            @Override
            public final void onDisplayRemoved(int displayId) {
            }

            @Override
            public final void onDisplayChanged(int displayId) {
                // Only the default display is watched. A change is reported only when on or off
                // actually flips.
                if (displayId == Display.DEFAULT_DISPLAY) {
                    // Any state other than STATE_OFF, such as dozing, counts as on.
                    boolean on = this.displayManager.getDisplay(displayId).getState() != Display.STATE_OFF;

                    if (on != this.displayOn) {
                        this.displayOn = on;
                        OrcTrace.info("CallProximityManager", "isDisplayOn: " + this.displayOn);
                        // Screen off disables the accelerometer and reports near. Screen on
                        // re-enables it and reports far.
                        orientationListener.enable(this.displayOn);
                        if (callback != null) {
                            callback.onNearStateChanged(!this.displayOn);
                        }

                    }
                }
            }
        }

        /**
         * Implemented in the outer constructor. isEnabled mirrors proximityEnabled.
         */
        interface ProximityCallback {
            void onNearStateChanged(boolean near);

            boolean isEnabled();
        }
    }

    /**
     * Debounces accelerometer tilt into an orientation of 1 (vertical) or 2 (horizontal). The
     * orientation is delivered to the callback through handler message 1234: 100 ms after a
     * vertical reading, 500 ms after a horizontal one.
     */
    private static final class AccelerometerListener {
        private SensorManager sensorManager;
        private Sensor accelerometer;
        OrientationCallback callback;
        /**
         * orientation is the last committed value and pendingOrientation the queued one. 0 means
         * none, and enable(true) resets both to 0.
         */
        int orientation;
        int pendingOrientation;
        SensorEventListener sensorListener = new SensorEventListener() {
            @Override
            public final void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public final void onSensorChanged(SensorEvent event) {
                double x = event.values[0];
                double y = event.values[1];
                float[] values = event.values;
                // Readings with any axis exactly zero are dropped before classifying.
                if (x == 0.0D || y == 0.0D || values[2] == 0.0D) {
                    return;
                }

                // 1 = vertical, 2 = horizontal
                int newOrientation = 2;
                // Computes the angle between gravity and the device's z axis in degrees. Example:
                // lying flat with x=0.1, y=0.1, z=9.8 gives about 1°, so horizontal. Held up with
                // x=0.5, y=9.8, z=1 gives about 84°, so vertical.
                if (Math.atan2(Math.sqrt(x * x + y * y), values[2]) * 180.0D / Math.PI > 50.0D) {
                    newOrientation = 1;
                }

                synchronized (AccelerometerListener.this) {
                    // A repeat of the already queued orientation leaves its timer running. Any
                    // other value cancels the queued message first.
                    if (pendingOrientation == newOrientation) {
                        return;
                    }

                    handler.removeMessages(1234);
                    // Queues a change only when the reading differs from the committed
                    // orientation. A bounce back to the committed value just clears
                    // pendingOrientation.
                    if (orientation != newOrientation) {
                        pendingOrientation = newOrientation;
                        Message message = handler.obtainMessage(1234);
                        int delay = newOrientation == 1 ? 100 : 500;
                        handler.sendMessageDelayed(message, delay);
                    } else {
                        pendingOrientation = 0;
                    }
                }
            }
        };
        /**
         * Created with no looper argument, so it is bound to the looper of the thread that
         * constructs this listener.
         */
        Handler handler = new OrientationHandler(this);

        /**
         * Enabling resets the committed and pending orientation to 0 and registers the sensor.
         * Disabling unregisters it and drops any queued orientation message.
         */
        public final void enable(boolean enable) {
            OrcTrace.debug("AccelerometerListener", "enable(" + enable + ")");
            synchronized (this) {
                if (enable) {
                    this.orientation = 0;
                    this.pendingOrientation = 0;
                    this.sensorManager.registerListener(this.sensorListener, this.accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                } else {
                    this.sensorManager.unregisterListener(this.sensorListener);
                    this.handler.removeMessages(1234);
                }

            }
        }

        AccelerometerListener(Context context, OrientationCallback callback) {
            OrcTrace.debug("AccelerometerListener", "AccelerometerListener ctor");
            this.callback = callback;
            this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        /**
         * Holds its owner weakly. If the listener has been collected, a queued message is simply
         * dropped.
         */
        private static final class OrientationHandler extends Handler {
            final Object lock = new Object();
            WeakReference<AccelerometerListener> owner;

            OrientationHandler(AccelerometerListener owner) {
                this.owner = new WeakReference<>(owner);
            }

            @Override
            public final void handleMessage(Message message) {
                AccelerometerListener listener = this.owner.get();
                if (listener != null) {
                    switch (message.what) {
                        case 1234:
                            synchronized (this.lock) {
                                // Commits the pending orientation, then reports it. Its label
                                // falls back to "unknown" for 0.
                                listener.orientation = listener.pendingOrientation;
                                String name;
                                if (listener.orientation == 2) {
                                    name = "horizontal";
                                } else if (listener.orientation == 1) {
                                    name = "vertical";
                                } else {
                                    name = "unknown";
                                }

                                OrcTrace.debug("AccelerometerListener", "orientation: " + name);
                                listener.callback.onOrientationChanged(listener.orientation);
                            }
                    }
                }

            }
        }

        interface OrientationCallback {
            void onOrientationChanged(int orientation);
        }
    }

    /**
     * Called after the selected route changes, from setAudioDevice's change branch only.
     */
    public interface AudioDeviceObserver {
        void onAudioDeviceChanged();
    }

    /**
     * The routes that updateAudioDeviceState can offer and setAudioDevice can select.
     */
    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH_HEADSET
    }
}
