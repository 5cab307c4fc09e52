/*
 * Robolectric tests of DetailActivity. Before each test, page one of the feed is requested through
 * ServiceHelper, host.await polls until the content provider holds at least one row, and the first
 * stored post is opened in an activity whose intent carries it as EXTRA_POST. The tests then click
 * the vote and send views and poll for the expected toast, comment row or stored value rather than
 * checking right after the click. Stored posts are read back through DataProviderHelper.allItems,
 * so assertions see what was written to storage, not the Post object handed to the activity.
 */
package zalvirix.wargag.ui.Detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import zalvirix.wargag.Host;
import zalvirix.wargag.R;
import zalvirix.wargag.contentprovider.DataProviderHelper;
import zalvirix.wargag.model.Post;
import zalvirix.wargag.service.RestIntentService;
import zalvirix.wargag.service.ServiceHelper;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /**
     * Every test here relies on this rule to poll conditions with await, to sign in, and in one
     * case to run started services.
     */
    @Rule
    public Host host = new Host();

    private DetailActivity activity;

    private Post storedPost() {
        return storedPost(0);
    }

    /**
     * Takes a fresh snapshot of the row at this position in allItems and closes the cursor before
     * returning. Row 0 is the post that openNewestPost opens. The row must exist, because the
     * result of moveToPosition is not checked.
     */
    private Post storedPost(int position) {
        Cursor cursor = new DataProviderHelper(RuntimeEnvironment.getApplication()).allItems();
        cursor.moveToPosition(position);
        Post post = Post.postFromCursor(cursor);
        cursor.close();
        return post;
    }

    /**
     * Opens the newest post, a picture with two comments, as the feed stores it.
     */
    @Before
    public void openNewestPost() throws Exception {
        DataProviderHelper dataProviderHelper = new DataProviderHelper(RuntimeEnvironment.getApplication());
        // The await below holds off building the activity until a row is stored, because
        // storedPost reads row 0 and would find nothing before the load lands.
        ServiceHelper.get().loadPosts(1, null);
        host.await(() -> {
            Cursor cursor = dataProviderHelper.allItems();
            boolean stored = cursor.getCount() > 0;
            cursor.close();
            return stored;
        });
        // The post travels as a parcelable extra, the same way a tap in the feed hands it over
        // (see MainActivityTest.aTapOpensThePost).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra(DetailActivity.EXTRA_POST, storedPost());
        activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    private LinearLayout comments() {
        return activity.findViewById(R.id.comments);
    }

    /**
     * Passes once the latest toast has exactly this text. An older toast with the same text still
     * counts if no newer one has replaced it, so callers wait for a text that differs from the one
     * before.
     */
    private void awaitToast(String text) throws InterruptedException {
        host.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Fills the comment box and clicks send. The outcome arrives later as a toast or a new comment
     * row, which the caller waits for.
     */
    private void comment(String text) {
        ((EditText) activity.findViewById(R.id.comment_text)).setText(text);
        activity.findViewById(R.id.comment_send).performClick();
    }

    @Test
    public void showsTheImage() throws Exception {
        ImageView image = activity.findViewById(R.id.detail_image);
        // Passes as soon as the ImageView holds any drawable at all; the image's content is not
        // checked.
        host.await(() -> image.getDrawable() != null);
    }

    /**
     * The address of the image that opening the post asks for, or null when it asks for none.
     */
    private String imageRequestedFor(Post post) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        Robolectric.buildActivity(DetailActivity.class, intent.putExtra(DetailActivity.EXTRA_POST, post)).setup();
        String url = null;
        // Drains every service start recorded on the application and keeps the URL of the last
        // ACTION_LOAD_DETAILED_IMAGE start it finds. Because the queue is shared, a start queued
        // before this call would be reported too. Draining the queue leaves it empty, so the next
        // call sees only its own starts.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (RestIntentService.ACTION_LOAD_DETAILED_IMAGE.equals(intent.getAction())) {
                url = intent.getStringExtra(RestIntentService.EXTRA_URL);
            }
        }
        return url;
    }

    @Test
    public void asksForTheImageByKind() {
        // runServices comes before the first imageRequestedFor call, which reports any queued
        // image request as its own.
        host.runServices();
        // Three cases are checked. Row 2 must request its own mediaURL, and row 1 must request
        // nothing. Row 0 is turned into a video in memory only and must request mediaPreviewURL
        // rather than the youtu.be mediaURL.
        Post gif = storedPost(2);
        assertEquals(gif.mediaURL, imageRequestedFor(gif));
        assertNull(imageRequestedFor(storedPost(1)));
        Post video = storedPost(0);
        video.type = "video";
        video.mediaURL = "https://youtu.be/abc123";
        assertEquals(video.mediaPreviewURL, imageRequestedFor(video));
    }

    @Test
    public void listsTheComments() throws Exception {
        // Waits for exactly two comment rows. The body of the first comment is in that row's text2
        // view.
        host.await(() -> comments().getChildCount() == 2);
        TextView text = comments().getChildAt(0).findViewById(android.R.id.text2);
        assertEquals("Lovely colours", text.getText().toString());
    }

    @Test
    public void votesOnlyOnceWhenSignedIn() throws Exception {
        // Signed out, a vote gives the not-authorized toast. Signed in, one up vote gives the sent
        // toast, and the stored row then reads rating 18 and rated. A later down vote on the same
        // post gives the already-rated toast.
        activity.findViewById(R.id.vote_up).performClick();
        awaitToast(activity.getString(R.string.post_rating_not_authorized));

        host.signIn();
        activity.findViewById(R.id.vote_up).performClick();
        awaitToast(activity.getString(R.string.post_rating_sent));
        Post stored = storedPost();
        assertEquals(18, stored.rating);
        assertTrue(stored.getRated());
        activity.findViewById(R.id.vote_down).performClick();
        awaitToast(activity.getString(R.string.post_rating_already_rated));
    }

    @Test
    public void aRepeatVoteDeniedByTheServerMarksThePostRated() throws Exception {
        host.signIn();
        activity.findViewById(R.id.vote_up).performClick();
        awaitToast(activity.getString(R.string.post_rating_sent));
        // After a successful vote, clearAllRates is called so that the post rebuilt from storage
        // below is not treated as rated and the vote is sent again. The refusal shows as the raw
        // ACCESS_DENIED message, and it must still leave the stored post marked rated.
        new DataProviderHelper(activity).clearAllRates();

        activity = Robolectric.buildActivity(DetailActivity.class, new Intent(activity, DetailActivity.class)
                .putExtra(DetailActivity.EXTRA_POST, storedPost())).setup().get();
        activity.findViewById(R.id.vote_up).performClick();
        awaitToast("ACCESS_DENIED");
        assertTrue(storedPost().getRated());
    }

    @Test
    public void commentsWhenSignedIn() throws Exception {
        // Signed out, sending gives the not-authorized toast. Signed in, empty text comes back as
        // the TEXT_NOT_SPECIFIED message. A real comment becomes the third row, after the two
        // already listed, and the input box ends up empty.
        comment("Well done");
        awaitToast(activity.getString(R.string.post_comment_not_authorized));

        host.signIn();
        comment("");
        awaitToast("TEXT_NOT_SPECIFIED");
        comment("Well done");
        host.await(() -> comments().getChildCount() == 3);
        TextView text = comments().getChildAt(2).findViewById(android.R.id.text2);
        assertEquals("Well done", text.getText().toString());
        assertTrue(((EditText) activity.findViewById(R.id.comment_text)).getText().length() == 0);
    }
}
