/*
 * Constants that fix the posts content provider's address, MIME types, SQLite database and table
 * names, and column names; DataProviderHelper builds every resolver call from them. postProjection
 * lists the columns in a fixed order, so cursors made with it can be read by index.
 * buildContentUri appends a content ID to the posts URI to address a single item.
 */
package zalvirix.wargag.contentprovider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class DataProviderContract implements BaseColumns {

    //content://AUTHORITY/PATH

    public static final String SCHEME = "content";
    /**
     * Content resolver calls reach the provider only if this matches the authority declared for it
     * in the manifest.
     */
    public static final String AUTHORITY = "zalvirix.wargag.DataProvider";

    public static final int DATABASE_VERSION = 1;
    public static final String PATH = "data";

    public static final Uri CONTENT_URI = Uri.parse(SCHEME
            + "://" + AUTHORITY);

    public static final Uri CONTENT_URI_POSTS = Uri.withAppendedPath(
            DataProviderContract.CONTENT_URI, DataProviderContract.PATH);


    /**
     * The "dir" type describes a set of rows and the "item" type a single row. Both end in
     * ".zalvirix.wargag.DataProvider.data".
     */
    public static final String MIME_TYPE_ROWS = "vnd.android.cursor.dir/vnd."
            + AUTHORITY + "." + PATH;
    public static final String MIME_TYPE_SINGLE_ROW = "vnd.android.cursor.item/vnd."
            + AUTHORITY + "." + PATH;

    public static final String DATABASE_NAME = "mydatabase"; // database name
    public static final String DATABASE_TABLE = "mytable"; // table name

    // Fields
    public static final String COLUMN_ID = BaseColumns._ID;

    public static final String COLUMN_CONTENT_ID = "content_id";
    public static final String COLUMN_CATEGORY_ID = "category_id";
    public static final String COLUMN_CREATED_AT = "created_at";
    public static final String COLUMN_TAG_ID = "tag_id";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_RATING = "rating";
    public static final String COLUMN_MEDIA_URL = "media_url";
    public static final String COLUMN_MEDIA_PREVIEW_URL = "media_preview_url";
    public static final String COLUMN_WARGAG_URL = "wargag_url";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_NICKNAME = "nickname";
    public static final String COLUMN_REPUTATION = "reputation";
    public static final String COLUMN_STATUS_IMAGE = "status_image";
    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_RATED = "rated";
    public static final String COLUMN_FAVORITE = "favorite";


    /**
     * These columns are not in postProjection, so reading them needs an explicit projection.
     */
    public static final String COLUMN_RESERVED_INT = "reserved_int";
    public static final String COLUMN_RESERVED_STR = "reserved_str";


    /**
     * Returns a new array on each call. The index comments give each column's cursor position, so
     * reordering this list shifts every index-based read.
     */
    public static String[] postProjection() {
        return new String[]{
//            _ID = 0
                DataProviderContract.COLUMN_ID,
//            content_id = 1
                DataProviderContract.COLUMN_CONTENT_ID,
//            category_id = 2
                DataProviderContract.COLUMN_CATEGORY_ID,
//            created_at = 3
                DataProviderContract.COLUMN_CREATED_AT,
//            tag_id = 4
                DataProviderContract.COLUMN_TAG_ID,
//            description = 5
                DataProviderContract.COLUMN_DESCRIPTION,
//            rating = 6
                DataProviderContract.COLUMN_RATING,
//            media_url = 7
                DataProviderContract.COLUMN_MEDIA_URL,
//            media_preview_url = 8
                DataProviderContract.COLUMN_MEDIA_PREVIEW_URL,
//            wargag_url = 9
                DataProviderContract.COLUMN_WARGAG_URL,
//            type = 10
                DataProviderContract.COLUMN_TYPE,
//            nickname = 11
                DataProviderContract.COLUMN_NICKNAME,
//            reputation = 12
                DataProviderContract.COLUMN_REPUTATION,
//            status_image = 13
                DataProviderContract.COLUMN_STATUS_IMAGE,
//            image = 14
                DataProviderContract.COLUMN_IMAGE,
//            rated = 15
                DataProviderContract.COLUMN_RATED,
//            favorite = 16
                DataProviderContract.COLUMN_FAVORITE};
    }


    public static Uri buildContentUri(String contentID) {
        return Uri.withAppendedPath(DataProviderContract.CONTENT_URI_POSTS, contentID);
    }

    /**
     * The private constructor prevents instantiation, because the class only holds constants and
     * static helpers.
     */
    private DataProviderContract() {
    }

}
