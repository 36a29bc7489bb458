/*
 * Stand-in for the system's documents provider, which Robolectric lacks: a DocumentsProvider
 * over one directory, so a picked folder's DocumentsContract calls do real file work. Document
 * ids are paths below the directory's parent, the directory's own name being the tree's root.
 * The start and the tests register it with register(dir), as the system would hold it.
 */
package com.dallanix.recorder.stubs;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

public class DirDocumentsProvider extends DocumentsProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS};

    private static File base;

    /** Serves dir and returns the tree URI that picking it would give. */
    public static Uri register(File dir) {
        dir.mkdirs();
        base = dir.getParentFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(DirDocumentsProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.getName());
    }

    @Override public boolean onCreate() {
        return true;
    }

    /** Robolectric's ContentResolver hands on this form, which a device's turns into query args. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, CancellationSignal signal) {
        return query(uri, projection, new Bundle(), signal);
    }

    /**
     * Returns an empty cursor with only the root id column, whereas the system's external storage
     * provider lists a row for each storage root.
     */
    @Override public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(projection == null ? COLUMNS : projection);
        row(c, documentId);
        return c;
    }

    @Override public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(projection == null ? COLUMNS : projection);
        String[] names = file(parentId).list();
        if (names != null) for (String n : names) row(c, parentId + "/" + n);
        return c;
    }

    @Override public boolean isChildDocument(String parentId, String documentId) {
        return documentId.startsWith(parentId + "/");
    }

    @Override public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * The mimeType argument is ignored, and an existing name fails with FileNotFoundException,
     * whereas the system's provider picks a unique name (and extension) from displayName and
     * mimeType.
     */
    @Override public String createDocument(String parentId, String mimeType, String displayName)
            throws FileNotFoundException {
        String id = parentId + "/" + displayName;
        try {
            if (!file(id).createNewFile()) throw new FileNotFoundException(id + " exists");
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return id;
    }

    @Override public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File f = file(documentId);
        File to = new File(f.getParentFile(), displayName);
        if (to.exists() || !f.renameTo(to)) throw new FileNotFoundException(displayName);
        return documentId.substring(0, documentId.lastIndexOf('/') + 1) + displayName;
    }

    @Override public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!file(documentId).delete()) throw new FileNotFoundException(documentId);
    }

    private static File file(String documentId) throws FileNotFoundException {
        File f = new File(base, documentId);
        if (!f.exists() && !f.getParentFile().isDirectory()) throw new FileNotFoundException(documentId);
        return f;
    }

    private static void row(MatrixCursor c, String documentId) throws FileNotFoundException {
        File f = file(documentId);
        MatrixCursor.RowBuilder r = c.newRow();
        r.add(Document.COLUMN_DOCUMENT_ID, documentId);
        r.add(Document.COLUMN_DISPLAY_NAME, f.getName());
        r.add(Document.COLUMN_SIZE, f.length());
        r.add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
        // Every file reports audio/mp4 whatever its name, whereas the system's provider derives
        // the MIME type from the file's extension.
        r.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "audio/mp4");
        r.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_RENAME
                | Document.FLAG_SUPPORTS_DELETE | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0));
    }
}
