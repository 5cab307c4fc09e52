/*
 * Checks the model's parsing paths under Robolectric: Post from JSON with its type detection and
 * YouTube preview URL, and Post from a cursor row laid out like the provider's projection. It also
 * covers Post and Comment round trips through Parcel, plus the Settings and Utils helpers for
 * YouTube IDs and dates.
 */
package zalvirix.wargag.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.TimeZone;

import zalvirix.wargag.Settings;
import zalvirix.wargag.Utils;
import zalvirix.wargag.contentprovider.DataProviderContract;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * Every post built here has content ID 7, an HTML description, a fixed preview URL and a
     * nested author object, so only the type and media URL vary.
     */
    private static Post post(String type, String mediaURL) throws Exception {
        return Post.postFromJSONObject(new JSONObject().put("content_id", 7).put("type", type)
                .put("media_url", mediaURL).put("media_preview_url", "http://host/preview.png")
                .put("description", "<b>Bold</b> text").put("nickname", "Gunner")
                .put("author", new JSONObject().put("reputation", 15).put("status_image", "s.png")));
    }

    /**
     * The parcel is rewound to position 0 before reading, because CREATOR reads from the current
     * position.
     */
    private static Post throughParcel(Post post) {
        Parcel parcel = Parcel.obtain();
        post.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Post.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void postsFromJsonByKind() throws Exception {
        Post quote = post("quote", "");
        assertEquals(PostType.QUOTE, quote.getPostType());
        // Tags are stripped from the description, and reputation is read from the nested author
        // object.
        assertEquals("Bold text", quote.description);
        assertEquals(15, quote.reputation);

        assertEquals(PostType.PICTURE, post("picture", "http://host/a.png").getPostType());
        // A .gif media URL turns a picture into an animation, while an empty URL stays a picture.
        assertEquals(PostType.ANIMATION, post("picture", "http://host/a.gif").getPostType());
        assertEquals(PostType.PICTURE, post("picture", "").getPostType());

        Post youtube = post("video", "https://www.youtube.com/watch?v=abc123");
        assertEquals(PostType.YOUTUBE, youtube.getPostType());
        assertEquals("abc123", youtube.youTubeID());
        // The YouTube preview replaces the given preview URL and is built from the video ID, even
        // when v is not the first query parameter.
        assertEquals("https://img.youtube.com/vi/abc123/0.jpg", youtube.mediaPreviewURL);
        assertEquals("https://img.youtube.com/vi/abc123/0.jpg", post("video", "https://www.youtube.com/watch?feature&v=abc123").mediaPreviewURL);
        assertEquals("abc123", post("video", "https://www.youtube.com/embed/abc123").youTubeID());
        assertNull(post("video", "").youTubeID());

        Post coub = post("video", "https://coub.com/view/xyz");
        assertEquals(PostType.COUB, coub.getPostType());
        // Coub posts end up with no preview URL.
        assertNull(coub.mediaPreviewURL);

        // An array element that is not an object yields a null entry rather than an exception, and
        // still takes its own slot in the array.
        Post[] posts = Post.postArrayFromJSONArray(new JSONArray().put(new JSONObject().put("content_id", 1)).put(2));
        assertEquals(1, posts[0].contentID);
        assertNull(posts[1]);
    }

    @Test
    public void postFromCursorAndThroughParcel() throws Exception {
        MatrixCursor cursor = new MatrixCursor(DataProviderContract.postProjection());
        // Holds one value per projection column in order, starting with _id 3 and content ID 7,
        // with the image bytes followed by a rated flag of 1.
        cursor.addRow(new Object[]{3, 7, 1, 1700000000, 2, "text", 5, "m.png", "p.png", "w", "picture",
                "Gunner", 15, "s.png", new byte[]{9, 8}, 1, 0});
        cursor.moveToFirst();
        Post post = Post.postFromCursor(cursor);
        assertEquals(3, post._id);
        assertEquals(7, post.contentID);
        assertArrayEquals(new byte[]{9, 8}, post.image);
        assertTrue(post.getRated());

        Post copy = throughParcel(post);
        assertEquals("Gunner", copy.nickname);
        assertEquals("p.png", copy.mediaPreviewURL);
        assertArrayEquals(new byte[]{9, 8}, copy.image);
        assertTrue(copy.getRated());

        // A null image must survive the parcel as null, not as an empty array.
        post.image = null;
        assertNull(throughParcel(post).image);
    }

    @Test
    public void commentsFromJsonAndThroughParcel() throws Exception {
        ArrayList<Comment> comments = Comment.commentArrayFromJSONArray(new JSONArray().put(new JSONObject()
                .put("comment", "<i>Nice</i>").put("account_id", 9).put("created_at", 100)
                .put("comment_id", 4).put("content_id", 7).put("nickname", "Pilot")));
        Comment comment = comments.get(0);
        assertEquals("Nice", comment.comment);
        // HTML is stripped from the comment text too.
        assertEquals(9, comment.accountId);

        Parcel parcel = Parcel.obtain();
        comment.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Comment copy = Comment.CREATOR.createFromParcel(parcel);
        assertEquals("Pilot", copy.nickname);
        assertEquals(4, copy.commentId);
        assertEquals(7, copy.contentId);
    }

    @Test
    public void youTubeIdsAndDates() {
        // Both short youtu.be links and watch links with extra parameters give the bare ID, while
        // other hosts give null.
        assertEquals("abc123", Settings.youtubeVideoIDFromURLString("https://youtu.be/abc123"));
        assertEquals("abc123", Settings.youtubeVideoIDFromURLString("https://www.youtube.com/watch?v=abc123&t=5"));
        assertNull(Settings.youtubeVideoIDFromURLString("https://coub.com/view/abc123"));

        // Fixing the default zone to UTC makes the formatted string the same on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("14 Nov 2023, 22:13", Utils.stringDateFromTimestampInSeconds(1700000000));
    }
}
