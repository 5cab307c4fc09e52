/*
 * Keeps posts in one SQLite table behind a ContentProvider. URIs are matched either as the whole
 * table or as one row by _id, and reads and writes go through a lazily opened SQLiteOpenHelper.
 * Every write notifies observers of the URI it was given. A UNIQUE content_id column combined with
 * CONFLICT_REPLACE on insert means that fetching a post again swaps its row out instead of adding
 * a second one. Changing the database version drops the table and recreates it empty.
 */
package zalvirix.wargag.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the posts in SQLite. A post whose content_id is stored already replaces its row.
 */
public class DataProvider extends ContentProvider {

    private static final int POSTS = 1;
    private static final int POST_ID = 2;

    /**
     * The bare path maps to POSTS, and the path plus a numeric segment, such as .../5, maps to
     * POST_ID. Because "#" matches digits only, any other segment gives NO_MATCH.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(DataProviderContract.AUTHORITY, DataProviderContract.PATH, POSTS);
        uriMatcher.addURI(DataProviderContract.AUTHORITY, DataProviderContract.PATH + "/#", POST_ID);
    }

    private DatabaseHelper databaseHelper;

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the database; the file is created or upgraded on the
        // first getReadableDatabase or getWritableDatabase call.
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case POSTS:
                return DataProviderContract.MIME_TYPE_ROWS;
            case POST_ID:
                return DataProviderContract.MIME_TYPE_SINGLE_ROW;
            default:
                // Unmatched URIs have no MIME type.
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // For a single-row URI the caller's selection and arguments are discarded and replaced by
        // a match on the _id taken from the last path segment.
        if (uriMatcher.match(uri) == POST_ID) {
            selection = DataProviderContract.COLUMN_ID + " = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        // A replaced row gets a new _id, so the feed is kept in its own order: newest first.
        if (sortOrder == null) {
            sortOrder = DataProviderContract.COLUMN_CREATED_AT + " DESC";
        }
        return databaseHelper.getReadableDatabase().query(DataProviderContract.DATABASE_TABLE,
                projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // CONFLICT_REPLACE deletes any existing row with the same content_id and inserts the
        // values as a fresh row. Columns missing from values therefore fall back to their
        // defaults; for example, rated reverts to 0 rather than keeping the old value. The
        // returned id is the new row's _id, or -1 if the insert failed.
        long id = databaseHelper.getWritableDatabase().insertWithOnConflict(DataProviderContract.DATABASE_TABLE,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange(uri);
        return ContentUris.withAppendedId(DataProviderContract.CONTENT_URI_POSTS, id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // All rows go in one transaction, so the batch costs one commit. An exception thrown
        // mid-loop ends the transaction without setTransactionSuccessful, which rolls back the
        // rows already written.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                db.insertWithOnConflict(DataProviderContract.DATABASE_TABLE, null, value, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Observers get one notification for the whole batch rather than one per row.
        notifyChange(uri);
        // The count is the number of values given, not the number of rows written: a row rejected
        // by insertWithOnConflict returns -1 without throwing and is still counted.
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The URI is not matched here; only the caller's selection picks the rows.
        int count = databaseHelper.getWritableDatabase().update(DataProviderContract.DATABASE_TABLE,
                values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uriMatcher.match(uri) == POST_ID) {
            selection = DataProviderContract.COLUMN_ID + " = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        int count = databaseHelper.getWritableDatabase().delete(DataProviderContract.DATABASE_TABLE,
                selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    private void notifyChange(Uri uri) {
        // MainActivity registers on the posts URI with descendants enabled, so notifying either
        // the table URI or a row URI reaches it.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DataProviderContract.DATABASE_NAME, null, DataProviderContract.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps _id values from being reused after deletes or replacements, and
            // content_id's UNIQUE constraint is what CONFLICT_REPLACE keys on.
            db.execSQL("CREATE TABLE " + DataProviderContract.DATABASE_TABLE + " ("
                    + DataProviderContract.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + DataProviderContract.COLUMN_CONTENT_ID + " INTEGER UNIQUE, "
                    + DataProviderContract.COLUMN_CATEGORY_ID + " INTEGER, "
                    + DataProviderContract.COLUMN_CREATED_AT + " INTEGER, "
                    + DataProviderContract.COLUMN_TAG_ID + " INTEGER, "
                    + DataProviderContract.COLUMN_DESCRIPTION + " TEXT, "
                    + DataProviderContract.COLUMN_RATING + " INTEGER, "
                    + DataProviderContract.COLUMN_MEDIA_URL + " TEXT, "
                    + DataProviderContract.COLUMN_MEDIA_PREVIEW_URL + " TEXT, "
                    + DataProviderContract.COLUMN_WARGAG_URL + " TEXT, "
                    + DataProviderContract.COLUMN_TYPE + " TEXT, "
                    + DataProviderContract.COLUMN_NICKNAME + " TEXT, "
                    + DataProviderContract.COLUMN_REPUTATION + " INTEGER, "
                    + DataProviderContract.COLUMN_STATUS_IMAGE + " TEXT, "
                    + DataProviderContract.COLUMN_IMAGE + " BLOB, "
                    + DataProviderContract.COLUMN_RATED + " INTEGER DEFAULT 0, "
                    + DataProviderContract.COLUMN_FAVORITE + " INTEGER DEFAULT 0, "
                    + DataProviderContract.COLUMN_RESERVED_INT + " INTEGER, "
                    + DataProviderContract.COLUMN_RESERVED_STR + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading discards every stored post along with its image and its rated and favorite
            // flags; the table is rebuilt from onCreate's schema.
            db.execSQL("DROP TABLE IF EXISTS " + DataProviderContract.DATABASE_TABLE);
            onCreate(db);
        }
    }
}
