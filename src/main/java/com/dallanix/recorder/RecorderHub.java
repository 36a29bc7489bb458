/*
 * Drives one MediaRecorder per process behind a synchronized singleton, pairing it with a RecState
 * for timing and a temp file under the cache directory. start tries two encoder profiles, takes
 * audio focus and beeps; pause and resume forward to the recorder before updating RecState. stop
 * finalizes the file and hands it to RecordingLibrary.publish on a new thread, while discard drops
 * it. Outcomes reach listeners as string events, with details kept in lastError and lastSaved, and
 * statusJson packs these into one JSON snapshot.
 */
package com.dallanix.recorder;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Single source of truth for the recorder. It owns the {@link MediaRecorder},
 * writes to a private temp file, and on stop asks {@link RecordingLibrary} to
 * publish the result on a background thread.
 *
 * <p>The UI is notified via {@link Listener}.
 */
public final class RecorderHub {

    /** Listener fired on recorder events; may be called from a background thread. */
    public interface Listener {
        void onRecorderEvent(String type);
    }

    /** events */
    public static final String EV_STATE = "state";
    public static final String EV_ERROR = "error";
    public static final String EV_SAVED = "saved";

    /**
     * Created on the first get and never cleared, so every caller in the process shares one
     * recorder and its state.
     */
    private static RecorderHub instance;

    /** Process-wide lazy accessor; the hub holds an ApplicationContext. */
    public static synchronized RecorderHub get(Context context) {
        if (instance == null) {
            instance = new RecorderHub(context.getApplicationContext());
        }
        return instance;
    }

    private final Context app;
    private final RecState state = new RecState();
    /**
     * Copy-on-write so that events fired from the save thread can iterate while listeners are
     * added or removed.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private MediaRecorder recorder;
    private File tempFile;
    private long lastSavedAt;
    /**
     * Holds "{}" until the first save completes, then the JSON text of the publish result, written
     * by the save thread under the hub's lock.
     */
    private String lastSaved = "{}";
    private String lastError = "";

    private RecorderHub(Context app) {
        this.app = app;
    }

    /* ---------- accessors ---------- */

    public int state() {
        return state.state();
    }

    public boolean isActive() {
        return state.isActive();
    }

    public long elapsed() {
        // Uses the same monotonic clock that start, pause and resume pass to RecState, so the
        // value grows while recording and stays fixed while paused.
        return state.elapsed(SystemClock.elapsedRealtime());
    }

    public String lastError() {
        return lastError;
    }

    public synchronized String lastSavedJson() {
        return lastSaved;
    }

    public synchronized long lastSavedAt() {
        return lastSavedAt;
    }

    /* ---------- listeners ---------- */

    public void addListener(Listener l) {
        if (l != null && !listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    private void notifyListeners(String type) {
        for (Listener l : listeners) {
            // An exception from one listener is swallowed, so the remaining listeners still
            // receive the event.
            try {
                l.onRecorderEvent(type);
            } catch (Exception ignored) {
            }
        }
    }

    /* ---------- public actions ---------- */

    /** JSON snapshot of the recorder status. */
    public String statusJson() {
        JSONObject o = new JSONObject();
        // A failed put is swallowed, and the object is returned with whatever fields were added
        // before it. "saved" holds the publish result as a JSON string rather than a nested
        // object, so readers must parse it again.
        try {
            int s = state.state();
            o.put("state", s == RecState.RECORDING ? "recording"
                         : (s == RecState.PAUSED ? "paused" : "idle"));
            o.put("elapsed", elapsed());
            o.put("folder", RecordingLibrary.folderDisplay(app));
            o.put("customFolder", RecordingLibrary.hasCustomFolder(app));
            o.put("error", lastError == null ? "" : lastError);
            synchronized (this) {
                o.put("saved", lastSaved);
                o.put("savedAt", lastSavedAt);
            }
        } catch (Exception ignored) {
        }
        return o.toString();
    }

    /** True if the RECORD_AUDIO permission is granted. */
    public boolean hasMicPermission() {
        return app.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Start recording to a fresh temp file. Returns false if already active or
     * on failure; listen for {@link #EV_ERROR} for the reason.
     */
    public synchronized boolean start() {
        if (state.isActive()) return false;
        // The previous error is cleared first, so a later EV_ERROR carries the reason for this
        // attempt.
        lastError = "";
        if (!hasMicPermission()) {
            lastError = "마이크 권한이 없습니다";
            notifyListeners(EV_ERROR);
            return false;
        }
        File dir = new File(app.getCacheDir(), "rec");
        if (!dir.exists() && !dir.mkdirs()) {
            lastError = "임시 폴더를 만들지 못했습니다";
            notifyListeners(EV_ERROR);
            return false;
        }
        // The file is named with the current millisecond inside a private cache folder; the
        // user-facing name is built only at stop.
        File f = new File(dir, "rec_" + System.currentTimeMillis() + ".m4a");
        MediaRecorder r = null;
        Exception fallbackError = null;

        // Try each sample rate / bit rate profile until one starts
        for (int[] cfg : new int[][]{{44100, 128000}, {48000, 96000}}) {
            try {
                r = newRecorder();
                r.setAudioSource(MediaRecorder.AudioSource.MIC);
                r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                r.setAudioSamplingRate(cfg[0]);
                r.setAudioEncodingBitRate(cfg[1]);
                r.setAudioChannels(1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    r.setOutputFile(f);
                } else {
                    r.setOutputFile(f.getAbsolutePath());
                }
                r.prepare();
                // Focus and the start beep come after prepare succeeds and before the recorder
                // starts. If start then throws, a later profile may request focus again, and the
                // failure path below abandons it.
                requestAudioFocus();
                beep(ToneGenerator.TONE_PROP_BEEP);
                r.start();
                fallbackError = null;
                break;
            } catch (Exception e) {
                fallbackError = e;
                if (r != null) {
                    try { r.release(); } catch (Exception ignored) { }
                }
                r = null;
            }
        }

        if (r == null) {
            f.delete();
            abandonAudioFocus();
            String detail = fallbackError == null ? "" : (fallbackError.getMessage() == null ? "" : " (" + fallbackError.getMessage() + ")");
            lastError = "녹음을 시작하지 못했습니다" + detail + ". "
                    + "다른 앱이 마이크를 쓰고 있는지 확인해 주세요";
            notifyListeners(EV_ERROR);
            return false;
        }
        recorder = r;
        tempFile = f;
        // RecState moves to RECORDING only after the recorder has started, so a failed start
        // leaves the hub idle.
        state.start(SystemClock.elapsedRealtime());
        notifyListeners(EV_STATE);
        return true;
    }

    @SuppressWarnings("deprecation")
    private MediaRecorder newRecorder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return new MediaRecorder(app);
        return new MediaRecorder();
    }

    public synchronized boolean pause() {
        // The recorder is called first and RecState changes only if that succeeds, so a refused
        // pause or resume leaves the timer untouched.
        if (!state.isRecording() || recorder == null) return false;
        try {
            recorder.pause();
        } catch (Exception e) {
            lastError = "일시정지하지 못했습니다";
            notifyListeners(EV_ERROR);
            return false;
        }
        state.pause(SystemClock.elapsedRealtime());
        notifyListeners(EV_STATE);
        return true;
    }

    public synchronized boolean resume() {
        if (!state.isPaused() || recorder == null) return false;
        try {
            recorder.resume();
        } catch (Exception e) {
            lastError = "다시 시작하지 못했습니다";
            notifyListeners(EV_ERROR);
            return false;
        }
        state.resume(SystemClock.elapsedRealtime());
        notifyListeners(EV_STATE);
        return true;
    }

    public synchronized boolean togglePause() {
        return state.isPaused() ? resume() : pause();
    }

    /**
     * Stop, finalize the temp file, then launch a background thread to publish
     * it. Returns the recorded duration in ms, or -1 if nothing was active.
     */
    public synchronized long stop() {
        if (!state.isActive()) return -1;
        long now = SystemClock.elapsedRealtime();
        // RecState.stop closes any open segment and returns the total. It keeps startedAtWall,
        // which the next line reads to stamp the filename, falling back to now when it is zero.
        long dur = state.stop(now);
        Date start = new Date(state.startedAtWall() == 0 ? System.currentTimeMillis() : state.startedAtWall());
        MediaRecorder r = recorder;
        // The fields are detached before the recorder is stopped, and stop failures are ignored so
        // release still runs.
        recorder = null;
        File f = tempFile;
        tempFile = null;
        if (r != null) {
            try { r.stop(); } catch (Exception ignored) { }
            try { r.release(); } catch (Exception ignored) { }
        }
        beep(ToneGenerator.TONE_PROP_BEEP2);
        abandonAudioFocus();
        notifyListeners(EV_STATE);
        // A file is saved only when it is at least 512 bytes and the recording lasted at least 700
        // ms. Otherwise the file is deleted and EV_ERROR reports the recording as too short. The
        // measured duration is returned either way.
        if (f != null && f.exists() && f.length() >= 512 && dur >= 700) {
            // Example: a 150000 ms recording gives a name ending in "_02m30s.m4a".
            final String name = RecFileName.build(start, dur);
            // Publishing runs on a thread named rec-save, so stop returns without waiting.
            // lastSaved and lastSavedAt are written together under the hub's lock, and EV_SAVED
            // fired, from that thread.
            new Thread(() -> {
                JSONObject res = RecordingLibrary.publish(app, f, name);
                synchronized (RecorderHub.this) {
                    lastSaved = res.toString();
                    lastSavedAt = System.currentTimeMillis();
                }
                notifyListeners(EV_SAVED);
            }, "rec-save").start();
        } else {
            if (f != null) f.delete();
            lastError = "너무 짧아서 저장하지 않았습니다";
            notifyListeners(EV_ERROR);
        }
        return dur;
    }

    /** Abandons a recording and deletes the temp file (no save). */
    public synchronized void discard() {
        // Unlike stop, this fires no event, plays no beep and also clears startedAtWall; when idle
        // it only resets the already idle state.
        MediaRecorder r = recorder;
        recorder = null;
        if (r != null) {
            try { r.stop(); } catch (Exception ignored) { }
            try { r.release(); } catch (Exception ignored) { }
        }
        if (tempFile != null) tempFile.delete();
        tempFile = null;
        state.reset();
        abandonAudioFocus();
    }

    /* ---------- audio focus + sound ---------- */

    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private boolean hasFocus;

    private void requestAudioFocus() {
        try {
            if (audioManager == null) {
                audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            }
            if (audioManager == null) return;
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest == null) {
                    // Built once and reused, so abandonAudioFocusRequest later releases the same
                    // request object; focus changes go to an empty listener.
                    focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(attrs)
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(change -> { })
                            .build();
                }
                // hasFocus records whether the request was granted, and abandonAudioFocus does
                // nothing unless it is set.
                hasFocus = audioManager.requestAudioFocus(focusRequest)
                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            } else {
                hasFocus = audioManager.requestAudioFocus(null,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
        } catch (Exception ignored) {
        }
    }

    private void abandonAudioFocus() {
        if (!hasFocus || audioManager == null) return;
        // The flag is cleared before the release call, so a throwing release does not leave it
        // set.
        hasFocus = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(null);
            }
        } catch (Exception ignored) {
        }
    }

    private ToneGenerator tone;

    private void beep(int toneType) {
        // The beeps flag is read from the saved settings on every call, so a change applies to the
        // next beep.
        if (!RecordingLibrary.settings(app).beeps) return;
        try {
            // The tone generator is created lazily at volume 60 on the music stream and then
            // reused; each tone lasts 120 ms.
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
            tone.startTone(toneType, 120);
        } catch (Exception ignored) {
        }
    }

    /** Plays the start beep if beeps are enabled. */
    public void previewBeep() {
        // Plays the start tone whatever the recording state.
        if (!RecordingLibrary.settings(app).beeps) return;
        beep(ToneGenerator.TONE_PROP_BEEP);
    }
}
