/*
 * Robolectric tests of sign-in and token handling. host.signIn drives a LoginActivity, and the
 * tests read back what Settings stored: login state, username and expiry on success, nothing on a
 * refused redirect. They also check the MainActivity menu item that opens LoginActivity when
 * signed out and signs out when signed in. Further tests check that loading the feed renews a
 * token expiring within seven days and where that seven-day bound lies. All expiry values are Unix
 * seconds, as produced by now().
 */
package zalvirix.wargag.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zalvirix.wargag.Host;
import zalvirix.wargag.Settings;
import zalvirix.wargag.contentprovider.DataProviderHelper;
import zalvirix.wargag.model.Post;
import zalvirix.wargag.service.ServiceHelper;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public Host host = new Host();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Gives whole seconds since the epoch, the unit accessTokenExpireDate is compared in. For
     * example, a token valid for 14 days ends at now() + 1209600, which passes the check against
     * now() + 1123200 (13 days) even if signing in took a few seconds.
     */
    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    @Test
    public void signsInWithTheStandInsToken() throws Exception {
        LoginActivity activity = host.signIn();
        assertTrue(activity.isFinishing());
        assertTrue(Settings.loggedIn(context));
        assertEquals("reader", Settings.username(context));
        assertTrue(Settings.accessTokenExpireDate(context) > now() + 13 * 24 * 3600);
    }

    @Test
    public void aRefusedSignInStoresNothing() {
        // The redirect carries status=error, so the activity must finish without signing the user
        // in and must leave the stored expiry at 0.
        LoginActivity activity = host.signIn("http://localhost?status=error&message=AUTH_CANCEL&code=401");
        assertTrue(activity.isFinishing());
        assertFalse(Settings.loggedIn(context));
        assertEquals(0, (int) Settings.accessTokenExpireDate(context));
    }

    @Test
    public void theMenuSignsInAndOut() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // While signed out, MENU_LOGIN starts LoginActivity. Once signed in, the same item signs
        // out, which must leave the username empty and clear the rated flag of stored posts.
        shadowOf(activity).clickMenuItem(MainActivity.MENU_LOGIN);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        host.signIn();
        DataProviderHelper dataProviderHelper = new DataProviderHelper(context);
        // A rated post with contentID 1 is stored first, so that the effect of signing out can be
        // seen on row 0.
        Post post = new Post();
        post.contentID = 1;
        post.setRated(true);
        dataProviderHelper.addPost(post);
        shadowOf(activity).clickMenuItem(MainActivity.MENU_LOGIN);
        assertFalse(Settings.loggedIn(context));
        assertEquals("", Settings.username(context));
        Cursor cursor = dataProviderHelper.allItems();
        cursor.moveToFirst();
        assertFalse(Post.postFromCursor(cursor).getRated());
        cursor.close();
    }

    @Test
    public void aFeedLoadProlongsATokenThatExpiresSoon() throws Exception {
        host.signIn();
        String token = Settings.accessToken(context);
        // The expiry is moved to three days ahead, inside the seven-day window, so loading page
        // one should swap the token. The wait ends once the stored token differs, and the new
        // expiry must again lie more than 13 days ahead.
        Settings.setAccessTokenExpireDate(context, now() + 3 * 24 * 3600);
        ServiceHelper.get().loadPosts(1, null);
        host.await(() -> !token.equals(Settings.accessToken(context)));
        assertTrue(Settings.accessTokenExpireDate(context) > now() + 13 * 24 * 3600);
    }

    @Test
    public void aTokenExpiresSoonWithinSevenDaysOrWithoutExpiry() {
        // With no expiry set, the token counts as expiring soon. Six days ahead is soon and eight
        // days is not, so the bound lies between the two.
        assertTrue(Settings.isAccessTokenExpireSoon(context));
        Settings.setAccessTokenExpireDate(context, now() + 6 * 24 * 3600);
        assertTrue(Settings.isAccessTokenExpireSoon(context));
        Settings.setAccessTokenExpireDate(context, now() + 8 * 24 * 3600);
        assertFalse(Settings.isAccessTokenExpireSoon(context));
    }
}
