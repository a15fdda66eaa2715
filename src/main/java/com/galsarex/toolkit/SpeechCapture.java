/*
 * Drives a single microphone recording from request to transcript. start creates a job and asks
 * for the record-audio permission if needed, and focus launches a worker thread once the window
 * has focus and permission is held. The worker opens the first working source and sample rate,
 * reads up to 20 seconds of 16-bit mono audio, then resamples it to 16 kHz for LocalSpeech.
 * current and requesting are touched only on the main thread, and the worker reports back by
 * posting to the main looper, where each callback first checks that its job is still current.
 */
package com.galsarex.toolkit;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.function.Consumer;

/** Records from the microphone and hands 16 kHz PCM to local recognition. */
final class SpeechCapture {
    static final int PERMISSION = 206;

    private final Activity host;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The single active job, or null when idle; it is cleared before done or error runs, so each
     * job ends with at most one callback.
     */
    private Job current;
    /**
     * True while the permission prompt is outstanding; it blocks new starts, focus and background
     * until permission() clears it.
     */
    private boolean requesting;

    /**
     * end and discard are volatile because the main thread sets them while the capture thread
     * polls them. end stops reading but keeps the audio; discard also drops the result silently.
     */
    private static final class Job {
        final Runnable ready;
        final Consumer<String> done;
        final Consumer<String> error;
        boolean started;
        volatile boolean end;
        volatile boolean discard;

        Job(Runnable ready, Consumer<String> done, Consumer<String> error) {
            this.ready = ready;
            this.done = done;
            this.error = error;
        }
    }

    SpeechCapture(Activity host) {
        this.host = host;
    }

    void start(Runnable ready, Consumer<String> done, Consumer<String> error) {
        if (current != null || requesting || host.isFinishing()) {
            error.accept("已有录音在进行");
            return;
        }
        current = new Job(ready, done, error);
        if (allowed()) {
            focus();
            return;
        }
        requesting = true;
        try {
            host.requestPermissions(
                    new String[] {Manifest.permission.RECORD_AUDIO}, PERMISSION);
        } catch (RuntimeException ex) {
            requesting = false;
            // failure clears current, so a later start is not blocked by this job.
            failure(current, "无法请求录音权限");
        }
    }

    private boolean allowed() {
        return host.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    void permission() {
        requesting = false;
        Job job = current;
        if (job == null) return;
        if (!allowed()) {
            failure(job, "请在系统设置允许麦克风");
            return;
        }
        focus();
        // If focus could not start capture, for example because the window lacks focus, the job
        // fails after 2.8 s unless a later focus() call started it.
        ui.postDelayed(() -> {
            if (current == job && !job.started) failure(job, "回到聊天页后再试一次");
        }, 2800);
    }

    void focus() {
        Job job = current;
        // Capture waits for window focus, and a later call retries; started makes repeated calls
        // harmless.
        if (job == null || job.started || requesting || !host.hasWindowFocus() || !allowed()) {
            return;
        }
        job.started = true;
        new Thread(() -> capture(job), "bowen-device-speech").start();
    }

    void cancel() {
        Job job = current;
        // Clearing current first turns every posted callback for this job into a no-op, so cancel
        // reports nothing to the caller.
        current = null;
        if (job != null) {
            job.discard = true;
            job.end = true;
        }
    }

    void stop() {
        Job job = current;
        // This only ends reading, and the audio recorded so far still goes to recognition; a job
        // that has not started is left waiting.
        if (job != null && job.started) job.end = true;
    }

    void background() {
        // Skipped while the permission prompt is pending, since that prompt can move the activity
        // to the background.
        if (requesting) return;
        Job job = current;
        if (job == null) return;
        job.discard = true;
        job.end = true;
        failure(job, "录音已取消");
    }

    private void failure(Job job, String message) {
        if (job != null && current == job) {
            current = null;
            job.error.accept(message);
        }
    }

    private void capture(Job job) {
        AudioRecord rec = null;
        short[] data = null;
        int rate = 0;
        int read = 0;
        String error = null;
        try {
            // Try each source and sample rate until one starts recording.
            sources:
            for (int source : new int[] {MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    MediaRecorder.AudioSource.MIC}) {
                for (int candidate : new int[] {16000, 48000, 44100}) {
                    if (job.discard) return;
                    int min = AudioRecord.getMinBufferSize(candidate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    if (min < 1) continue;
                    AudioRecord trial = null;
                    try {
                        // The buffer is at least 4096 bytes even when the reported minimum is
                        // smaller.
                        trial = new AudioRecord(source, candidate,
                                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                Math.max(4096, min));
                        if (trial.getState() != AudioRecord.STATE_INITIALIZED) continue;
                        trial.startRecording();
                        if (trial.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            continue;
                        }
                        rec = trial;
                        // Nulling trial passes ownership to rec, so the finally below does not
                        // release the recorder now in use.
                        trial = null;
                        rate = rec.getSampleRate();
                        break sources;
                    } catch (IllegalArgumentException | IllegalStateException ignored) {
                    } finally {
                        if (trial != null) trial.release();
                    }
                }
            }
            if (job.discard) return;
            // The bounds cap the 20 s buffer size and ensure resample never gets a rate below 16
            // kHz.
            if (rec == null || rate < 16000 || rate > 96000) {
                throw new IllegalStateException();
            }
            ui.post(() -> {
                if (current == job && !job.end) job.ready.run();
            });

            // At most 20 seconds of audio, bounded both by buffer size and wall clock.
            data = new short[rate * 20];
            short[] chunk = new short[1024];
            long deadline = SystemClock.elapsedRealtime() + 20000;
            while (!job.end && read < data.length
                    && SystemClock.elapsedRealtime() < deadline) {
                // Mode 1 is a non-blocking read, so end and the deadline are rechecked promptly; a
                // zero-length read backs off for 10 ms.
                int got = rec.read(chunk, 0, Math.min(chunk.length, data.length - read), 1);
                if (got < 0) throw new IllegalStateException();
                if (got == 0) {
                    SystemClock.sleep(10);
                    continue;
                }
                System.arraycopy(chunk, 0, data, read, got);
                read += got;
            }
        } catch (SecurityException ex) {
            error = "请确认安卓系统已开启麦克风权限";
        } catch (RuntimeException ex) {
            error = "麦克风暂时不可用，检查权限或其他录音应用";
        } finally {
            if (rec != null) {
                try {
                    rec.stop();
                } catch (RuntimeException ignored) {
                }
                rec.release();
            }
        }
        if (job.discard) return;
        // Under a quarter second counts as too short: at 48 kHz, fewer than 12000 samples.
        if (error != null || rate == 0 || read < rate / 4) {
            String message = error != null ? error : "录音太短，再说一句试试";
            ui.post(() -> failure(job, message));
            return;
        }
        try {
            // Recognition runs on the worker thread; only handling of its result is posted to the
            // main thread.
            String text = LocalSpeech.recognize(host.getAssets(), resample(data, read, rate));
            ui.post(() -> {
                if (current != job) return;
                if (text.isEmpty()) failure(job, "没有听清，再说一句试试");
                else {
                    current = null;
                    job.done.accept(text);
                }
            });
        } catch (Exception | LinkageError ex) {
            ui.post(() -> failure(job, "本机转写失败，可以先打字"));
        }
    }

    /** Downsamples to 16 kHz by averaging and returns 16-bit little-endian PCM. */
    static byte[] resample(short[] input, int count, int inputRate) {
        // At 48 kHz each output averages 3 inputs. At 44100 Hz the windows alternate between 2 and
        // 3 samples: i=0 covers inputs 0..1 and i=1 covers 2..4.
        int outputCount = (int) (count * 16000L / inputRate);
        byte[] output = new byte[outputCount * 2];
        for (int i = 0; i < outputCount; i++) {
            int start = (int) (i * (long) inputRate / 16000L);
            int end = (int) ((i + 1) * (long) inputRate / 16000L);
            long total = 0;
            for (int j = start; j < end; j++) total += input[j];
            // inputRate must be at least 16000 so every window holds at least one sample; an
            // average of 16-bit samples stays in 16-bit range.
            int value = (int) (total / (end - start));
            // Low byte first, giving little-endian order.
            output[i * 2] = (byte) value;
            output[i * 2 + 1] = (byte) (value >> 8);
        }
        return output;
    }
}
