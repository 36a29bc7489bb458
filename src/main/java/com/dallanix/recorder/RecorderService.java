/*
 * Runs recording as a started foreground service that turns intents and hub events into
 * notification, wake-lock and lifecycle changes, while RecorderHub performs the state transitions.
 * Intents from startRecording, command and the notification buttons arrive in onStartCommand,
 * which starts the hub or forwards pause, resume, toggle and stop to it. Hub events reach the
 * listener, which redraws the notification, switches to a saving notification with a 15-second
 * fallback, or tears the service down. The foreground flag records whether startForeground
 * succeeded, and stopForegroundCompat and onDestroy check it before removing the notification.
 */
package com.dallanix.recorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.RemoteViews;

/**
 * 녹음용 포그라운드 서비스.
 * 실제 상태 전이는 {@link RecorderHub}가 수행하며
 * 여기서는 알림 갱신·WakeLock·포그라운드 라이프사이클만 책임진다.
 */
public class RecorderService extends Service {

    /**
     * Intent actions handled by onStartCommand; an intent with no action is treated as START.
     */
    public static final String ACTION_START  = "com.dallanix.recorder.action.START";
    public static final String ACTION_STOP   = "com.dallanix.recorder.action.STOP";
    public static final String ACTION_TOGGLE = "com.dallanix.recorder.action.TOGGLE";
    public static final String ACTION_PAUSE  = "com.dallanix.recorder.action.PAUSE";
    public static final String ACTION_RESUME = "com.dallanix.recorder.action.RESUME";

    /**
     * One channel and one notification id are shared by the preparing, recording and saving
     * notifications, so each startForeground call replaces the previous one.
     */
    private static final String CHANNEL = "shrec_recording";
    private static final int NOTI_ID = 2401;

    private RecorderHub hub;
    private PowerManager.WakeLock wakeLock;
    /**
     * Main-thread handler that runs the delayed saveGuard.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Held as one Runnable instance so that onDestroy can cancel exactly the callback that was
     * posted.
     */
    private final Runnable saveGuard = this::stopEverything;
    /**
     * True only after a startForeground call succeeded; cleared by the first stopForegroundCompat
     * or by onDestroy.
     */
    private boolean foreground;

    /**
     * While the hub is active every event only refreshes the notification; once it is inactive,
     * "saved" or "error" ends the service immediately.
     */
    private final RecorderHub.Listener listener = event -> {
        if (hub.isActive()) {
            updateNotification();
        } else if (RecorderHub.EV_SAVED.equals(event) || RecorderHub.EV_ERROR.equals(event)) {
            stopEverything();
        } else if (foreground) {
            // 저장 중 — "저장 중" 알림으로 바꾸고, 완료 이벤트가 오지 않을 때를 대비해
            // 15초 뒤 정리하는 안전망을 건다.
            showForeground(savingNotification());
            ui.postDelayed(saveGuard, 15_000);
        } else {
            stopEverything();
        }
    };

    /**
     * On API 26 and above the service must be started as a foreground service, which
     * onStartCommand honours by calling startForeground before anything slow.
     */
    public static void startRecording(Context ctx) {
        Intent i = new Intent(ctx, RecorderService.class).setAction(ACTION_START);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    /**
     * Used for actions on an already running recording; the plain startService call is tried
     * first.
     */
    public static void command(Context ctx, String action) {
        Intent i = new Intent(ctx, RecorderService.class).setAction(action);
        try {
            ctx.startService(i);
        } catch (Exception e) {
            // 백그라운드 시작이 거부되면 포그라운드 서비스 시작으로 재시도한다.
            try {
                // Below API 26 a failed start is dropped silently.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
            } catch (Exception ignored) {
            }
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        hub = RecorderHub.get(this);
        // Registered here and removed in onDestroy, so hub events only reach a live service.
        hub.addListener(listener);
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, is treated as a start request.
        String action = intent != null && intent.getAction() != null ? intent.getAction() : ACTION_START;

        // A repeated start while recording only refreshes the notification instead of restarting
        // the hub.
        if (ACTION_START.equals(action) && hub.isActive()) {
            updateNotification();
            return START_STICKY;
        }
        if (ACTION_START.equals(action)) {
            // 준비가 길어져 포그라운드 유예시간을 넘기지 않도록,
            // 준비 알림으로 먼저 startForeground를 호출한다.
            showForeground(preparing());
            // The hub decides whether recording may begin; false means it was refused or failed.
            boolean ok = hub.start();
            if (!ok) {              // 진입 거부/오류 — 포그라운드를 남기지 않는다
                stopForegroundCompat();
                stopSelf();
                return START_NOT_STICKY;
            }
            // The wake lock is taken only after a successful start, so a refused start never holds
            // the CPU awake.
            acquireWake();
            updateNotification();
            return START_STICKY;
        }

        // Any non-start action with no active recording ends the service at once.
        if (!hub.isActive()) {  // 유령 인텐트(알림 클릭 등) → 좀비 서비스 방지
            stopSelf();
            return START_NOT_STICKY;
        }
        switch (action) {
            case ACTION_PAUSE:  hub.pause(); break;
            case ACTION_RESUME: hub.resume(); break;
            case ACTION_TOGGLE: hub.togglePause(); break;
            // After stop the hub finishes saving asynchronously; the saving notification keeps the
            // service in the foreground until the listener sees "saved" or "error", or until
            // saveGuard fires 15 seconds later.
            case ACTION_STOP:
                hub.stop();
                if (foreground) {
                    showForeground(savingNotification());
                    ui.postDelayed(saveGuard, 15_000);
                } else {
                    stopEverything();  // 포그라운드가 아니면 바로 정리한다
                }
                return START_NOT_STICKY;
        }
        // Pause, resume, toggle and unknown actions all fall through to a notification refresh.
        updateNotification();
        return START_STICKY;
    }

    private void createChannel() {
        // Channels exist only on API 26 and above; older builders ignore the channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
            ch.setDescription(getString(R.string.channel_desc));
            ch.setShowBadge(false);
            // Low importance without sound or vibration keeps the ongoing recording notification
            // silent.
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        } catch (Exception ignored) {
        }
    }

    /**
     * Each button gets its own request code (2403 for pause or resume, 2404 for stop) so their
     * PendingIntents stay distinct; FLAG_UPDATE_CURRENT refreshes an existing one.
     */
    private PendingIntent servicePi(String action, int reqCode) {
        Intent i = new Intent(this, RecorderService.class).setAction(action);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getService(this, reqCode, i, flags);
    }

    private PendingIntent openPi() {
        Intent i = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, 2402, i, flags);
    }

    /** 녹음 마무리(저장) 동안 보여주는 "저장 중" 알림. */
    private Notification savingNotification() {
        Notification.Builder b = builder();
        b.setSmallIcon(R.drawable.ic_stat_rec)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.noti_saving))
                .setContentIntent(openPi())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        return b.build();
    }

    /** 녹음 준비 동안 startForeground를 제때 호출하기 위한 알림. */
    private Notification preparing() {
        Notification.Builder b = builder();
        b.setSmallIcon(R.drawable.ic_stat_rec)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.noti_preparing))
                .setContentIntent(openPi())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        return b.build();
    }

    private Notification.Builder builder() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
    }

    /**
     * Fills either the collapsed or the expanded custom layout with the same title, folder text,
     * timer and buttons.
     */
    private void fill(RemoteViews rv, boolean recording, long elapsed) {
        rv.setTextViewText(R.id.notiTitle, getString(recording ? R.string.noti_recording : R.string.noti_paused));
        rv.setTextViewText(R.id.notiSub, RecordingLibrary.folderDisplay(this));
        // The chronometer base is now minus elapsed, so with 90,000 ms elapsed it starts at 01:30;
        // it only ticks while recording.
        rv.setChronometer(R.id.notiChrono, SystemClock.elapsedRealtime() - elapsed, null, recording);
        rv.setTextViewText(R.id.notiPause, getString(recording ? R.string.action_pause : R.string.action_resume));
        // The single button sends PAUSE while recording and RESUME while paused.
        rv.setOnClickPendingIntent(R.id.notiPause,
                servicePi(recording ? ACTION_PAUSE : ACTION_RESUME, 2403));
        rv.setOnClickPendingIntent(R.id.notiStop, servicePi(ACTION_STOP, 2404));
        PendingIntent open = openPi();
        rv.setOnClickPendingIntent(R.id.notiTitle, open);
        rv.setOnClickPendingIntent(R.id.notiChrono, open);
    }

    private Notification buildNotification() {
        // Any active state other than RECORDING is shown as paused.
        boolean recording = hub.state() == RecState.RECORDING;
        long elapsed = hub.elapsed();

        RemoteViews simple = new RemoteViews(getPackageName(), R.layout.notification_recorder);
        fill(simple, recording, elapsed);
        RemoteViews big = new RemoteViews(getPackageName(), R.layout.notification_recorder_big);
        fill(big, recording, elapsed);

        Notification.Builder b = builder();
        b.setSmallIcon(R.drawable.ic_stat_rec)
                .setContentTitle(getString(recording ? R.string.noti_recording : R.string.noti_paused))
                .setContentText(RecState.clock(elapsed))
                .setContentIntent(openPi())
                .setCustomContentView(simple)
                .setCustomBigContentView(big)
                .setStyle(new Notification.DecoratedCustomViewStyle())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // Asks the system to show the notification immediately instead of deferring it.
                b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
            } catch (Exception ignored) {
            }
        }
        return b.build();
    }

    private void updateNotification() {
        // The hub may have stopped between the event and this call, so the service is torn down
        // instead of being promoted to the foreground again.
        if (!hub.isActive()) {  // 경쟁 상황에서 좀비 포그라운드 생성 방지
            stopEverything();
            return;
        }
        showForeground(buildNotification());
    }

    private void showForeground(Notification n) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On API 29 and above the microphone service type is declared with the
                // notification.
                startForeground(NOTI_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTI_ID, n);
            }
            foreground = true;
        } catch (Exception e) {
            // 실패하면 서비스 타입 없이 한 번 더 시도한다.
            try {
                // The fallback call omits the service type; if it also fails, foreground stays
                // false.
                startForeground(NOTI_ID, n);
                foreground = true;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Order is wake lock, then the notification, then the service, so nothing stays held after
     * stopSelf.
     */
    private void stopEverything() {
        releaseWake();
        stopForegroundCompat();
        stopSelf();
    }

    private void acquireWake() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "shrec:recording");
                // Not reference counted, so a single release frees the lock however many times
                // acquire ran.
                wakeLock.setReferenceCounted(false);
            }
            // The timeout is 6 × 60 × 60 × 1000 = 21,600,000 ms; isHeld prevents re-acquiring on
            // every start.
            if (!wakeLock.isHeld()) wakeLock.acquire(6L * 60 * 60 * 1000);  // 예기치 못한 상태 대비 최대 6시간
        } catch (Exception ignored) {
        }
    }

    private void releaseWake() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {
        }
    }

    private void stopForegroundCompat() {
        // The flag makes repeated calls from the listener, onStartCommand and updateNotification
        // harmless.
        if (!foreground) return;  // 한 라이프사이클에 단 한 번만 내린다
        foreground = false;
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception ignored) {
        }
        // 남아 있을 수 있는 알림까지 제거한다
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTI_ID);
        } catch (Exception ignored) {
        }
    }

    @Override public void onDestroy() {
        // Removing the pending guard stops stopEverything from running after the service is
        // destroyed.
        ui.removeCallbacks(saveGuard);
        hub.removeListener(listener);
        releaseWake();
        if (foreground) {  // 리스너 경로로 이미 내려갔다면 중복 호출 없음
            foreground = false;
            try {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    /**
     * Binding is not supported; the service is driven only through start intents.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
