/*
 * Emulates the phone's media store in an in-memory SQLite images table, with each image's file in
 * a DCIM folder under the app's external files directory. insert adds the row, then derives the
 * file path from the new id and MIME type, stores it in _data, and registers stream suppliers with
 * Robolectric's shadow resolver so openOutputStream and openInputStream on the item URI reach that
 * file. query, update and delete treat a URI whose last segment is all digits as one row by id;
 * any other URI uses the caller's selection. onCreate, run by install, must come before any other
 * call.
 */
package testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * The device's picture gallery for tests: the media provider's images table (MediaStore.Images.Media,
 * authority "media"), kept in SQLite with the image files in a folder, as the phone keeps them. It
 * answers queries on the images and single image URIs, inserts (an image gets a file that
 * openOutputStream writes and openInputStream reads, as MediaStore.Images.Media.insertImage and
 * image loaders use them), updates and deletes.
 */
public class DeviceGallery extends ContentProvider {

    /**
     * In-memory database: rows live as long as this provider instance, while the files stay in
     * folder.
     */
    private SQLiteDatabase db;
    private File folder;

    /** Registers the provider in the running app and returns it. */
    public static DeviceGallery install() {
        return Robolectric.setupContentProvider(DeviceGallery.class, MediaStore.AUTHORITY);
    }

    /** Saves a picture of one colour (w x h) as a PNG in album, as the camera or a download would; returns its file. */
    public File addImage(String album, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Calls insert directly rather than through the resolver; the row, its file path and the
        // stream suppliers are set up the same way.
        Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Looks up the _data path that insert just wrote; throws FileNotFoundException if the row
        // is missing.
        File file = file(uri);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        folder = new File(getContext().getExternalFilesDir(null), "DCIM");
        folder.mkdirs();
        // A null path gives an in-memory database.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, title TEXT,"
                + " description TEXT, mime_type TEXT, bucket_display_name TEXT, date_added INTEGER, date_modified INTEGER, is_pending INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (isItem(uri)) {
            // An item URI such as .../images/media/7 becomes "_id = 7", and the caller's selection
            // and arguments are dropped.
            selection = "_id = " + ContentUris.parseId(uri);
            selectionArgs = null;
        }
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // The pending flag is dropped, so is_pending keeps its default 0 and no row is ever hidden
        // as pending.
        row.remove(MediaStore.Images.Media.IS_PENDING);
        if (!row.containsKey(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)) {
            // Rows inserted without an album land in "Pictures".
            row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Pictures");
        }
        // date_added is in seconds, as MediaStore stores it.
        row.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        // insertOrThrow throws SQLException on failure instead of returning -1, so id is always a
        // real row id.
        long id = db.insertOrThrow("images", null, row);
        String type = row.getAsString(MediaStore.Images.Media.MIME_TYPE);
        ContentValues data = new ContentValues();
        // The path needs the new id, hence the second step: id 3 with image/png gives DCIM/3.png,
        // any other or missing type DCIM/3.jpg.
        data.put(MediaStore.Images.Media.DATA, new File(folder, id + ("image/png".equals(type) ? ".png" : ".jpg")).getPath());
        db.update("images", data, "_id = " + id, null);
        Uri item = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        // the image's streams, as openFile would give them (Robolectric's resolver takes them so)
        File file = new File(data.getAsString(MediaStore.Images.Media.DATA));
        ShadowContentResolver resolver = Shadows.shadowOf(getContext().getContentResolver());
        // Each open gets a fresh stream; FileOutputStream truncates, so every write replaces the
        // whole picture. The checked FileNotFoundException is wrapped because the supplier cannot
        // throw it.
        resolver.registerOutputStreamSupplier(item, () -> {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        resolver.registerInputStreamSupplier(item, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        row.remove(MediaStore.Images.Media.IS_PENDING);
        // An update that only cleared or set is_pending reports one row changed without touching
        // the table.
        if (row.size() == 0) {
            return 1;
        }
        return isItem(uri) ? db.update("images", row, "_id = " + ContentUris.parseId(uri), null)
                : db.update("images", row, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return isItem(uri) ? db.delete("images", "_id = " + ContentUris.parseId(uri), null) : db.delete("images", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Only single-image URIs have a type; collection URIs give null.
        return isItem(uri) ? "image/*" : null;
    }

    private File file(Uri uri) throws FileNotFoundException {
        try (Cursor cursor = db.query("images", new String[] {MediaStore.Images.Media.DATA}, "_id = " + ContentUris.parseId(uri), null, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return new File(cursor.getString(0));
        }
    }

    private static boolean isItem(Uri uri) {
        // "12" is an item, "media" is not; a URI with no path segments gives null and is not an
        // item.
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }
}
