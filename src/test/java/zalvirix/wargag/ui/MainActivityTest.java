/*
 * Robolectric tests of the feed screen. MainActivity is set up and its ListView fills as posts
 * arrive, while the tests poll host.await on the list, the stored rows or the latest toast. Posts
 * are read back as cursor rows from the list adapter. The tests expect content IDs in descending
 * order, more rows after the last row is selected, one tag per feed from the menu, load errors
 * shown as toasts, previews stored with their posts, and a tap opening DetailActivity.
 */
package zalvirix.wargag.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.android.volley.NetworkDispatcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import zalvirix.wargag.Host;
import zalvirix.wargag.R;
import zalvirix.wargag.Resource;
import zalvirix.wargag.Settings;
import zalvirix.wargag.contentprovider.DataProviderHelper;
import zalvirix.wargag.model.Post;
import zalvirix.wargag.service.ServiceHelper;
import zalvirix.wargag.ui.Detail.DetailActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public Host host = new Host();

    /**
     * The adapter item is a cursor positioned on that row, so postFromCursor reads the row. The
     * cursor is left open because it is the adapter's own object.
     */
    private static Post post(ListView list, int position) {
        return Post.postFromCursor((Cursor) list.getAdapter().getItem(position));
    }

    @Test
    public void appStartsWithTheFeed() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(Resource.get());
        assertNotNull(ServiceHelper.get());
        assertNotNull(activity.findViewById(R.id.list));
        assertFalse(Settings.shouldUpdate);
    }

    private static long volleyThreads() {
        // Counts live Volley NetworkDispatcher threads. If loading more pages set up another
        // request queue, the count taken after paging would be higher than the one taken before.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void listsPageOneThenTheNextPagesAtTheEnd() throws Exception {
        ListView list = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.list);
        // Waits for four rows and a preview image on the first row, then expects IDs 110 at row 0
        // and 107 at row 3, counting down.
        host.await(() -> list.getCount() >= 4 && post(list, 0).image != null);
        long threads = volleyThreads();
        assertEquals(110, post(list, 0).contentID);
        assertEquals(107, post(list, 3).contentID);
        // The list reaches 8 rows with no scrolling. Selecting row 7, the last one, then brings it
        // to 10 rows, ending with ID 101.
        host.await(() -> list.getCount() == 8);
        list.setSelection(7);
        host.await(() -> list.getCount() == 10);
        assertEquals(101, post(list, 9).contentID);
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void anotherFeedListsOnlyItsTag() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = activity.findViewById(R.id.list);
        // Choosing the menu item with ID 2 must leave exactly three rows, each with tagID 2.
        shadowOf(activity).clickMenuItem(2);
        host.await(() -> list.getCount() == 3);
        for (int i = 0; i < 3; i++) {
            assertEquals(2, post(list, i).tagID);
        }
    }

    @Test
    public void aFailedLoadShowsItsMessage() throws Exception {
        // contentAllUrl is pointed at the local server's content path with a URL that lacks
        // application_id, so the first load must fail with the APPLICATION_ID_NOT_SPECIFIED
        // message.
        Settings.contentAllUrl = host.standIn.baseUrl() + "/wgn/wargag/content/?page_no=";
        Robolectric.setupActivity(MainActivity.class);
        host.await(() -> "APPLICATION_ID_NOT_SPECIFIED".equals(ShadowToast.getTextOfLatestToast()));

        host.standIn.stop();
        Settings.shouldUpdate = true;
        Robolectric.setupActivity(MainActivity.class);
        // After the server stops, shouldUpdate forces a new load. String.valueOf turns a missing
        // toast into "null", so the poll keeps waiting for a ConnectException message instead of
        // throwing.
        host.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("ConnectException"));
    }

    @Test
    public void previewsAreStoredWithTheirPosts() throws Exception {
        ListView list = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.list);
        // Once the list shows a preview, the first stored row (ID 110) must hold an image too, so
        // the preview is written to storage and not only shown in the list.
        host.await(() -> list.getCount() >= 4 && post(list, 0).image != null);
        Cursor cursor = new DataProviderHelper(list.getContext()).allItems();
        cursor.moveToFirst();
        assertEquals(110, Post.postFromCursor(cursor).contentID);
        assertNotNull(Post.postFromCursor(cursor).image);
        cursor.close();
    }

    @Test
    public void aTapOpensThePost() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = activity.findViewById(R.id.list);
        host.await(() -> list.getCount() >= 4);
        // Tapping position 1 must start DetailActivity with that row's post, ID 109, as its
        // EXTRA_POST.
        list.performItemClick(null, 1, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(109, ((Post) intent.getParcelableExtra(DetailActivity.EXTRA_POST)).contentID);
    }
}
