/*
 * Shows the detail screen for one Post that arrives in the launching Intent under EXTRA_POST,
 * placing a FragmentDetailImage built from that post into R.id.container.
 */
package zalvirix.wargag.ui.Detail;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import zalvirix.wargag.R;
import zalvirix.wargag.model.Post;
import zalvirix.wargag.model.PostType;

public class DetailActivity extends Activity {

    public static final String EXTRA_POST = "zalvirix.wargag.ui.detail.extra.POST";
    Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // The fragment is created only on a fresh start, because after recreation the
        // FragmentManager restores the one already added and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            // The Intent must carry a Post here, or the getPostType call below throws.
            Post post = getIntent().getParcelableExtra(EXTRA_POST);

            if (post.getPostType().equals(PostType.QUOTE)||post.getPostType().equals(PostType.PICTURE)
                    || post.getPostType().equals(PostType.ANIMATION)) {
            } else if (post.getPostType().equals(PostType.YOUTUBE)) {

            }

            // Every post type is shown with the image detail fragment
            fragment = FragmentDetailImage.newInstance(post);

            getFragmentManager().beginTransaction().add(R.id.container, fragment, FragmentDetailImage.TAG).commit();
        } else {
            // Finds the restored fragment by the same TAG used when adding it, so both must stay
            // equal.
            fragment = getFragmentManager().findFragmentByTag(FragmentDetailImage.TAG);
        }
    }

}
