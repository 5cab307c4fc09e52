/*
 * Runs DataProviderHelper against the real provider under Robolectric through a single scenario.
 * Three quote posts are stored, one is replaced by content ID, rates are cleared, one row is
 * deleted by _id and the table is emptied. The newest-first order of allItems is checked at each
 * step.
 */
package zalvirix.wargag.contentprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import zalvirix.wargag.model.Post;

@RunWith(RobolectricTestRunner.class)
public class DataProviderHelperTest {

    private final DataProviderHelper helper = new DataProviderHelper(RuntimeEnvironment.getApplication());

    private static Post post(int contentID, int createdAt) {
        Post post = new Post();
        post.contentID = contentID;
        post.createdAt = createdAt;
        post.type = "quote";
        return post;
    }

    private List<Post> stored() {
        List<Post> posts = new ArrayList<>();
        Cursor cursor = helper.allItems();
        while (cursor.moveToNext()) {
            posts.add(Post.postFromCursor(cursor));
        }
        cursor.close();
        return posts;
    }

    @Test
    public void storesReplacesAndDeletesPosts() {
        helper.addPosts(new Post[]{post(1, 100), post(2, 200), post(3, 300)});
        List<Post> posts = stored();
        assertEquals(3, posts.size());
        // Newest first: createdAt 300 puts content ID 3 at index 0.
        assertEquals(3, posts.get(0).contentID);
        assertNull(posts.get(0).image);
        assertFalse(posts.get(0).getRated());

        Post replacement = post(2, 200);
        replacement.image = new byte[]{1, 2, 3};
        replacement.setRated(true);
        replacement.description = "again";
        helper.addPost(replacement);
        posts = stored();
        // The same content ID 2 replaces its row, so the count stays at 3 and createdAt 200 keeps
        // it at index 1.
        assertEquals(3, posts.size());
        assertEquals("again", posts.get(1).description);
        assertArrayEquals(new byte[]{1, 2, 3}, posts.get(1).image);
        assertTrue(posts.get(1).getRated());

        helper.clearAllRates();
        assertFalse(stored().get(1).getRated());

        // Deletes content ID 3 by its _id, leaving content ID 2 first.
        helper.deleteItem(posts.get(0)._id);
        posts = stored();
        assertEquals(2, posts.size());
        assertEquals(2, posts.get(0).contentID);

        helper.clearTable();
        assertTrue(stored().isEmpty());
    }
}
