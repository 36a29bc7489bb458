/*
 * One test a job, through MainActivity's page bridge, RecorderService and the tile as the app joins
 * them, with Robolectric as the host.
 */
package com.dallanix.recorder;

import static com.dallanix.recorder.Host.page;
import static com.dallanix.recorder.Host.pushed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dallanix.recorder.stubs.DirDocumentsProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the whole app inside Robolectric. Page calls go through Host.page, and results are read
 * back with Host.pushed, which finds the last script of that name the app pushed to the WebView.
 * Robolectric runs no services by itself, so each service intent the app sends is taken off the
 * shadow application and delivered by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private Application app;
    /**
     * The default recordings folder as RecordingLibrary.defaultDir builds it: the storage root,
     * then Music/ShRecorder.
     */
    private File music;

    @Before
    public void setUp() {
        // Clears the hub singleton and the page log, so no test sees a hub or pushed scripts left
        // over from an earlier one.
        Host.fresh();
        app = RuntimeEnvironment.getApplication();
        music = new File(Environment.getExternalStorageDirectory(), "Music/ShRecorder");
    }

    private MainActivity launch() {
        // Host.launch also finishes the page load, so the start-up pushes are already in the log
        // when this returns.
        return Host.launch(new Intent(app, MainActivity.class)).get();
    }

    private static JSONObject json(String pushed) throws Exception {
        return new JSONObject(pushed);
    }

    private static void idle() {
        // Runs whatever has been posted to the main looper so far, such as pushes the app posts
        // instead of sending at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a recording from the page and runs the service as the system would. */
    private ServiceController<RecorderService> start(MainActivity a) throws Exception {
        // Without this grant, startRecording starts no service and only asks for the permission,
        // as startWithoutMicAsksForIt shows.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page(a, "startRecording");
        // The page call only sends an intent; the service is built from that intent and run with
        // start id 1, and later commands use ids 2 and 3.
        Intent i = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(RecorderService.class, i).create().startCommand(0, 1);
    }

    /** The microphone's part: the recorded bytes land in the hub's temp file. */
    private void speak(int bytes, long ms) throws Exception {
        // Writes zero bytes into the hub's private tempFile, which later becomes the published
        // file. Advancing the main looper by ms also moves the clock the hub measures length with,
        // so 150_000 here gives a 150 s recording.
        File temp = ReflectionHelpers.getField(RecorderHub.get(app), "tempFile");
        try (FileOutputStream o = new FileOutputStream(temp)) {
            o.write(new byte[bytes]);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Stops from the page, runs the service's command and waits for the save. */
    private JSONObject stop(MainActivity a, ServiceController<RecorderService> svc) throws Exception {
        page(a, "stopRecording");
        // The stop request is also just an intent, delivered to the same service with start id 2.
        svc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The save completes apart from this thread, so this waits up to 100 × 50 ms = 5 s for
        // lastSavedAt to turn nonzero. idle() then delivers the __onSaved push that was posted to
        // the main looper.
        for (int i = 0; i < 100 && RecorderHub.get(app).lastSavedAt() == 0; i++) Thread.sleep(50);
        idle();
        return json(pushed("__onSaved"));
    }

    private JSONObject record(MainActivity a) throws Exception {
        ServiceController<RecorderService> svc = start(a);
        // 1500 ms is long enough to be kept, unlike the 300 ms in tooShortRecordingIsAnError.
        speak(2048, 1500);
        return stop(a, svc);
    }

    @Test
    public void startLoadsThePageAndPushesState() throws Exception {
        MainActivity a = launch();
        assertEquals("file:///android_asset/index.html",
                shadowOf((android.webkit.WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
        // Under Robolectric the insets come out as 0,0 and the dark theme is off.
        assertEquals("0,0", pushed("__setInsets"));
        assertEquals("false", pushed("__setDark"));
        assertEquals("idle", json(pushed("__onStatus")).getString("state"));
        JSONObject s = json(pushed("__onSettings"));
        // Robolectric gives every test a new files folder, so no settings file exists yet, and
        // folderDisplay falls back to the default folder's name.
        assertTrue(s.getBoolean("firstRun"));
        assertEquals("Music/ShRecorder", s.getString("folder"));
    }

    @Test
    public void permissionRequestAnswersWithTheMicState() throws Exception {
        MainActivity a = launch();
        page(a, "requestPermissions");
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        shadowOf(app).grantPermissions(asked);
        // 9101 is the request code the activity checks. new int[n] is all zeros, which is
        // PackageManager.PERMISSION_GRANTED for every permission asked.
        a.onRequestPermissionsResult(9101, asked, new int[asked.length]);
        assertEquals("true", pushed("__onPermission"));
        assertTrue(json(pushed("__onSettings")).getBoolean("micPermission"));
    }

    @Test
    public void recordingIsSavedToTheFolder() throws Exception {
        MainActivity a = launch();
        ServiceController<RecorderService> svc = start(a);
        assertEquals("recording", json(pushed("__onStatus")).getString("state"));
        assertNotNull(shadowOf(svc.get()).getLastForegroundNotification());
        // 150_000 ms is 2 m 30 s, hence the _02m30s suffix and a duration of 150_000 read back
        // from the name.
        speak(2048, 150_000);
        JSONObject saved = stop(a, svc);
        assertTrue(saved.getString("name").endsWith("_02m30s.m4a"));
        assertEquals(150_000, saved.getLong("duration"));
        // The saved file holds exactly the 2048 bytes written to the temp file, whether it got
        // there by rename or by copy.
        assertEquals(2048, new File(music, saved.getString("name")).length());
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertEquals("idle", json(pushed("__onStatus")).getString("state"));
    }

    @Test
    public void tooShortRecordingIsAnError() throws Exception {
        MainActivity a = launch();
        ServiceController<RecorderService> svc = start(a);
        // 300 ms is refused, while the 1500 ms used elsewhere is kept, so the app's minimum length
        // lies between the two.
        speak(2048, 300);
        page(a, "stopRecording");
        svc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals("\"너무 짧아서 저장하지 않았습니다\"", pushed("__onError"));
        // File.list returns null when the folder does not exist; publish would have created it, so
        // nothing was published.
        assertNull(music.list());
    }

    @Test
    public void startWithoutMicAsksForIt() throws Exception {
        MainActivity a = launch();
        page(a, "startRecording");
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(shadowOf(a).getLastRequestedPermission());
        assertEquals("\"마이크 권한을 먼저 허용해 주세요\"", pushed("__onError"));
    }

    /** Clicks a button of the notification's layout, as the shade does, and runs what it sends. */
    private void click(ServiceController<RecorderService> svc, int id, String expectText) {
        Notification n = shadowOf(svc.get()).getLastForegroundNotification();
        // Applying the RemoteViews to a FrameLayout inflates the notification layout the way the
        // shade does. The click then fires the button's pending intent, which starts the service
        // again.
        View v = n.contentView.apply(app, new FrameLayout(app));
        assertEquals(expectText, ((TextView) v.findViewById(id)).getText().toString());
        v.findViewById(id).performClick();
        svc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
    }

    @Test
    public void notificationButtonsDriveTheRecording() throws Exception {
        MainActivity a = launch();
        ServiceController<RecorderService> svc = start(a);
        RecorderHub hub = RecorderHub.get(app);
        // The pause button's label changes after a pause, so the same id is checked first with one
        // text and then with the other.
        click(svc, R.id.notiPause, "일시정지");
        assertEquals(RecState.PAUSED, hub.state());
        assertNotNull(shadowOf(svc.get()).getLastForegroundNotification().bigContentView);
        click(svc, R.id.notiPause, "계속");
        assertEquals(RecState.RECORDING, hub.state());
        // Gives the recording 1.5 s, so the stop saves it instead of refusing it as too short.
        speak(2048, 1500);
        click(svc, R.id.notiStop, "정지");
        assertFalse(hub.isActive());
    }

    @Test
    public void tileShowsStateAndTapOpensTheRecorder() throws Exception {
        RecorderTileService tile = Robolectric.buildService(RecorderTileService.class).create().get();
        tile.onStartListening();
        Tile t = tile.getQsTile();
        assertEquals("녹음", t.getLabel());
        // With no recording running, the tile is inactive and shows the tap hint.
        assertEquals(Tile.STATE_INACTIVE, t.getState());
        assertEquals("탭하여 녹음", t.getSubtitle());
        assertNotNull(t.getIcon());
        // The tap opens MainActivity with auto_start set, rather than starting the service itself.
        tile.onClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("auto_start", false));

        start(launch());
        assertEquals(Tile.STATE_ACTIVE, t.getState());
        // The tile's Tile object is updated in place. No looper time has passed since the start,
        // so the elapsed time is 0, which RecState.clock shows as 00:00.
        assertEquals("00:00", t.getSubtitle());
    }

    @Test
    public void autoStartIsConsumedOnce() throws Exception {
        ActivityController<MainActivity> c = Host.launch(new Intent(app, MainActivity.class).putExtra("auto_start", true));
        // The flag reads true only once, so a page reload cannot start a second recording.
        assertEquals(true, page(c.get(), "consumeAutoStart"));
        assertEquals(false, page(c.get(), "consumeAutoStart"));
        c.newIntent(new Intent(app, MainActivity.class).putExtra("auto_start", true));
        // A new intent reaching a running activity does not wait for the page to ask: it pushes
        // __onAutoStart with no arguments and arms the flag again.
        assertEquals("", pushed("__onAutoStart"));
        assertEquals(true, page(c.get(), "consumeAutoStart"));
    }

    private File file(String name, long modified) throws Exception {
        music.mkdirs();
        File f = new File(music, name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(new byte[1000]);
        }
        // The modified time becomes the item's date, which listJson sorts by.
        f.setLastModified(modified);
        return f;
    }

    private JSONArray list(MainActivity a) throws Exception {
        return new JSONArray((String) page(a, "listRecordings"));
    }

    @Test
    public void listShowsRecordingsNewestFirst() throws Exception {
        file("20260101_100000_00m45s.m4a", 1_000_000);
        file("20260102_100000_1h10m05s.m4a", 2_000_000);
        // Newest of the three, but it lacks the .m4a ending, so the list skips it.
        file("notes.txt", 3_000_000);
        JSONArray l = list(launch());
        assertEquals(2, l.length());
        JSONObject first = l.getJSONObject(0);
        assertEquals("20260102_100000_1h10m05s", first.getString("title"));
        // 1h10m05s is 3600 + 600 + 5 = 4205 s, which is 4_205_000 ms.
        assertEquals(4_205_000, first.getLong("duration"));
        assertEquals(1000, first.getLong("size"));
        assertEquals(Uri.fromFile(new File(music, first.getString("name"))).toString(), first.getString("id"));
    }

    @Test
    public void playerPlaysSeeksAndCloses() throws Exception {
        file("a_01m00s.m4a", 1000);
        MainActivity a = launch();
        JSONObject it = list(a).getJSONObject(0);
        // Registers a 60 s length for that exact data source, so the shadow player can prepare the
        // file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(it.getString("id"))),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        page(a, "playRecording", it.getString("id"), it.getString("name"));
        JSONObject p = json(pushed("__onPlayer"));
        assertTrue(p.getBoolean("playing"));
        assertEquals("a_01m00s", p.getString("title"));
        assertEquals(60_000, p.getInt("duration"));
        page(a, "togglePlay");
        assertFalse(json(pushed("__onPlayer")).getBoolean("playing"));
        page(a, "seekTo", 90_000);
        idle();
        // A seek past the end (90 s) reads back as the 60 s length once the looper has run.
        assertEquals(60_000, json((String) page(a, "playerStatus")).getInt("position"));
        page(a, "closePlayer");
        assertFalse(json(pushed("__onPlayer")).getBoolean("active"));
    }

    @Test
    public void renameCleansTheNameAndRefusesBadOnes() throws Exception {
        file("a_00m45s.m4a", 1000);
        file("taken.m4a", 2000);
        MainActivity a = launch();
        // Sorted newest first, taken.m4a (date 2000) comes first, so index 1 is a_00m45s.m4a.
        String id = list(a).getJSONObject(1).getString("id");
        // Nothing is left after cleaning, so no rename is tried.
        assertEquals(false, page(a, "renameRecording", id, " ?*: "));
        // Cleaning gives taken.m4a, with the extension case normalised, and that name already
        // exists, so the rename is refused.
        assertEquals(false, page(a, "renameRecording", id, "taken.M4A"));
        // The colon is dropped, and .m4a is added.
        assertEquals(true, page(a, "renameRecording", id, "회의: 메모"));
        assertTrue(new File(music, "회의 메모.m4a").exists());
        assertFalse(new File(music, "a_00m45s.m4a").exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        File f = file("a_00m45s.m4a", 1000);
        MainActivity a = launch();
        assertEquals(true, page(a, "deleteRecording", list(a).getJSONObject(0).getString("id")));
        assertFalse(f.exists());
        assertEquals(0, list(a).length());
    }

    @Test
    public void shareHandsOnAReadableContentUri() throws Exception {
        File f = file("a_00m45s.m4a", 1000);
        MainActivity a = launch();
        page(a, "shareRecording", Uri.fromFile(f).toString(), f.getName());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT. The title, without the
        // extension, becomes the subject.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("a_00m45s", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", uri.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals(1000, in.readAllBytes().length);
        }
    }

    @Test
    public void pickedFolderHoldsRecordingsUntilReset() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Recordings");
        // The stub provider serves dir as a document tree and returns its tree URI.
        Uri tree = DirDocumentsProvider.register(dir);
        MainActivity a = launch();
        page(a, "pickFolder");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Answers the picker with the tree, which the activity stores as folderUri.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        JSONObject s = json(pushed("__onSettings"));
        // The display name comes from querying the tree's root document.
        assertEquals("Recordings", s.getString("folder"));
        assertTrue(s.getBoolean("customFolder"));

        JSONObject saved = record(a);
        String[] names = dir.list();
        // Publishing through createDocument left exactly one file in the picked folder, and none
        // in the default folder is checked here.
        assertArrayEquals(new String[]{saved.getString("name")}, names);
        String id = list(a).getJSONObject(0).getString("id");
        // In a picked folder both ids are the document URI built from the tree.
        assertEquals(saved.getString("id"), id);
        assertEquals(true, page(a, "renameRecording", id, "메모"));
        // renameDocument applies the same cleaning as in the default folder, adding .m4a.
        assertTrue(new File(dir, "메모.m4a").exists());
        id = list(a).getJSONObject(0).getString("id");
        assertEquals(true, page(a, "deleteRecording", id));
        assertEquals(0, dir.list().length);

        page(a, "resetFolder");
        s = json(pushed("__onSettings"));
        assertEquals("Music/ShRecorder", s.getString("folder"));
        assertFalse(s.getBoolean("customFolder"));
    }

    @Test
    public void settingsAreKeptAcrossLaunches() throws Exception {
        // A settings file written in one launch must be read back by the next.
        ActivityController<MainActivity> c = Host.launch(new Intent(app, MainActivity.class));
        page(c.get(), "setSettings", true, false);
        page(c.get(), "dismissHint");
        c.pause().stop().destroy();
        // Clears the hub and the page log but not the files folder, so the next launch reads
        // settings.txt from disk.
        Host.fresh();
        launch();
        JSONObject s = json(pushed("__onSettings"));
        assertTrue(s.getBoolean("autoStart"));
        assertFalse(s.getBoolean("beeps"));
        assertTrue(s.getBoolean("hintDismissed"));
        assertFalse(s.getBoolean("firstRun"));
    }
}
