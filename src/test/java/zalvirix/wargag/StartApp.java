package zalvirix.wargag;

import android.database.Cursor;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zalvirix.wargag.model.Post;
import zalvirix.wargag.ui.MainActivity;

/**
 * The start: runs the app under Robolectric against the API stand-in and prints what the main
 * screen lists. Left out of the plain test run; README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Rule
    public Host host = new Host();

    @Test
    public void start() throws Exception {
        System.out.println("API stand-in at " + host.standIn.baseUrl());
        ListView list = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.list);
        host.await(() -> list.getCount() > 0);
        host.poll(() -> false, 2000);
        for (int i = 0; i < list.getCount(); i++) {
            Post post = Post.postFromCursor((Cursor) list.getAdapter().getItem(i));
            System.out.println(post.contentID + " " + post.getPostType() + " by " + post.nickname + ", "
                    + Utils.stringDateFromTimestampInSeconds(post.createdAt) + ", rating " + post.rating
                    + (post.image != null ? ", preview stored" : "") + ": " + post.description);
        }
    }
}
