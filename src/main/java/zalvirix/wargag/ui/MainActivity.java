/*
 * Lists the posts stored by the content provider through a CursorAdapter and grows the store one
 * page at a time. Scrolling to the last row asks ServiceHelper for the next page, the service
 * writes the posts into the provider, and a ContentObserver swaps in a fresh cursor when the
 * provider changes. Picking a feed from the menu sets Settings.tagID and starts again from page 1
 * on an empty table, and the menu's last item signs in or out. Rows without a stored preview
 * request it once per content ID.
 */
package zalvirix.wargag.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import zalvirix.wargag.R;
import zalvirix.wargag.Settings;
import zalvirix.wargag.Utils;
import zalvirix.wargag.contentprovider.DataProviderContract;
import zalvirix.wargag.contentprovider.DataProviderHelper;
import zalvirix.wargag.model.Post;
import zalvirix.wargag.service.ServiceContract;
import zalvirix.wargag.service.ServiceHelper;
import zalvirix.wargag.ui.Detail.DetailActivity;

/**
 * The feed: the stored posts, the next page at the end of the list, and a menu of the four feeds
 * and the sign-in.
 */
public class MainActivity extends Activity {

    static final int MENU_LOGIN = 100;

    /**
     * The last page that landed and whether a page brought nothing new; they describe the stored
     * posts, which outlive this screen.
     */
    private static int page;
    /**
     * Static so the values survive recreation of the activity along with the table; reload is the
     * only place they are reset.
     */
    private static boolean endReached;

    /**
     * Set while a page request is out, so the repeated onScroll calls at the end of the list send
     * only one request at a time.
     */
    private boolean loading;
    /**
     * Row count when the request went out, compared with the count after the answer to detect the
     * end of the feed.
     */
    private int countBeforeLoad;
    /**
     * Content IDs whose preview was already requested, so rebinding a recycled row does not ask
     * again.
     */
    private final Set<Integer> requestedImages = new HashSet<>();
    private DataProviderHelper dataProviderHelper;
    private PostAdapter adapter;

    private final ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // changeCursor closes the previous cursor. Any change under the posts URI, including a
            // preview being stored, re-queries the whole table.
            adapter.changeCursor(dataProviderHelper.allItems());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        dataProviderHelper = new DataProviderHelper(this);
        adapter = new PostAdapter(this, dataProviderHelper.allItems());

        ListView listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, DetailActivity.class);
                intent.putExtra(DetailActivity.EXTRA_POST, Post.postFromCursor((Cursor) adapter.getItem(position)));
                startActivity(intent);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last row is visible once firstVisibleItem plus visibleItemCount reaches the
                // total. An empty list never triggers a load here, so the first page comes from
                // reload.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && !endReached) {
                    loadPage(page + 1);
                }
            }
        });
        getContentResolver().registerContentObserver(DataProviderContract.CONTENT_URI_POSTS, true, observer);

        // The flag is cleared after the first reload, so later creations of the activity show the
        // stored posts without clearing them.
        if (Settings.shouldUpdate) {
            reload();
            Settings.shouldUpdate = false;
        }
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(observer);
        // Unregistering first keeps onChange from handing a new cursor to the adapter after this
        // point; changeCursor(null) then closes the current cursor.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * Clears the stored posts and loads page 1 of the chosen feed.
     */
    private void reload() {
        dataProviderHelper.clearTable();
        adapter.changeCursor(dataProviderHelper.allItems());
        page = 0;
        endReached = false;
        // Cleared so that a request still out for the old feed does not block page 1 of the new
        // one.
        loading = false;
        requestedImages.clear();
        loadPage(1);
    }

    private void loadPage(int pageNo) {
        // While a request is out, further calls are dropped rather than queued.
        if (loading) {
            return;
        }
        loading = true;
        countBeforeLoad = adapter.getCount();
        ServiceHelper.get().loadPosts(pageNo, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                loading = false;
                if (!resultData.getBoolean(ServiceContract.REQUEST_RESULT_SUCCESS_KEY)) {
                    // A failed request stops scroll-triggered loading until the next reload, so a
                    // failing server is not asked again on every scroll.
                    endReached = true;
                    String message = resultData.getString(ServiceContract.REQUEST_RESULT_ERROR_MESSAGE);
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                page = resultData.getInt(ServiceContract.REQUEST_RESULT_PAGE_KEY);
                Cursor cursor = dataProviderHelper.allItems();
                // Replaced posts leave the row count unchanged, so a page that brought only known
                // content IDs counts as the end. For example, with 20 rows before and 20 after,
                // endReached becomes true; with 20 before and 40 after, loading continues with
                // page + 1.
                endReached = cursor.getCount() == countBeforeLoad;
                cursor.close();
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt each time the menu opens so that the last item names the signed-in user or
        // offers sign-in.
        menu.clear();
        String[] feeds = getResources().getStringArray(R.array.feeds);
        for (int i = 0; i < feeds.length; i++) {
            // Each feed item takes its array index as both id and order, and onOptionsItemSelected
            // stores that id in Settings.tagID. MENU_LOGIN stays distinct from these ids as long
            // as the array has fewer than 100 entries.
            menu.add(Menu.NONE, i, i, feeds[i]);
        }
        if (Settings.loggedIn(this)) {
            menu.add(Menu.NONE, MENU_LOGIN, feeds.length, getString(R.string.menu_logout, Settings.username(this)));
        } else {
            menu.add(Menu.NONE, MENU_LOGIN, feeds.length, R.string.menu_login);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != MENU_LOGIN) {
            Settings.tagID = item.getItemId();
            reload();
        } else if (Settings.loggedIn(this)) {
            Settings.logout(this);
            // Rated flags belong to the signed-out account, so they are reset in every stored
            // post.
            dataProviderHelper.clearAllRates();
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        return true;
    }

    private class PostAdapter extends CursorAdapter {

        PostAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.item_post, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Post post = Post.postFromCursor(cursor);
            ImageView preview = view.findViewById(R.id.post_preview);
            if (post.image != null) {
                preview.setImageBitmap(BitmapFactory.decodeByteArray(post.image, 0, post.image.length));
            } else {
                // Cleared because views are recycled and would otherwise show another post's
                // preview until this one arrives.
                preview.setImageDrawable(null);
                if (requestedImages.add(post.contentID)) {
                    ServiceHelper.get().loadPostImage(post);
                }
            }
            ((TextView) view.findViewById(R.id.post_info)).setText(getString(R.string.post_info, post.nickname,
                    Utils.stringDateFromTimestampInSeconds(post.createdAt), post.rating));
            ((TextView) view.findViewById(R.id.post_description)).setText(post.description);
        }
    }
}
