/*
 * Knows where recordings and settings live. Settings are kept as RecSettings text in the app's
 * files folder. Recordings go to Music/ShRecorder in shared storage, or to a document tree the
 * user picked, reached through DocumentsContract. Items reach the page as JSON whose id is a
 * file:// URI in the default folder and the document URI in a picked one; both parse with
 * Uri.parse, which is how MainActivity plays them.
 */
package com.dallanix.recorder;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static access to the settings file and the current recordings folder.
 */
public final class RecordingLibrary {

    /** The app's folder under shared Music storage; xml/file_paths shares it. */
    static final String FOLDER = "ShRecorder";

    private RecordingLibrary() {
    }

    /* ---------- settings ---------- */

    /** Read anew on every call, so a saved change applies at once. */
    public static RecSettings settings(Context c) {
        File f = settingsFile(c);
        if (!f.exists()) return new RecSettings();
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            copy(new FileInputStream(f), b);
            return RecSettings.fromText(b.toString("UTF-8"));
        } catch (IOException e) {
            return new RecSettings();
        }
    }

    public static Store store(Context c) {
        return new Store(settingsFile(c));
    }

    /** Writes the settings that {@link #settings} reads. */
    public static final class Store {
        private final File file;

        private Store(File file) {
            this.file = file;
        }

        public void save(RecSettings s) {
            try (OutputStream o = new FileOutputStream(file)) {
                o.write(s.toText().getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        }
    }

    private static File settingsFile(Context c) {
        return new File(c.getFilesDir(), "settings.txt");
    }

    /* ---------- folder ---------- */

    /** Android 10 and below write to shared storage only with WRITE_EXTERNAL_STORAGE. */
    public static boolean needsLegacyWritePermission() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q;
    }

    public static boolean hasCustomFolder(Context c) {
        return !settings(c).folderUri.isEmpty();
    }

    /** "Music/ShRecorder", or the picked tree's own name. */
    public static String folderDisplay(Context c) {
        String tree = settings(c).folderUri;
        if (tree.isEmpty()) return Environment.DIRECTORY_MUSIC + "/" + FOLDER;
        Uri t = Uri.parse(tree);
        try (Cursor q = c.getContentResolver().query(treeRoot(t),
                new String[]{Document.COLUMN_DISPLAY_NAME}, null, null, null, null)) {
            if (q != null && q.moveToFirst()) return q.getString(0);
        } catch (Exception ignored) {
        }
        return t.getLastPathSegment();
    }

    private static File defaultDir() {
        // Below the storage root, as FileProvider's external-path resolves it.
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC + "/" + FOLDER);
    }

    private static Uri treeRoot(Uri tree) {
        return DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
    }

    /* ---------- recordings ---------- */

    /**
     * Moves a finished temp file into the current folder as {@code name}. Returns the saved item,
     * or {"error": …} when saving failed, in which case the temp file stays.
     */
    public static JSONObject publish(Context c, File temp, String name) {
        try {
            String tree = settings(c).folderUri;
            if (tree.isEmpty()) {
                File dir = defaultDir();
                dir.mkdirs();
                File out = new File(dir, name);
                // The cache and shared storage may be different file systems, where rename fails.
                if (!temp.renameTo(out)) {
                    copy(new FileInputStream(temp), new FileOutputStream(out));
                    temp.delete();
                }
                return item(Uri.fromFile(out).toString(), name, out.length(), out.lastModified());
            }
            ContentResolver r = c.getContentResolver();
            Uri doc = DocumentsContract.createDocument(r, treeRoot(Uri.parse(tree)), "audio/mp4", name);
            if (doc == null) throw new IOException("createDocument");
            long size = temp.length();
            copy(new FileInputStream(temp), r.openOutputStream(doc));
            temp.delete();
            return item(doc.toString(), name, size, System.currentTimeMillis());
        } catch (Exception e) {
            JSONObject o = new JSONObject();
            try {
                o.put("error", "녹음을 폴더에 저장하지 못했습니다");
            } catch (JSONException ignored) {
            }
            return o;
        }
    }

    /** JSON array of the current folder's recordings, newest first. */
    public static String listJson(Context c) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        String tree = settings(c).folderUri;
        if (tree.isEmpty()) {
            File[] files = defaultDir().listFiles();
            if (files != null) {
                for (File f : files) {
                    if (isRecording(f.getName())) {
                        items.add(item(Uri.fromFile(f).toString(), f.getName(), f.length(), f.lastModified()));
                    }
                }
            }
        } else {
            Uri t = Uri.parse(tree);
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(t, DocumentsContract.getTreeDocumentId(t));
            try (Cursor q = c.getContentResolver().query(children, new String[]{Document.COLUMN_DOCUMENT_ID,
                    Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED},
                    null, null, null, null)) {
                while (q != null && q.moveToNext()) {
                    if (isRecording(q.getString(1))) {
                        items.add(item(DocumentsContract.buildDocumentUriUsingTree(t, q.getString(0)).toString(),
                                q.getString(1), q.getLong(2), q.getLong(3)));
                    }
                }
            }
        }
        items.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        return new JSONArray(items).toString();
    }

    /** Refuses a name that is already taken in the default folder. */
    public static boolean rename(Context c, String id, String cleanName) {
        try {
            Uri u = Uri.parse(id);
            if (isFile(u)) {
                File f = new File(u.getPath());
                File to = new File(f.getParentFile(), cleanName);
                return !to.exists() && f.renameTo(to);
            }
            return DocumentsContract.renameDocument(c.getContentResolver(), u, cleanName) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean delete(Context c, String id) {
        try {
            Uri u = Uri.parse(id);
            if (isFile(u)) return new File(u.getPath()).delete();
            return DocumentsContract.deleteDocument(c.getContentResolver(), u);
        } catch (Exception e) {
            return false;
        }
    }

    /** A content URI that another app may read once granted. */
    public static Uri shareUri(Context c, String id) {
        Uri u = Uri.parse(id);
        if (!isFile(u)) return u;
        return FileProvider.getUriForFile(c, c.getPackageName() + ".files", new File(u.getPath()));
    }

    private static boolean isFile(Uri u) {
        return ContentResolver.SCHEME_FILE.equals(u.getScheme());
    }

    private static boolean isRecording(String name) {
        return name != null && name.toLowerCase(Locale.ROOT).endsWith(RecFileName.EXT);
    }

    private static JSONObject item(String id, String name, long size, long date) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", name);
        o.put("title", RecFileName.titleOf(name));
        o.put("duration", RecFileName.parseDuration(name));
        o.put("size", size);
        o.put("date", date);
        return o;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream i = in; OutputStream o = out) {
            byte[] buf = new byte[8192];
            for (int n; (n = i.read(buf)) > 0; ) o.write(buf, 0, n);
        }
    }
}
