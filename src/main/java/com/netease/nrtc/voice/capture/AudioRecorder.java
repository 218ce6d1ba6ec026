/*
 * Captures mono 16-bit PCM from the voice-communication source at the sample rate given by
 * AudioParams, handing each 10 ms buffer to a data callback on a dedicated thread. startRecording
 * creates and starts an AudioRecord through initRecording, which also attaches the platform
 * effects from AudioEffects, then launches RecordThread and a watchdog. stopRecording joins the
 * thread and releases the effects and the recorder, and it must run before a new session can
 * start, because startRecording returns early while a recorder exists. Listener events are posted
 * to the main looper, where the watchdog also checks the frames the record thread counts to detect
 * a stalled recorder. The setXxxEnabled methods store requests for hardware effects, which apply
 * when the next session opens.
 */
package com.netease.nrtc.voice.capture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.AudioParams;
import com.netease.nrtc.util.Permissions;
import com.netease.nrtc.util.thread.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controller of AudioRecord.
 */
public final class AudioRecorder {

    private final static String TAG = "RtcAudioRecord_J";

    private final static String EFFECTS_TAG = "RtcAudioEffects_J";

    /**
     * Every listener callback and every watchdog tick goes through this main-looper handler, so
     * the listener is called on the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    /**
     * Current sink for buffers; stopRecording clears it, and startRecording restores it from
     * registeredDataCallback, the constructor's value.
     */
    AudioDataCallback dataCallback;
    private final AudioDataCallback registeredDataCallback;
    AudioRecordListener eventCallback;
    AudioRecord audioRecord;
    private AudioEffects audioEffects;
    private RecordThread recordThread;
    /**
     * Holds one 10 ms chunk; initRecording sizes it, and every read reuses it.
     */
    byte[] buffer;
    FrameCounter frameCounter = new FrameCounter();
    /**
     * Number of consecutive watchdog ticks that saw no frames; it resets on any frame and at each
     * start.
     */
    private int stalledCount = 0;
    private final Runnable freezeWatchdog = new Runnable() {
        @Override
        public final void run() {
            // Takes the frames counted since the last tick and zeroes the counter. With a 2000 ms
            // interval, stalledCount * 2000 > 6000 first holds on the fourth empty tick in a row
            // (8000 > 6000), so a freeze is reported after about 8 s without data and the watchdog
            // stops rescheduling itself. Without a listener, it keeps ticking and never reports.
            int count = frameCounter.count;
            frameCounter.count = 0;
            if (count == 0) {
                stalledCount++;
                if (stalledCount * FREEZE_WATCHDOG_INTERVAL_MILLIS > 6000 && eventCallback != null) {
                    OrcTrace.error(TAG, "Recorder freezed.");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AudioRecorder.this.eventCallback.onRecordFrozen("Recorder freezed.");
                        }
                    });
                    return;
                }
            } else {
                stalledCount = 0;
            }

            handler.postDelayed(this, FREEZE_WATCHDOG_INTERVAL_MILLIS);
        }
    };

    private static final int FREEZE_WATCHDOG_INTERVAL_MILLIS = 2000;


    /**
     * A null AudioEffects (below API 16) makes initRecording skip the effects and the
     * setXxxEnabled methods return false.
     */
    public AudioRecorder(Context context, AudioDataCallback dataCallback, AudioRecordListener eventCallback) {
        this.context = context;
        this.audioEffects = AudioEffects.create();
        this.dataCallback = dataCallback;
        this.registeredDataCallback = dataCallback;
        this.eventCallback = eventCallback;
    }

    /**
     * @param sampleRate 采样率
     * @return frames需要采集10ms的数据
     */
    @SuppressLint("NewApi")
    private int initRecording(int sampleRate) {
        OrcTrace.info(TAG, "initRecording(sampleRate=" + sampleRate + ", channels=" + 1 + ")");
        if (!Permissions.hasRecordAudioPermission(context)) {
            OrcTrace.error(TAG, "RECORD_AUDIO permission is missing");
            return -1;
        } else if (this.audioRecord != null) {
            OrcTrace.error(TAG, "InitRecording() called twice without StopRecording()");
            return -1;
        } else {
            // 采用采样率，则10ms frames为采样率的1/100
            int frames = sampleRate / 100;
            // 采样位数 * frames * 声道数(1) / 8
            this.buffer = new byte[frames * 2 * 1];

            // 缓存大小
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize reports an unsupported configuration through these error codes.
            if (bufferSize != AudioRecord.ERROR && bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                // E.g. at 48000 Hz there are 480 frames and a 960-byte read buffer, and the
                // AudioRecord buffer is twice the platform minimum but never smaller than one read
                // buffer.
                int minBufferSize = Math.max(2 * bufferSize, this.buffer.length);

                try {
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                } catch (IllegalArgumentException e) {
                    OrcTrace.error(TAG, e.getMessage());
                    return -1;
                }

                // Effects are attached only once the recorder is initialized, using its session
                // id.
                if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    if (audioEffects != null) {
                        audioEffects.enableEffects(audioRecord.getAudioSessionId());
                    }

                    // The frame count per 10 ms is returned, and the caller only checks that it is
                    // positive.
                    return frames;
                }
                OrcTrace.error(TAG, "Failed to create a new AudioRecord instance");
                // Releasing and nulling the recorder keeps the "called twice" check from blocking
                // the next attempt.
                audioRecord.release();
                audioRecord = null;
                return -1;
            }
            OrcTrace.error(TAG, "AudioRecord.getMinBufferSize failed: " + bufferSize);
            return -1;
        }
    }


    /**
     * Returns true without re-initializing if a recorder already exists. If only a thread is left
     * over, it is asked to stop but not joined. Callbacks are posted to the main looper in this
     * order: preparing, then started or error; a recorder that was created but fails to start is
     * released through stopRecording first, which posts stopped before the error.
     */
    public synchronized boolean startRecording() {
        OrcTrace.info(TAG, "startRecording");
        // An existing recorder means a session is live, so this reports success without touching
        // it.
        if (this.audioRecord != null) {
            OrcTrace.error(TAG, "Audio recorder is already running");
            return true;
        }else if (this.recordThread != null) {
            recordThread.requestStop();
            OrcTrace.error(TAG, "Audio thread is already running");
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
            if (eventCallback != null) {
                eventCallback.onRecordPreparing();
            }
            }
        });

        // 初始化
        int frames = initRecording(AudioParams.get(context).sampleRate);
        // initRecording leaves audioRecord null on every failure, so nothing needs releasing
        // before the error is reported.
        if (frames <= 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                if (eventCallback != null) {
                    eventCallback.onRecordError("init audio recorder error");
                }
                }
            });
            return false;
        } else {
            try {
                audioRecord.startRecording();
            } catch (IllegalStateException e) {
                OrcTrace.error(TAG, "AudioRecord.startRecording failed: " + e.getMessage());
                // stopRecording releases the effects and the recorder created by initRecording, so
                // a later start passes the audioRecord check.
                stopRecording();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    if (eventCallback != null) {
                        eventCallback.onRecordError("start audio recorder error");
                    }
                    }
                });
                return false;
            }

            // startRecording can return without throwing yet leave the recorder idle, so the state
            // is checked as well.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                OrcTrace.error(TAG, "AudioRecord.startRecording failed");
                stopRecording();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    if (eventCallback != null) {
                        eventCallback.onRecordError("start audio recorder error");
                    }
                    }
                });
                return false;
            } else {

                // Restores the sink cleared by the previous stopRecording before the thread can
                // read it.
                dataCallback = registeredDataCallback;
                stalledCount = 0;
                // The thread starts only after the recorder reports recording, because
                // RecordThread exits at once otherwise.
                recordThread = new RecordThread("AudioRecordJavaThread");
                recordThread.start();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    if (eventCallback != null) {
                        eventCallback.onRecordStarted();
                    }
                    }
                });

                // The first watchdog tick comes one interval after start. stalledCount was reset
                // above, so empty ticks from an earlier session don't count.
                handler.postDelayed(freezeWatchdog, FREEZE_WATCHDOG_INTERVAL_MILLIS);
                return true;
            }
        }
    }

    /**
     * 客户应用侧控制是否使用AEC，默认不使用
     */
    public synchronized boolean setAecEnabled(boolean enable) {
        // Returns true only when the request is stored. It fails when effects are unsupported or
        // hardware AEC should not be used, and in the second case it also clears the request.
        // While an effect object exists (from initRecording to stopRecording), only the current
        // value is accepted; e.g. with aecRequested true, a call with true returns true and a call
        // with false returns false.
        if (this.audioEffects == null) {
            OrcTrace.error(TAG, "Platform built-in AEC is not supported on this platform");
            return false;
        }
        AudioEffects effects = this.audioEffects;
        OrcTrace.info(EFFECTS_TAG, "set platform built-in AEC -> " + enable);
        if (!AudioEffects.shouldUseHwAec()) {
            OrcTrace.info(EFFECTS_TAG, "Platform AEC is not supported");
            effects.aecRequested = false;
            return false;
        }
        // 录音过程中不允许修改状态
        if (effects.aecEffect != null && enable != effects.aecRequested) {
            OrcTrace.info(EFFECTS_TAG, "Platform AEC state can't be modified while recording");
            return false;
        }
        effects.aecRequested = enable;
        return true;
    }

    /**
     * Stops the inner thread loop and waits for it to finish
     *
     * @see AudioRecord#stop()
     */
    public synchronized void stopRecording() {
        OrcTrace.info(TAG, "stopRecording");

        // The thread is stopped and joined before anything is released, so its own reads and
        // audioRecord.stop() normally finish on a live recorder. If the join times out, the thread
        // is dropped anyway.
        if (this.recordThread != null) {
            recordThread.requestStop();
            if (!ThreadUtils.join(recordThread)) {
                OrcTrace.error(TAG, "Join of AudioRecordJavaThread timed out");
            }
            recordThread = null;
        }

        // The effect objects are nulled so the setXxxEnabled methods accept changes again and the
        // next initRecording creates fresh ones.
        if (this.audioEffects != null) {
            AudioEffects effects = this.audioEffects;
            OrcTrace.info(EFFECTS_TAG, "release audio effects");
            if (effects.aecEffect != null) {
                effects.aecEffect.release();
                effects.aecEffect = null;
            }
            if (effects.agcEffect != null) {
                effects.agcEffect.release();
                effects.agcEffect = null;
            }
            if (effects.nsEffect != null) {
                effects.nsEffect.release();
                effects.nsEffect = null;
            }
        }

        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        // A record thread that outlived the join delivers no more data; startRecording sets the
        // callback again.
        dataCallback = null;

        // onRecordStopped is posted on every call, even when nothing was running.
        handler.post(new Runnable() {
            @Override
            public void run() {
            if (eventCallback != null) {
                eventCallback.onRecordStopped();
            }
            }
        });

        // Removing the pending tick stops the watchdog from reporting a freeze for a stopped
        // session.
        handler.removeCallbacks(freezeWatchdog);
    }

    /**
     * 客户应用侧控制是否使用AGC，默认不使用
     */
    public synchronized boolean setAgcEnabled(boolean enable) {
        // Same rules as setAecEnabled, applied to AGC.
        if (this.audioEffects == null) {
            OrcTrace.error(TAG, "Platform built-in AGC is not supported on this platform");
            return false;
        }
        AudioEffects effects = this.audioEffects;
        OrcTrace.info(EFFECTS_TAG, "set platform built-in AGC -> " + enable);
        if (!AudioEffects.shouldUseHwAgc()) {
            OrcTrace.info(EFFECTS_TAG, "Platform AGC is not supported");
            effects.agcRequested = false;
            return false;
        }
        // 录音过程中不允许修改状态
        if (effects.agcEffect != null && enable != effects.agcRequested) {
            OrcTrace.error(EFFECTS_TAG, "Platform AGC state can't be modified while recording");
            return false;
        }
        effects.agcRequested = enable;
        return true;
    }

    /**
     * 客户应用侧控制是否使用NS，默认不使用
     */
    public synchronized boolean setNsEnabled(boolean enable) {
        // Same rules as setAecEnabled, applied to NS.
        if (this.audioEffects == null) {
            OrcTrace.error(TAG, "Platform built-in NS is not supported on this platform");
            return false;
        }
        AudioEffects effects = this.audioEffects;
        OrcTrace.info(EFFECTS_TAG, "set platform built-in NS -> " + enable);
        if (!AudioEffects.shouldUseHwNs()) {
            OrcTrace.info(EFFECTS_TAG, "Platform NS is not supported");
            effects.nsRequested = false;
            return false;
        }
        // 录音过程中不允许修改状态
        if (effects.nsEffect != null && enable != effects.nsRequested) {
            OrcTrace.error(EFFECTS_TAG, "Platform NS state can't be modified while recording");
            return false;
        }
        effects.nsRequested = enable;
        return true;
    }

    public interface AudioDataCallback {

        /**
         * data is the shared read buffer, length is always that buffer's full size, and sampleRate
         * is read from the AudioRecord.
         */
        void onData(byte[] data, int length, int sampleRate);
    }

    /**
     * Delivers only full 10 ms buffers; short reads are dropped. An error code (a negative read)
     * ends the loop and reports an error. The same buffer is reused for every read, so onData must
     * finish with it before returning.
     */
    private final class RecordThread extends Thread {

        /**
         * requestStop clears this from another thread, and a failed read clears it too. It is
         * checked once per loop, so a stop takes effect after the current read returns.
         */
        private AtomicBoolean running;

        public RecordThread(String threadName) {
            super(threadName);
            running = new AtomicBoolean(true);
        }

        public final void requestStop() {
            OrcTrace.info(TAG, "stopThread");
            running.set(false);
        }

        @Override
        public final void run() {
            // If the recorder isn't recording, the thread returns at once without calling stop().
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return;
            }
            while (running.get()) {
                int bytesRead = audioRecord.read(buffer, 0, buffer.length);
                if (bytesRead == buffer.length) {
                    if (dataCallback != null) {
                        dataCallback.onData(buffer, bytesRead, audioRecord.getSampleRate());
                    }
                    // Counts full buffers only; the watchdog reads and zeroes this every tick.
                    ++frameCounter.count;
                } else {

                    if (bytesRead < 0) {
                            running.set(false);
                            if (eventCallback != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                    eventCallback.onRecordError("audio record read data error");
                                    }
                                });
                            }
                    }

                }
            }

            try {
                // The thread stops the recorder itself after the loop, and stopRecording then
                // releases it.
                audioRecord.stop();
            } catch (IllegalStateException e) {
                OrcTrace.error(TAG, "AudioRecord.stop failed: " + e.getMessage());
            }
        }
    }

    /**
     * RecordThread writes this counter, and freezeWatchdog reads and zeroes it on the main thread.
     */
    private final static class FrameCounter {

        int count = 0;

        FrameCounter() {
        }
    }

}
