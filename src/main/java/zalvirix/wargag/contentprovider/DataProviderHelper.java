/*
 * Wraps ContentResolver calls against the posts URI from DataProviderContract so that callers can
 * query, insert, delete and reset cached posts. Each method copies Post fields into ContentValues
 * keyed by contract column names and makes one resolver call; the provider behind the authority
 * performs the storage. addPost writes both the rated and favorite flags. addPosts writes rated
 * only. Both the delete-all and the reset methods use the same "_id != -1" selection.
 */
package zalvirix.wargag.contentprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import zalvirix.wargag.model.Post;

public class DataProviderHelper {

    private final Context context;

    public DataProviderHelper(Context context) {
        this.context = context;
    }

    // ContentProvider methods

    public Cursor allItems() {
        // A null projection, selection and sort order ask for every column of every row, in
        // whatever order the provider returns.
        return context.getContentResolver().query(
                DataProviderContract.CONTENT_URI_POSTS, null, null, null,
                null);
    }

    public void addPost(Post post) {

        ContentValues values = new ContentValues();
        values.put(DataProviderContract.COLUMN_CONTENT_ID, post.contentID);
        values.put(DataProviderContract.COLUMN_CATEGORY_ID, post.categoryID);
        values.put(DataProviderContract.COLUMN_CREATED_AT, post.createdAt);
        values.put(DataProviderContract.COLUMN_TAG_ID, post.tagID);
        values.put(DataProviderContract.COLUMN_DESCRIPTION, post.description);
        values.put(DataProviderContract.COLUMN_RATING, post.rating);
        values.put(DataProviderContract.COLUMN_MEDIA_URL, post.mediaURL);
        values.put(DataProviderContract.COLUMN_MEDIA_PREVIEW_URL, post.mediaPreviewURL);
        values.put(DataProviderContract.COLUMN_WARGAG_URL, post.wargagURL);
        values.put(DataProviderContract.COLUMN_TYPE, post.type);
        values.put(DataProviderContract.COLUMN_NICKNAME, post.nickname);
        values.put(DataProviderContract.COLUMN_REPUTATION, post.reputation);
        values.put(DataProviderContract.COLUMN_STATUS_IMAGE, post.statusImage);

        // A null image is left out of the values rather than stored explicitly.
        if (post.image != null) {
            values.put(DataProviderContract.COLUMN_IMAGE, post.image);
        }

        // Rated is written only when true, as 1. Otherwise the column gets no value from this
        // insert.
        if (post.getRated()) {values.put(DataProviderContract.COLUMN_RATED, 1);}

        // Favorite is always written, as 0 or 1, unlike rated.
        Boolean favorite = post.getFavorite();
        if (!favorite) {
            values.put(DataProviderContract.COLUMN_FAVORITE, 0);
        } else {
            values.put(DataProviderContract.COLUMN_FAVORITE, 1);
        }

        context.getContentResolver().insert(DataProviderContract.CONTENT_URI_POSTS, values);

    }


    /**
     * Builds one ContentValues per post and sends them all in a single bulkInsert. An empty array
     * produces an empty insert. No favorite value is written here.
     */
    public void addPosts(Post[] posts) {

        ContentValues values[] = new ContentValues[posts.length];

        for (int i = 0; i < posts.length; i++) {
            Post post = posts[i];
            values[i] = new ContentValues();
            values[i].put(DataProviderContract.COLUMN_CONTENT_ID, post.contentID);
            values[i].put(DataProviderContract.COLUMN_CATEGORY_ID, post.categoryID);
            values[i].put(DataProviderContract.COLUMN_CREATED_AT, post.createdAt);
            values[i].put(DataProviderContract.COLUMN_TAG_ID, post.tagID);
            values[i].put(DataProviderContract.COLUMN_DESCRIPTION, post.description);
            values[i].put(DataProviderContract.COLUMN_RATING, post.rating);
            values[i].put(DataProviderContract.COLUMN_MEDIA_URL, post.mediaURL);
            values[i].put(DataProviderContract.COLUMN_MEDIA_PREVIEW_URL, post.mediaPreviewURL);
            values[i].put(DataProviderContract.COLUMN_WARGAG_URL, post.wargagURL);
            values[i].put(DataProviderContract.COLUMN_TYPE, post.type);
            values[i].put(DataProviderContract.COLUMN_NICKNAME, post.nickname);
            values[i].put(DataProviderContract.COLUMN_REPUTATION, post.reputation);
            values[i].put(DataProviderContract.COLUMN_STATUS_IMAGE, post.statusImage);

            if (post.image != null) {
                values[i].put(DataProviderContract.COLUMN_IMAGE, post.image);
            }

            if (post.getRated()) {values[i].put(DataProviderContract.COLUMN_RATED, 1);}
        }

        // ContentProvider's default bulkInsert calls insert once per row, unless the provider
        // overrides it.
        context.getContentResolver().bulkInsert(DataProviderContract.CONTENT_URI_POSTS, values);

    }

    public void deleteItem(long id) {
        // Appends the row's _id, not its content ID; for example, 5 gives ".../data/5".
        Uri postUri = Uri.withAppendedPath(DataProviderContract.CONTENT_URI_POSTS, String.valueOf(id));
        context.getContentResolver().delete(
                postUri, null, null);
    }

    public void clearTable() {
        // The selection "_id != -1" matches every row whose _id is not -1, which removes the
        // cached posts.
        context.getContentResolver().delete(DataProviderContract.CONTENT_URI_POSTS, DataProviderContract.COLUMN_ID + " != -1", null);
    }

    public void clearAllRates() {
        //Resetting all rated items to default
        ContentValues args = new ContentValues();
        args.put(DataProviderContract.COLUMN_RATED, 0);
        // Sets rated to 0 on every row matched by the same selection, and leaves favorite and all
        // other columns unchanged.
        context.getContentResolver().update(DataProviderContract.CONTENT_URI_POSTS, args, DataProviderContract.COLUMN_ID + " != -1", null);
    }

}
