/*
 * Hosts a bundled web page in a WebView and acts as its native back end for recording, playback,
 * the save folder, permissions, theming and system bars. Calls from the page arrive through the
 * RecBridge object exposed as window.AndroidRec. Results flow back by evaluating window.__on…
 * callbacks, and each callback is skipped if the page has not defined it. Every push is dropped
 * until onPageFinished sets pageReady, and that handler then sends the full state at once.
 * Recorder events reach the page through hubListener, and local MediaPlayer progress reaches it
 * through a self-rescheduling ticker on the main looper.
 */
package com.dallanix.recorder;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Single-Activity. A WebView renders the Korean UI; this class wires the hardware
 * (recording, playback, files, permissions, system bars) and pushes state down.
 */
public class MainActivity extends ComponentActivity {

    /**
     * Request code that onRequestPermissionsResult matches against, so only the combined
     * permission request triggers a refresh of the permission and settings state.
     */
    private static final int REQ_PERMS = 9101;
    /**
     * Request code for the document-tree folder picker, which onActivityResult checks before
     * storing the chosen folder.
     */
    private static final int REQ_FOLDER = 9102;
    /** Intent extra asking the UI to start recording. */
    static final String EXTRA_AUTO_START = "auto_start";
    /** Guide page opened in the browser. */
    static final String GUIDE_URL = "https://guide.example/recorder";

    /**
     * Background colour for the light theme, used for the bars, the root view and the WebView so
     * nothing flashes before the page paints.
     */
    private static final String SAND_LIGHT = "#F3F1EC";
    private static final String SAND_DARK = "#121110";

    /**
     * Set to null in onDestroy, which makes every push method's null guard return early
     * afterwards.
     */
    private WebView webView;
    /**
     * False until the page has finished loading, so pushes sent earlier are dropped rather than
     * calling handlers that do not exist yet.
     */
    private boolean pageReady;
    private boolean mDark = false;
    /**
     * Holds a pending auto-start request from the launch intent or a later one until the page
     * reads and clears it through consumeAutoStart.
     */
    private boolean autoStartFlag = false;

    /**
     * Top and bottom system bar insets converted to dp, kept so they can be re-sent once the page
     * is ready.
     */
    private int mTop, mBottom;

    private MediaPlayer player;
    /**
     * Empty string rather than null when idle, so deleteRecording can compare ids without a null
     * check.
     */
    private String playerId = "";
    private String playerName = "";
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Pushes player state, then reschedules itself every 250 ms only while the player is playing.
     * A pause, the end of the track or a stop ends the loop.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            pushPlayer();
            if (player != null && player.isPlaying()) ui.postDelayed(this, 250);
        }
    };

    /**
     * Refreshes the status on every recorder event, and sends extra payloads for two events:
     * "saved" forwards the last saved item's JSON and "error" forwards the last error text.
     */
    private final RecorderHub.Listener hubListener = event -> {
        pushStatus();
        if (RecorderHub.EV_SAVED.equals(event)) {
            pushSaved(RecorderHub.get(this).lastSavedJson());
        } else if (RecorderHub.EV_ERROR.equals(event)) {
            pushError(RecorderHub.get(this).lastError());
        }
    };

    /**
     * Returns the fallback for a null or unparsable colour string instead of throwing, because the
     * values come from the page.
     */
    private static int parseColor(String hex, int fallback) {
        try { return Color.parseColor(hex); } catch (Exception e) { return fallback; }
    }

    /** WCAG relative luminance (0 dark .. 1 light). */
    private static double luminance(int c) {
        // Linearises each sRGB channel and weights it. For example, a channel of 255 gives v = 1
        // and contributes fully, so white scores 1, while a grey of 128 scores about 0.216.
        double[] ch = new double[3];
        int[] i = {Color.red(c), Color.green(c), Color.blue(c)};
        for (int k = 0; k < 3; k++) {
            double v = i[k] / 255.0;
            ch[k] = v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
        }
        return 0.2126 * ch[0] + 0.7152 * ch[1] + 0.0722 * ch[2];
    }

    /**
     * Sets up edge-to-edge layout, theme colours, insets handling, WebView settings and the
     * bridge, then loads the page and subscribes to recorder events.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        // A launch intent with the auto-start extra set leaves the flag on until the page consumes
        // it.
        autoStartFlag = getIntent() != null && getIntent().getBooleanExtra(EXTRA_AUTO_START, false);

        View root = findViewById(R.id.root);
        webView = findViewById(R.id.webview);

        mDark = isNightMode();
        // Bars, root and WebView all get the sand colour for the current mode, so the area behind
        // transparent content matches the page before it loads.
        getWindow().setStatusBarColor(Color.parseColor(mDark ? SAND_DARK : SAND_LIGHT));
        getWindow().setNavigationBarColor(Color.parseColor(mDark ? SAND_DARK : SAND_LIGHT));
        applyBarIcons();
        root.setBackgroundColor(Color.parseColor(mDark ? SAND_DARK : SAND_LIGHT));
        webView.setBackgroundColor(Color.parseColor(mDark ? SAND_DARK : SAND_LIGHT));

        // Combines system bars and the display cutout and converts them from pixels to dp for the
        // page. For example, a 63 px bar at density 2.625 becomes 24. Returning CONSUMED stops the
        // insets reaching child views, so the page alone pads for them through __setInsets.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            float d = getResources().getDisplayMetrics().density;
            mTop = Math.round(bars.top / d);
            mBottom = Math.round(bars.bottom / d);
            pushInsets();
            return WindowInsetsCompat.CONSUMED;
        });

        // WebView chrome: no overscroll bounce, no stray scrollbars, no long-press
        // selection getting in the way of a big record button.
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);
        // Returning true consumes every long press, so no selection or context menu starts.
        webView.setOnLongClickListener(v -> true);

        WebSettings s = webView.getSettings();
        // JavaScript and DOM storage are required for the page and its bridge. Zoom is off and
        // text zoom is fixed at 100 so system font scaling does not reflow the layout.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        s.setLoadWithOverviewMode(false);
        s.setUseWideViewPort(true);
        s.setAllowContentAccess(false);
        s.setAllowFileAccess(true);
        s.setGeolocationEnabled(false);
        // Lets the page start media without waiting for a user tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        // Exposes RecBridge to the page as window.AndroidRec. Its methods are invoked off the main
        // thread, which is why those that touch views or the player hop through runOnUiThread.
        webView.addJavascriptInterface(new RecBridge(), "AndroidRec");

        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // Marks the page ready first, because every push method checks this flag before
                // sending the initial insets, theme, settings and status.
                pageReady = true;
                pushInsets();
                pushDark();
                pushSettings();
                pushStatus();
            }
        });
        webView.loadUrl("file:///android_asset/index.html");

        // Paired with removeListener in onDestroy.
        RecorderHub.get(this).addListener(hubListener);
    }

    // ----- helpers -----

    private String versionName() {
        // Falls back to "1.0" if the package lookup fails.
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) { return "1.0"; }
    }

    private boolean isNightMode() {
        // Compares only the night bits of uiMode, so an undefined night mode counts as light.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    private void applyBarIcons() {
        WindowInsetsControllerCompat c =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // A light appearance means dark icons, so icons are dark in light mode and light in dark
        // mode.
        c.setAppearanceLightStatusBars(!mDark);
        c.setAppearanceLightNavigationBars(!mDark);
    }

    // ----- permissions -----

    private boolean hasMic() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasNotificationPermission() {
        // Before API 33 there is no runtime notification permission, so it is reported as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for every missing permission in a single request, so the user
     * answers one dialog.
     */
    private void requestAppPermissions() {
        // Collects only the permissions still missing. Storage write is added only when the
        // library reports that legacy writes are needed.
        List<String> perms = new ArrayList<>();
        if (!hasMic()) perms.add(Manifest.permission.RECORD_AUDIO);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotificationPermission()) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (RecordingLibrary.needsLegacyWritePermission()
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                   != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // With nothing to ask for, the page still receives the current mic state, so a caller
        // always gets a permission answer.
        if (perms.isEmpty()) {
            pushPermission(hasMic());
            return;
        }
        requestPermissions(perms.toArray(new String[0]), REQ_PERMS);
    }

    /**
     * Re-reads the mic grant instead of trusting grantResults, then refreshes settings because
     * they include both permission flags.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_PERMS) {
            pushPermission(hasMic());
            pushSettings();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a successful folder pick that returned a URI. Taking the persistable grant
        // keeps access across restarts. If that fails, the URI is still saved.
        if (requestCode == REQ_FOLDER && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            try {
                getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception ignored) {}
            RecSettings s = RecordingLibrary.settings(this);
            s.folderUri = uri.toString();
            RecordingLibrary.store(this).save(s);
            pushSettings();
            pushStatus();
        }
    }

    // ----- settings / state JSON -----

    private String settingsJson() {
        // Builds the settings object the page reads. firstRun is simply the inverse of
        // hintDismissed, and the permission flags are re-read on every call.
        RecSettings s = RecordingLibrary.settings(this);
        JSONObject o = new JSONObject();
        try {
            o.put("autoStart", s.autoStart);
            o.put("beeps", s.beeps);
            o.put("folder", RecordingLibrary.folderDisplay(this));
            o.put("customFolder", RecordingLibrary.hasCustomFolder(this));
            o.put("hintDismissed", s.hintDismissed);
            o.put("version", versionName());
            o.put("firstRun", !s.hintDismissed);
            o.put("micPermission", hasMic());
            o.put("notificationPermission", hasNotificationPermission());
        } catch (Exception ignored) {}
        return o.toString();
    }

    /**
     * setIntent keeps getIntent current. An auto-start request arriving while the activity is
     * alive is both flagged and pushed, so an open page reacts immediately.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null && intent.getBooleanExtra(EXTRA_AUTO_START, false)) {
            autoStartFlag = true;
            pushAutoStart();
        }
    }

    // ----- playback -----

    private void playItem(String id, String name) {
        // Releases any earlier player first, so at most one MediaPlayer is active.
        stopPlayer();
        try {
            Uri uri = Uri.parse(id);
            MediaPlayer p = new MediaPlayer();
            p.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            p.setDataSource(this, uri);
            // prepare is synchronous, so the player is ready to start and report its duration
            // before the next line runs.
            p.prepare();
            // At the end of the track the ticker stops and a final state is pushed. The player
            // stays assigned, so the page still sees it as active but not playing.
            p.setOnCompletionListener(m -> {
                ui.removeCallbacks(ticker);
                pushPlayer();
            });
            p.start();
            player = p;
            playerId = id;
            playerName = name;
            // Removing before posting keeps a single ticker loop when a new item starts while an
            // old one was ticking.
            ui.removeCallbacks(ticker);
            ui.post(ticker);
        } catch (Exception e) {
            stopPlayer();
            pushError("이 녹음을 재생하지 못했습니다");
        }
        pushPlayer();
    }

    /**
     * Clears the ticker, stops and releases the player while ignoring its errors, and resets id
     * and name to empty strings before telling the page.
     */
    private void stopPlayer() {
        ui.removeCallbacks(ticker);
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
        }
        player = null;
        playerId = "";
        playerName = "";
        pushPlayer();
    }

    /**
     * Both branches emit the same keys, so the page can read them without checking for absent
     * fields. Each player query is guarded separately, and negatives are clamped to 0, because
     * getDuration can report -1 when the length is unknown.
     */
    private JSONObject playerJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("active", player != null);
            if (player != null) {
                int pos = 0, dur = 0;
                try { pos = player.getCurrentPosition(); } catch (Exception ignored) {}
                try { dur = player.getDuration(); } catch (Exception ignored) {}
                boolean playing = false;
                try { playing = player.isPlaying(); } catch (Exception ignored) {}
                o.put("id", playerId);
                o.put("title", RecFileName.titleOf(playerName));
                o.put("playing", playing);
                o.put("position", Math.max(0, pos));
                o.put("duration", Math.max(0, dur));
            } else {
                o.put("id", "");
                o.put("title", "");
                o.put("playing", false);
                o.put("position", 0);
                o.put("duration", 0);
            }
        } catch (Exception ignored) {}
        return o;
    }

    // ----- push to JS -----

    private void pushStatus() {
        // Status comes from the recorder hub as JSON text and is inserted as a JavaScript object
        // literal.
        if (!pageReady || webView == null) return;
        runOnUiThread(() -> {
            try {
                String json = RecorderHub.get(this).statusJson();
                webView.evaluateJavascript("window.__onStatus&&window.__onStatus(" + json + ")", null);
            } catch (Exception ignored) {}
        });
    }

    private void pushSettings() {
        if (!pageReady || webView == null) return;
        runOnUiThread(() -> {
            try { webView.evaluateJavascript("window.__onSettings&&window.__onSettings(" + settingsJson() + ")", null); }
            catch (Exception ignored) {}
        });
    }

    private void pushPlayer() {
        if (!pageReady || webView == null) return;
        runOnUiThread(() -> {
            try { webView.evaluateJavascript("window.__onPlayer&&window.__onPlayer(" + playerJson() + ")", null); }
            catch (Exception ignored) {}
        });
    }

    /** Tells the page whether the mic permission is granted. */
    private void pushPermission(boolean granted) {
        if (!pageReady || webView == null) return;
        // Runs on the calling thread. Both callers already run on the main thread.
        webView.evaluateJavascript("window.__onPermission&&window.__onPermission(" + granted + ")", null);
    }

    private void pushSaved(String json) {
        if (!pageReady || webView == null) return;
        runOnUiThread(() -> {
            try { webView.evaluateJavascript("window.__onSaved&&window.__onSaved(" + json + ")", null); }
            catch (Exception ignored) {}
        });
    }

    private void pushError(String msg) {
        if (!pageReady || webView == null) return;
        runOnUiThread(() -> {
            try {
                // quote wraps the message in double quotes and escapes it, so quotes or newlines
                // in the text form a valid string literal instead of breaking the script. Null
                // becomes an empty string.
                String safe = JSONObject.quote(msg == null ? "" : msg);
                webView.evaluateJavascript("window.__onError&&window.__onError(" + safe + ")", null);
            } catch (Exception ignored) {}
        });
    }

    private void pushAutoStart() {
        if (!pageReady || webView == null) return;
        runOnUiThread(() -> webView.evaluateJavascript("window.__onAutoStart&&window.__onAutoStart()", null));
    }

    private void pushInsets() {
        if (!pageReady || webView == null) return;
        // Sends the dp values from the insets listener as two numeric arguments.
        webView.evaluateJavascript("window.__setInsets&&window.__setInsets(" + mTop + "," + mBottom + ")", null);
    }

    private void pushDark() {
        if (!pageReady || webView == null) return;
        webView.evaluateJavascript("window.__setDark&&window.__setDark(" + mDark + ")", null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reacts only when the night bit actually changes. It updates icon appearance, the root
        // background and the page theme.
        boolean dark = (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        if (dark != mDark) {
            mDark = dark;
            applyBarIcons();
            findViewById(R.id.root).setBackgroundColor(Color.parseColor(dark ? SAND_DARK : SAND_LIGHT));
            pushDark();
        }
    }

    @Override
    public void onBackPressed() {
        if (webView == null) { super.onBackPressed(); return; }
        // The page's __onBack result is turned into 1 or 0 so the callback can compare it against
        // "1". If the page does not handle back, the task moves to the background and the activity
        // is not finished.
        webView.evaluateJavascript("(window.__onBack&&window.__onBack())?1:0", value -> {
            if (!"1".equals(value)) moveTaskToBack(true);
        });
    }

    @Override
    protected void onResume() {
        // Refreshes status, settings and player state that may have changed while the activity was
        // away, for example from a recording notification.
        super.onResume();
        pushStatus();
        pushSettings();
        pushPlayer();
    }

    @Override
    protected void onDestroy() {
        // Stops hub callbacks and the ticker before releasing the player and tearing down the
        // WebView, so no late push reaches a destroyed view.
        RecorderHub.get(this).removeListener(hubListener);
        ui.removeCallbacks(ticker);
        if (player != null) {
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        if (webView != null) {
            // Removes the bridge and blanks the page before destroying the view, then nulls the
            // field so the push guards return early.
            webView.removeJavascriptInterface("AndroidRec");
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /** Runs the update check whenever the activity starts. */
    @Override
    protected void onStart() {
        super.onStart();
        UpdateCheck.check(this);
    }

    // ----- JS -> native bridge -----

    private class RecBridge {
        /**
         * Returns JSON text, which the page parses itself.
         */
        @JavascriptInterface public String status() {
            return RecorderHub.get(MainActivity.this).statusJson();
        }
        @JavascriptInterface public String settings() {
            return settingsJson();
        }
        /**
         * Reads the stored settings, changes only the two flags and saves the whole object, so the
         * folder and the hint state are kept.
         */
        @JavascriptInterface public void setSettings(boolean autoStart, boolean beeps) {
            RecSettings s = RecordingLibrary.settings(MainActivity.this);
            s.autoStart = autoStart;
            s.beeps = beeps;
            RecordingLibrary.store(MainActivity.this).save(s);
            pushSettings();
        }
        /**
         * Persists the dismissal. The next settings push then reports firstRun as false.
         */
        @JavascriptInterface public void dismissHint() {
            RecSettings s = RecordingLibrary.settings(MainActivity.this);
            s.hintDismissed = true;
            RecordingLibrary.store(MainActivity.this).save(s);
            pushSettings();
        }
        @JavascriptInterface public boolean hasMic() {
            return MainActivity.this.hasMic();
        }
        @JavascriptInterface public void requestPermissions() {
            runOnUiThread(() -> requestAppPermissions());
        }
        @JavascriptInterface public void openAppSettings() {
            runOnUiThread(() -> {
                try {
                    Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception ignored) {}
            });
        }

        /**
         * Without the mic grant, it asks for permissions and shows an error instead of recording.
         * Otherwise it stops any playback first, so playback and recording do not overlap.
         */
        @JavascriptInterface public void startRecording() {
            if (!hasMic()) {
                runOnUiThread(() -> requestAppPermissions());
                pushError("마이크 권한을 먼저 허용해 주세요");
                return;
            }
            stopPlayer();
            RecorderService.startRecording(MainActivity.this);
        }
        @JavascriptInterface public void pauseRecording() {
            // Pause, resume, toggle and stop are sent to the recorder service as action strings,
            // and the resulting state returns through hubListener.
            RecorderService.command(MainActivity.this, RecorderService.ACTION_PAUSE);
        }
        @JavascriptInterface public void resumeRecording() {
            RecorderService.command(MainActivity.this, RecorderService.ACTION_RESUME);
        }
        @JavascriptInterface public void togglePause() {
            RecorderService.command(MainActivity.this, RecorderService.ACTION_TOGGLE);
        }
        @JavascriptInterface public void stopRecording() {
            RecorderService.command(MainActivity.this, RecorderService.ACTION_STOP);
        }

        /**
         * Any failure yields an empty JSON array, so the page always gets a list.
         */
        @JavascriptInterface public String listRecordings() {
            try { return RecordingLibrary.listJson(MainActivity.this); }
            catch (Exception e) { return "[]"; }
        }
        /**
         * Asks for read, write, persistable and prefix grants on the chosen tree. The result
         * arrives in onActivityResult under REQ_FOLDER.
         */
        @JavascriptInterface public void pickFolder() {
            runOnUiThread(() -> {
                try {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    startActivityForResult(i, REQ_FOLDER);
                } catch (Exception e) {
                    pushError("폴더를 고르는 화면을 열지 못했습니다");
                }
            });
        }
        /**
         * Saves the cleared folder before releasing the old grant. A failed release is ignored,
         * because the setting is already reset either way.
         */
        @JavascriptInterface public void resetFolder() {
            RecSettings s = RecordingLibrary.settings(MainActivity.this);
            String old = s.folderUri;
            s.folderUri = "";
            RecordingLibrary.store(MainActivity.this).save(s);
            if (old != null && !old.isEmpty()) {
                try {
                    getContentResolver().releasePersistableUriPermission(Uri.parse(old),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Exception ignored) {}
            }
            pushSettings();
            pushStatus();
        }
        /**
         * A name rejected by cleanRename, signalled by null, returns false without touching the
         * library.
         */
        @JavascriptInterface public boolean renameRecording(String id, String newName) {
            String clean = RecFileName.cleanRename(newName);
            if (clean == null) return false;
            return RecordingLibrary.rename(MainActivity.this, id, clean);
        }
        @JavascriptInterface public boolean deleteRecording(String id) {
            // Stops playback first if the item being deleted is the one loaded in the player.
            if (playerId.equals(id)) stopPlayer();
            return RecordingLibrary.delete(MainActivity.this, id);
        }
        /**
         * The read grant flag lets the receiving app open the shared URI. The subject is the
         * recording's title derived from its file name.
         */
        @JavascriptInterface public void shareRecording(String id, String name) {
            runOnUiThread(() -> {
                try {
                    Uri uri = RecordingLibrary.shareUri(MainActivity.this, id);
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("audio/mp4");
                    send.putExtra(Intent.EXTRA_STREAM, uri);
                    send.putExtra(Intent.EXTRA_SUBJECT, RecFileName.titleOf(name));
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(send, "녹음 공유"));
                } catch (Exception e) {
                    pushError("공유할 앱을 열지 못했습니다");
                }
            });
        }

        @JavascriptInterface public void playRecording(String id, String name) {
            runOnUiThread(() -> playItem(id, name));
        }
        /**
         * Pausing stops the ticker, and resuming restarts it. Either way the new state is pushed
         * at once.
         */
        @JavascriptInterface public void togglePlay() {
            runOnUiThread(() -> {
                if (player == null) return;
                try {
                    if (player.isPlaying()) {
                        player.pause();
                        ui.removeCallbacks(ticker);
                    } else {
                        player.start();
                        ui.removeCallbacks(ticker);
                        ui.post(ticker);
                    }
                    pushPlayer();
                } catch (Exception ignored) {}
            });
        }
        @JavascriptInterface public void seekTo(int ms) {
            runOnUiThread(() -> {
                if (player == null) return;
                try {
                    // Clamps the target into the track. With a 60000 ms duration, 90000 becomes
                    // 60000 and -500 becomes 0.
                    player.seekTo(Math.max(0, Math.min(ms, player.getDuration())));
                    pushPlayer();
                } catch (Exception ignored) {}
            });
        }
        @JavascriptInterface public void closePlayer() {
            runOnUiThread(() -> stopPlayer());
        }
        @JavascriptInterface public String playerStatus() {
            return playerJson().toString();
        }

        /**
         * Read-and-clear, so one auto-start request starts at most one recording.
         */
        @JavascriptInterface public boolean consumeAutoStart() {
            boolean v = autoStartFlag;
            autoStartFlag = false;
            return v;
        }

        /** Opens the guide in the device's own browser, never inside the app. */
        @JavascriptInterface public void openGuide() {
            runOnUiThread(() -> {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(GUIDE_URL));
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception ignored) {}
            });
        }

        /** Plays haptic feedback on the root view, or on the WebView if the root is missing. */
        @JavascriptInterface public void vibrate() {
            runOnUiThread(() -> {
                try {
                    View root = findViewById(R.id.root);
                    if (root != null) root.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    else if (webView != null) webView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                } catch (Exception ignored) {}
            });
        }

        @JavascriptInterface public void applyTheme(boolean dark, String statusColor, String navColor) {
            // An unparsable status colour falls back to the sand colour for the requested mode,
            // and an unparsable nav colour falls back to the status colour.
            final int status = parseColor(statusColor, Color.parseColor(dark ? SAND_DARK : SAND_LIGHT));
            final int nav = parseColor(navColor, status);
            runOnUiThread(() -> {
                try {
                    getWindow().setStatusBarColor(status);
                    getWindow().setNavigationBarColor(nav);
                } catch (Exception ignored) {}
                WindowInsetsControllerCompat c =
                        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
                // Icon appearance follows each bar's own colour, not the dark flag. White scores
                // 1, which is above 0.55, so it gets dark icons, while a grey of 128 scores about
                // 0.216 and gets light ones.
                c.setAppearanceLightStatusBars(luminance(status) > 0.55);
                c.setAppearanceLightNavigationBars(luminance(nav) > 0.55);
                View root = findViewById(R.id.root);
                // The root background follows the navigation colour, so the edge-to-edge area
                // behind the bottom bar matches it.
                if (root != null) root.setBackgroundColor(nav);
            });
        }
    }
}
