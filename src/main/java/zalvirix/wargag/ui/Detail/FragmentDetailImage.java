/*
 * Shows a single post passed in as a parcelable argument. The view is filled from the Post's
 * fields, then the fragment asks ServiceHelper for the detail image and the comment list and fills
 * the view as each ResultReceiver answers. The vote and comment buttons share AnswerReceiver,
 * which tells the two answers apart by result code. It marks the held Post as rated, and after a
 * sent comment it clears the field and reloads the comments. Error answers become short toasts
 * when a message is present and the fragment is still attached.
 */
package zalvirix.wargag.ui.Detail;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import zalvirix.wargag.R;
import zalvirix.wargag.Utils;
import zalvirix.wargag.model.Comment;
import zalvirix.wargag.model.Post;
import zalvirix.wargag.model.PostType;
import zalvirix.wargag.service.ServiceContract;
import zalvirix.wargag.service.ServiceHelper;

/**
 * Shows one post with its image, its comments, the vote buttons and a comment field.
 */
public class FragmentDetailImage extends Fragment {

    public static final String TAG = "FragmentDetailImage";
    private static final String ARG_POST = "post";

    private Post post;
    private ImageView imageView;
    private LinearLayout commentsView;
    private EditText commentText;

    /**
     * The post travels in the arguments bundle, so a fragment recreated by the system still finds
     * it in onCreateView.
     */
    public static FragmentDetailImage newInstance(Post post) {
        FragmentDetailImage fragment = new FragmentDetailImage();
        Bundle args = new Bundle();
        args.putParcelable(ARG_POST, post);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read on every view creation, so the field is set before any listener or receiver below
        // uses it.
        post = getArguments().getParcelable(ARG_POST);
        View view = inflater.inflate(R.layout.fragment_detail_image, container, false);
        imageView = view.findViewById(R.id.detail_image);
        commentsView = view.findViewById(R.id.comments);
        commentText = view.findViewById(R.id.comment_text);

        ((TextView) view.findViewById(R.id.detail_info)).setText(getString(R.string.post_info, post.nickname,
                Utils.stringDateFromTimestampInSeconds(post.createdAt), post.rating));
        ((TextView) view.findViewById(R.id.detail_description)).setText(post.description);

        view.findViewById(R.id.vote_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up and down votes share one success message; AnswerReceiver recognises the vote
                // answer by its REQUEST_POST_RATE result code.
                ServiceHelper.get().postVote(post, true, new AnswerReceiver(R.string.post_rating_sent));
            }
        });
        view.findViewById(R.id.vote_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceHelper.get().postVote(post, false, new AnswerReceiver(R.string.post_rating_sent));
            }
        });
        view.findViewById(R.id.comment_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time, and an empty field is sent as it is.
                ServiceHelper.get().postComment(post, commentText.getText().toString(),
                        new AnswerReceiver(R.string.post_comment_sent));
            }
        });

        String imageURL = imageURL();
        // Quotes give null, and posts without a preview give an empty or null URL; in both cases
        // no request is made and the image view stays blank.
        if (imageURL != null && imageURL.length() != 0) {
            ServiceHelper.get().loadDetailedImage(imageURL, new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    byte[] image = resultData.getByteArray(ServiceContract.REQUEST_RESULT_IMAGE_BYTE_ARRAY);
                    // A failure code or missing bytes leave the image blank without a message. If
                    // the bytes do not decode, decodeByteArray returns null and the view is set to
                    // no image.
                    if (resultCode == ServiceContract.REQUEST_RESULT_IMAGE_SUCCESS && image != null) {
                        final Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                        // The service sends this answer from its own thread; a host that delivers
                        // it there (Robolectric does) must not touch the view from it.
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            });
        }
        loadComments();
        return view;
    }

    /**
     * Pictures and animations show their media, videos their preview, quotes nothing.
     */
    private String imageURL() {
        // For example, a picture with a .gif media URL is typed ANIMATION and shows its media URL.
        // A YouTube video shows the preview built from its ID, while a Coub video has no preview,
        // so null is returned.
        PostType postType = post.getPostType();
        if (postType == PostType.PICTURE || postType == PostType.ANIMATION) {
            return post.mediaURL;
        } else if (postType == PostType.QUOTE) {
            return null;
        }
        return post.mediaPreviewURL;
    }

    private void loadComments() {
        ServiceHelper.get().loadPostComments(post, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // A missing list counts as failure: the error message, if any, is toasted and the
                // current comment rows are kept.
                ArrayList<Comment> comments = resultData.getParcelableArrayList("comments");
                if (comments == null) {
                    showError(resultData);
                    return;
                }
                // Old rows are removed first so that a reload after sending a comment replaces the
                // list instead of appending a second copy.
                commentsView.removeAllViews();
                for (Comment comment : comments) {
                    // simple_list_item_2 gives two lines: author and date on top, comment text
                    // below.
                    View row = LayoutInflater.from(getActivity()).inflate(android.R.layout.simple_list_item_2, commentsView, false);
                    ((TextView) row.findViewById(android.R.id.text1)).setText(comment.nickname + ", "
                            + Utils.stringDateFromTimestampInSeconds(comment.createdAt));
                    ((TextView) row.findViewById(android.R.id.text2)).setText(comment.comment);
                    commentsView.addView(row);
                }
            }
        });
    }

    private void showError(Bundle resultData) {
        String message = resultData.getString(ServiceContract.REQUEST_RESULT_ERROR_MESSAGE);
        // Nothing is shown when the answer has no message or the fragment is no longer attached,
        // because Toast needs a Context.
        if (message != null && getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the answer to a vote or a comment; a sent comment empties the field and reloads the
     * comments.
     */
    private class AnswerReceiver extends ResultReceiver {

        private final int successMessage;

        AnswerReceiver(int successMessage) {
            super(new Handler());
            this.successMessage = successMessage;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // A failed vote reporting ALREADY_RATED still marks the post as rated, so the held
            // Post matches the server even though an error is shown.
            if (!resultData.getBoolean(ServiceContract.REQUEST_RESULT_SUCCESS_KEY)) {
                if (ServiceContract.REQUEST_ERROR_TYPE_ALREADY_RATED.equals(resultData.getString(ServiceContract.REQUEST_ERROR_TYPE))) {
                    post.setRated(true);
                }
                showError(resultData);
                return;
            }
            // Any successful answer other than a vote is treated as a sent comment.
            if (resultCode == ServiceContract.REQUEST_POST_RATE) {
                post.setRated(true);
            } else {
                // The field is cleared only on success, so a failed comment keeps its text for
                // another try.
                commentText.setText("");
                loadComments();
            }
            if (getActivity() != null) {
                Toast.makeText(getActivity(), successMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
