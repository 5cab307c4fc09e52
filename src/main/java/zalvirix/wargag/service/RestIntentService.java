/*
 * Runs the app's REST calls on the IntentService worker thread. Each intent's action picks one of
 * six handlers, and each handler builds a Volley request, adds it to one of two process-wide
 * queues and returns, so the replies arrive later through Volley's delivery, which by default is
 * the main thread. Feed pages and preview images are written to the local store through
 * DataProviderHelper. Comments, the full-size image and the outcome of votes and new comments go
 * back to the caller as a Bundle through the ResultReceiver carried in the intent, using keys and
 * codes from ServiceContract. Loading a feed page also queues a token refresh when the stored
 * access token is close to expiry.
 */
package zalvirix.wargag.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zalvirix.wargag.R;
import zalvirix.wargag.Settings;
import zalvirix.wargag.contentprovider.DataProviderHelper;
import zalvirix.wargag.model.Comment;
import zalvirix.wargag.model.Post;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class RestIntentService extends IntentService {
    /**
     * Action names matched in onHandleIntent; a null intent, or one whose action matches none of
     * these, does nothing.
     */
    public static final String ACTION_LOAD_POSTS = "zalvirix.wargag.service.action.LOAD_POSTS";
    public static final String ACTION_LOAD_COMMENTS = "zalvirix.wargag.service.action.LOAD_COMMENTS";
    public static final String ACTION_POST_COMMENT = "zalvirix.wargag.service.action.POST_COMMENT";
    public static final String ACTION_POST_VOTE = "zalvirix.wargag.service.action.POST_VOTE";
    public static final String ACTION_LOAD_IMAGE = "zalvirix.wargag.service.action.LOAD_IMAGE";
    public static final String ACTION_LOAD_DETAILED_IMAGE = "zalvirix.wargag.service.action.LOAD_DETAILED_IMAGE";


    /**
     * Extra keys read in onHandleIntent, which shows the extras each action needs; a missing
     * EXTRA_PAGE counts as 1 and a missing EXTRA_VOTE as false.
     */
    public static final String EXTRA_PAGE = "zalvirix.wargag.service.extra.PAGE";
    public static final String EXTRA_POST = "zalvirix.wargag.service.extra.POST";
    public static final String EXTRA_COMMENT = "zalvirix.wargag.service.extra.COMMENT";
    public static final String EXTRA_URL = "zalvirix.wargag.service.extra.URL";
    public static final String EXTRA_RESULT_RECEIVER = "zalvirix.wargag.service.extra.RESULT_RECEIVER";
    public static final String EXTRA_VOTE = "zalvirix.wargag.service.extra.VOTE";

    /**
     * Set anew at the start of each onHandleIntent; the response listeners read this field when
     * their reply arrives, not when their request was queued.
     */
    private DataProviderHelper dataProviderHelper;
    /**
     * Volley's dispatcher threads run until their queue is stopped, and answers land after
     * onHandleIntent returns, so the queues are made once per process and kept.
     */
    private static RequestQueue requestQueue;
    /**
     * Used only by loadImage for feed previews; loadDetailedImage goes through the shared
     * requestQueue() instead.
     */
    private static RequestQueue imageRequestQueue;


    /**
     * IntentService needs a no-argument constructor; the name given here labels its worker thread.
     */
    public RestIntentService() {
        super("RestIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            // Created before dispatch, so every handler and the listeners it registers see a
            // helper bound to this service's context.
            dataProviderHelper = new DataProviderHelper(this);

            final String action = intent.getAction();
            if (ACTION_LOAD_POSTS.equals(action)) {
                // A missing page extra falls back to the first page.
                final int page = intent.getIntExtra(EXTRA_PAGE, 1);
                final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
                loadPosts(page, receiver);
            } else if (ACTION_LOAD_IMAGE.equals(action)) {
                final Post post = intent.getParcelableExtra(EXTRA_POST);
                loadImage(post);
            } else if (ACTION_LOAD_COMMENTS.equals(action)) {
                final Post post = intent.getParcelableExtra(EXTRA_POST);
                final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
                loadComments(post, receiver);
            } else if (ACTION_LOAD_DETAILED_IMAGE.equals(action)) {
                final String imageURL = intent.getStringExtra(EXTRA_URL);
                final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
                loadDetailedImage(imageURL, receiver);
            } else if (ACTION_POST_VOTE.equals(action)) {
                final Post post = intent.getParcelableExtra(EXTRA_POST);
                final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
                // A missing vote extra becomes false, which voteForPost sends as a down vote.
                final Boolean vote = intent.getBooleanExtra(EXTRA_VOTE, false);
                voteForPost(post, vote, receiver);
            } else if (ACTION_POST_COMMENT.equals(action)) {
                final Post post = intent.getParcelableExtra(EXTRA_POST);
                final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
                final String comment = intent.getStringExtra(EXTRA_COMMENT);
                commentForPost(post, comment, receiver);
            }
        }
    }


    /**
     * Creates the shared queue on first use. Every caller runs on the worker thread, one intent at
     * a time, so the null check and the assignment cannot interleave.
     */
    private RequestQueue requestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    /**
     * Fetches one feed page from Settings.contentUrl() with the page number appended, so page 3
     * gives contentUrl()+"3". A body holding an "error" object is reported as a server error.
     * Otherwise the "data" array is parsed into posts, the posts are stored, and the caller is
     * told of success along with the page number. Every outcome is sent under REQUEST_FEED, so
     * receivers read REQUEST_RESULT_SUCCESS_KEY to tell the outcomes apart.
     */
    public void loadPosts(final int page, final ResultReceiver resultReceiver) {
        RequestQueue queue = requestQueue();
        String url = Settings.contentUrl()+page;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("log", response);
                        try {
                            JSONObject jObject = new JSONObject(response);
                            // The server can report failure inside a successful HTTP reply, so the
                            // error object is checked before "data" is read.
                            if (jObject.has("error")) {

                                if (resultReceiver != null) {
                                    // getString throws JSONException when "message" is absent, and
                                    // the catch below then reports the parse message instead.
                                    String errorMessage = jObject.getJSONObject("error").getString("message");
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean(ServiceContract.REQUEST_RESULT_SUCCESS_KEY, false);
                                    bundle.putString(ServiceContract.REQUEST_ERROR_TYPE, ServiceContract.REQUEST_RESULT_SERVER_ERROR);

                                    if (errorMessage != null) {
                                        bundle.putString(ServiceContract.REQUEST_RESULT_ERROR_MESSAGE, errorMessage);
                                    }

                                    resultReceiver.send(ServiceContract.REQUEST_FEED, bundle);
                                }
                            } else {
                                JSONArray data = jObject.getJSONArray("data");

                                Post[] posts = Post.postArrayFromJSONArray(data);
                                // Posts are stored before the receiver is told, so a screen that
                                // reloads from the store on success already finds the new page.
                                dataProviderHelper.addPosts(posts);
                                if (resultReceiver != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean(ServiceContract.REQUEST_RESULT_SUCCESS_KEY, true);
                                    // Echoing the page lets the caller match the reply to the page
                                    // it asked for.
                                    bundle.putInt(ServiceContract.REQUEST_RESULT_PAGE_KEY, page);
                                    resultReceiver.send(ServiceContract.REQUEST_FEED, bundle);
                                }
                            }
                        } catch (JSONException e) {
                            Log.d("log", e.getMessage());
                            if (resultReceiver != null) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean(ServiceContract.REQUEST_RESULT_SUCCESS_KEY, false);
                                bundle.putString(ServiceContract.REQUEST_ERROR_TYPE, ServiceContract.REQUEST_RESULT_SERVER_ERROR);
                                bundle.putString(ServiceContract.REQUEST_RESULT_ERROR_MESSAGE, e.getMessage());
                                resultReceiver.send(ServiceContract.REQUEST_FEED, bundle);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures put no REQUEST_ERROR_TYPE in the bundle here, only the
                // success flag and, when there is one, the message.
                if (error.getLocalizedMessage() != null) {
                    Log.d("log", error.getLocalizedMessage());
                }
                if (resultReceiver != null) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(ServiceContract.REQUEST_RESULT_SUCCESS_KEY, false);

                    if (error.getLocalizedMessage() != null) {
                        bundle.putString(ServiceContract.REQUEST_RESULT_ERROR_MESSAGE, error.getLocalizedMessage());
                    }
                    resultReceiver.send(ServiceContract.REQUEST_FEED, bundle);
                }
            }
        }
        );

        // The refresh below goes on the same queue after this request; its outcome only updates
        // Settings and never reaches the receiver.
        queue.add(stringRequest);

        //make sure that credential are up to date
        if (Settings.isAccessTokenExpireSoon(this)) {
            prolongateCredentials();
        }

    }

    /**
     * Downloads a post's preview and stores it on the post as PNG bytes through
     * DataProviderHelper; nothing is reported back. Posts with a null or empty preview URL are
     * skipped. A width and height of 0 ask Volley for the image at its full decoded size, and the
     * two nulls leave the scale type and bitmap config to Volley's defaults.
     */
    private void loadImage(final Post post) {

        if (post.mediaPreviewURL != null && post.mediaPreviewURL.length() != 0) {

            // Previews keep a queue of their own, made once like the other one.
            if (imageRequestQueue == null) {
                imageRequestQueue = Volley.newRequestQueue(this);
            }

            ImageRequest request = new ImageRequest(post.mediaPreviewURL, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(final Bitmap bitmap) {

                    // Encoding and the store write run on a new thread, so they do not hold up
                    // Volley's delivery thread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // PNG is lossless, so the encoder ignores the quality argument.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            // The post taken from the intent gets the bytes and is passed whole to
                            // addPost.
                            post.image = stream.toByteArray();
                            dataProviderHelper.addPost(post);
                        }
                    });
                    thread.start();
                }
            }, 0, 0, null, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error != null && error.getMessage() != null) {
                                Log.d("log", error.getMessage());
                            }
                        }
                    });

            imageRequestQueue.add(request);
        }
    }

    /**
     * Fetches one post's comments from Settings.commentsUrl with its contentID appended, so
     * contentID 42 gives commentsUrl+"42". Comments are not stored; the parsed list goes into the
     * bundle under the literal key "comments" with code REQUEST_COMMENTS. Every failure uses
     * REQUEST_RESULT_FAIL_CODE, so here the result code alone separates success from failure. A
     * null post sends nothing.
     */
    private void loadComments(final Post post, final ResultReceiver resultReceiver) {

        if (post != null) {

            RequestQueue queue = requestQueue();
            String url = Settings.commentsUrl + post.contentID;


            // prepare the Request
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("log", response);
                            try {

                                // get JSONObject from JSON file
                                JSONObject obj = new JSONObject(response);
                                // No "error" object is checked here; a body without "data" throws
                                // and ends in the catch as a server error.
                                JSONArray data = obj.getJSONArray("data");

                                ArrayList<Comment> commentArrayList = Comment.commentArrayFromJSONArray(data);

                                if (resultReceiver != null) {

                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean(ServiceContract.REQUEST_RESULT_SUCCESS_KEY, true);
                                    bundle.putParcelableArrayList("comments", commentArrayList);

                                    resultReceiver.send(ServiceContract.REQUEST_COMMENTS, bundle);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (resultReceiver != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean(ServiceContract.REQUEST_RESULT_SUCCESS_KEY, false);
                                    bundle.putString(ServiceContract.REQUEST_ERROR_TYPE, ServiceContract.REQUEST_RESULT_SERVER_ERROR);
                                    resultReceiver.send(ServiceContract.REQUEST_RESULT_FAIL_CODE, bundle);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error.getLocalizedMessage() != null) {
                        Log.d("log", error.getLocalizedMessage());
                    }
                    if (resultReceiver != null) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(ServiceContract.REQUEST_RESULT_SUCCESS_KEY, false);
                        bundle.putString(ServiceContract.REQUEST_ERROR_TYPE, ServiceContract.REQUEST_RESULT_SERVER_ERROR);

                        if (error.getLocalizedMessage() != null) {
                            bundle.putString(ServiceContract.REQUEST_RESULT_ERROR_MESSAGE, error.getLocalizedMessage());
                        }
                        resultReceiver.send(ServiceContract.REQUEST_RESULT_FAIL_CODE, bundle);
                    }
                }
            });

            queue.add(stringRequest);
        }

    }

    /**
     * Downloads a full image by URL and returns it as JPEG bytes under
     * REQUEST_RESULT_IMAGE_BYTE_ARRAY with code REQUEST_RESULT_IMAGE_SUCCESS; nothing is stored. A
     * failure sends an empty bundle with REQUEST_RESULT_FAIL_CODE. It uses the shared queue, not
     * the preview queue, and a null URL sends nothing.
     */
    private void loadDetailedImage(final String imageURL, final ResultReceiver resultReceiver) {

        if (imageURL != null) {

            RequestQueue queue = requestQueue();

            ImageRequest request = new ImageRequest(imageURL, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(final Bitmap bitmap) {

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // JPEG at top quality; unlike the PNG previews, this format keeps no
                            // transparency.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            byte[] image = stream.toByteArray();
                            if (resultReceiver != null) {
                                Bundle b = new Bundle();
                                b.putByteArray(ServiceContract.REQUEST_RESULT_IMAGE_BYTE_ARRAY, image);
                                // send is called on this helper thread; ResultReceiver posts the
                                // result to the receiver's handler when it was built with one.
                                resultReceiver.send(ServiceContract.REQUEST_RESULT_IMAGE_SUCCESS, b);
                            }
                        }
                    });
                    thread.start();
                }
            }, 0, 0, null, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error.getLocalizedMessage() != null) {
                                Log.d("log", error.getLocalizedMessage());
                            }
                            if (resultReceiver != null) {
                                Bundle b = new Bundle();
                                resultReceiver.send(ServiceContract.REQUEST_RESULT_FAIL_CODE, b);
                            }
                        }
                    });

            queue.add(request);
        }

    }

    /**
     * Rates a post up or down. A post already marked as rated is refused locally with
     * REQUEST_ERROR_TYPE_ALREADY_RATED and no request is made. With no stored access token, the
     * vote is refused with REQUEST_ERROR_TYPE_NOT_AUTHORIZED. Otherwise the vote is sent as form
     * parameters. Every outcome goes under REQUEST_POST_RATE, and the receiver is used without a
     * null check, so callers must supply one.
     */
    public void voteForPost(final Post post, Boolean vote, final ResultReceiver resultReceiver) {

        if (post != null) {

            if (post.getRated()) {
                Bundle bundle = new Bundle();
                bundle.putBoolean(ServiceContract.REQUEST_RESULT_SUCCESS_KEY, false);
                bundle.putString(ServiceContract.REQUEST_ERROR_TYPE, ServiceContract.REQUEST_ERROR_TYPE_ALREADY_RATED);
                bundle.putString(ServiceContract.REQUEST_RESULT_ERROR_MESSAGE, getResources().getString(R.string.post_rating_already_rated));
                resultReceiver.send(ServiceContract.REQUEST_POST_RATE, bundle);
            } else if (Settings.accessToken(this) != null && Settings.accessToken(this).length() != 0) {

                RequestQueue queue = requestQueue();
                String url = Settings.rateUrl;

                Map<String, String> params = new HashMap<>();
                params.put("application_id", Settings.APPLICATION_ID);
                params.put("access_token", Settings.accessToken(this));
                // contentID is sent as its decimal string, so 42 becomes "42".
                params.put("content_id", Integer.valueOf(post.contentID).toString());
                // true maps to "up" and false to "down".
                params.put("rating", (vote) ? "up" : "down");

                CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, url, params,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    if (response.has("error")) {
                                        String errorMessage = response.getJSONObject("error").getString("message");
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean(ServiceContract.REQUEST_RESULT_SUCCESS_KEY, false);
                                        bundle.putString(ServiceContract.REQUEST_ERROR_TYPE, ServiceContract.REQUEST_ERROR_TYPE_SERVER);
                                        bundle.putString(ServiceContract.REQUEST_RESULT_ERROR_MESSAGE, errorMessage);

                                        if (errorMessage != null) {
                                            // ACCESS_DENIED is taken to mean the post was rated
                                            // before. The post is marked rated and saved, so later
                                            // votes are refused locally without a request.
                                            if (errorMessage.equals("ACCESS_DENIED")) {
                                                post.setRated(true);
                                                dataProviderHelper.addPost(post);
                                                bundle.putString(ServiceContract.REQUEST_ERROR_TYPE, ServiceContract.REQUEST_ERROR_TYPE_ALREADY_RATED);
                                                bundle.putString(ServiceContract.REQUEST_RESULT_ERROR_MESSAGE, errorMessage);
                                            } else if (errorMessage.equals("INVALID_ACCESS_TOKEN")){
                                                // Uses the same error type as the no-token branch
                                                // below; any other message keeps
                                                // REQUEST_ERROR_TYPE_SERVER.
                                                bundle.putString(ServiceContract.REQUEST_ERROR_TYPE, ServiceContract.REQUEST_ERROR_TYPE_NOT_AUTHORIZED);
                                                bundle.putString(ServiceContract.REQUEST_RESULT_ERROR_MESSAGE, errorMessage);
                                            }
                                        }

                                        resultReceiver.send(ServiceContract.REQUEST_POST_RATE, bundle);
                                    } else {
                                        JSONObject data = response.getJSONObject("data");
                                        // This local post hides the outer one, so the stored row
                                        // takes its fields from the reply's "data" object, with
                                        // rated set to true.
                                        Post post = Post.postFromJSONObject(data);
                                        post.setRated(true);
                                        dataProviderHelper.addPost(post);
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean(ServiceContract.REQUEST_RESULT_SUCCESS_KEY, true);
                                        resultReceiver.send(ServiceContract.REQUEST_POST_RATE, bundle);
                                    }
                                } catch (JSONException e) {
                                    Log.d("log", e.getMessage());
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean(ServiceContract.REQUEST_RESULT_SUCCESS_KEY, false);
                                    bundle.putString(ServiceContract.REQUEST_ERROR_TYPE, ServiceContract.REQUEST_ERROR_TYPE_SERVER);
                                    bundle.putString(ServiceContract.REQUEST_RESULT_ERROR_MESSAGE, e.getMessage());
                                    resultReceiver.send(ServiceContract.REQUEST_POST_RATE, bundle);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.getMessage() != null) {
                            Log.d("log", error.getMessage());
                        }
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(ServiceContract.REQUEST_RESULT_SUCCESS_KEY, false);
                        bundle.putString(ServiceContract.REQUEST_ERROR_TYPE, ServiceContract.REQUEST_ERROR_TYPE_SERVER);
                        if (error.getMessage() != null) {
                            bundle.putString(ServiceContract.REQUEST_RESULT_ERROR_MESSAGE, error.getMessage());
                        }
                        resultReceiver.send(ServiceContract.REQUEST_POST_RATE, bundle);
                    }
                });

                queue.add(jsonObjectRequest);

            } else {
                Bundle bundle = new Bundle();
                bundle.putBoolean(ServiceContract.REQUEST_RESULT_SUCCESS_KEY, false);
                bundle.putString(ServiceContract.REQUEST_ERROR_TYPE, ServiceContract.REQUEST_ERROR_TYPE_NOT_AUTHORIZED);
                bundle.putString(ServiceContract.REQUEST_RESULT_ERROR_MESSAGE, getResources().getString(R.string.post_rating_not_authorized));
                resultReceiver.send(ServiceContract.REQUEST_POST_RATE, bundle);
            }

        }
    }

    /**
     * Sends a new comment's text for a post when an access token is stored; without a token it
     * answers REQUEST_ERROR_TYPE_NOT_AUTHORIZED and makes no request. Every outcome goes under
     * REQUEST_POST_COMMENT, and a success bundle holds only the flag; nothing is stored locally. A
     * null post or comment sends nothing, and the receiver must not be null.
     */
    public void commentForPost(final Post post, String comment, final ResultReceiver resultReceiver) {

        if (post != null && comment != null) {

            if (Settings.accessToken(this) != null && Settings.accessToken(this).length() != 0) {

                RequestQueue queue = requestQueue();
                String url = Settings.newCommentUrl;

                Map<String, String> params = new HashMap<>();
                params.put("application_id", Settings.APPLICATION_ID);
                params.put("access_token", Settings.accessToken(this));
                params.put("content_id", Integer.valueOf(post.contentID).toString());
                params.put("text", comment);

                CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, url, params,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // Server messages are passed through as they are, always with
                                    // REQUEST_ERROR_TYPE_SERVER; nothing is mapped as voteForPost
                                    // does.
                                    if (response.has("error")) {
                                        String errorMessage = response.getJSONObject("error").getString("message");
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean(ServiceContract.REQUEST_RESULT_SUCCESS_KEY, false);
                                        bundle.putString(ServiceContract.REQUEST_ERROR_TYPE, ServiceContract.REQUEST_ERROR_TYPE_SERVER);
                                        bundle.putString(ServiceContract.REQUEST_RESULT_ERROR_MESSAGE, errorMessage);
                                        resultReceiver.send(ServiceContract.REQUEST_POST_COMMENT, bundle);
                                    } else {
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean(ServiceContract.REQUEST_RESULT_SUCCESS_KEY, true);
                                        resultReceiver.send(ServiceContract.REQUEST_POST_COMMENT, bundle);
                                    }
                                } catch (JSONException e) {
                                    Log.d("log", e.getMessage());
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean(ServiceContract.REQUEST_RESULT_SUCCESS_KEY, false);
                                    bundle.putString(ServiceContract.REQUEST_ERROR_TYPE, ServiceContract.REQUEST_ERROR_TYPE_SERVER);
                                    bundle.putString(ServiceContract.REQUEST_RESULT_ERROR_MESSAGE, e.getMessage());
                                    resultReceiver.send(ServiceContract.REQUEST_POST_COMMENT, bundle);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.getMessage() != null) {
                            Log.d("log", error.getMessage());
                        }
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(ServiceContract.REQUEST_RESULT_SUCCESS_KEY, false);
                        bundle.putString(ServiceContract.REQUEST_ERROR_TYPE, ServiceContract.REQUEST_ERROR_TYPE_SERVER);
                        if (error.getMessage() != null) {
                            bundle.putString(ServiceContract.REQUEST_RESULT_ERROR_MESSAGE, error.getMessage());
                        }
                        resultReceiver.send(ServiceContract.REQUEST_POST_COMMENT, bundle);
                    }
                });

                queue.add(jsonObjectRequest);

            } else {
                Bundle bundle = new Bundle();
                bundle.putBoolean(ServiceContract.REQUEST_RESULT_SUCCESS_KEY, false);
                bundle.putString(ServiceContract.REQUEST_ERROR_TYPE, ServiceContract.REQUEST_ERROR_TYPE_NOT_AUTHORIZED);
                bundle.putString(ServiceContract.REQUEST_RESULT_ERROR_MESSAGE, getResources().getString(R.string.post_comment_not_authorized));
                resultReceiver.send(ServiceContract.REQUEST_POST_COMMENT, bundle);
            }

        }
    }

    /**
     * Asks the server for a new token by sending the current one and, on success, writes the new
     * token and expiry into Settings. It does nothing without a stored token, reports to no
     * receiver and only logs failures, so a failed refresh leaves the old token in place. The
     * reply is used only when it holds both "data" and "status", and each of the two fields inside
     * "data" is saved only if present.
     */
    public void prolongateCredentials() {

        if (Settings.accessToken(this)!= null && Settings.accessToken(this).length() != 0) {

            RequestQueue queue = requestQueue();
            String url = Settings.refreshTokenUrl;

            Map<String, String> params = new HashMap<>();
            params.put("application_id", Settings.APPLICATION_ID);
            params.put("access_token", Settings.accessToken(this));

            CustomRequest request = new CustomRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.has("error")) {
                            String errorMessage = response.getJSONObject("error").getString("message");
                            if (errorMessage != null) {
                                Log.d("log", errorMessage);
                            }
                        } else {
                            if (response.has("data") && response.has("status")) {

                                JSONObject dataJSONObject = response.getJSONObject("data");

                                if (dataJSONObject.has("access_token")) {
                                    String accessToken = dataJSONObject.getString("access_token");
                                    // RestIntentService.this is needed because this refers to the
                                    // anonymous listener, not a Context.
                                    Settings.setAccessToken(RestIntentService.this, accessToken);
                                }

                                if (dataJSONObject.has("expires_at")) {
                                    // getInt also accepts a numeric string and throws
                                    // JSONException otherwise, which the catch only logs; a token
                                    // saved just above stays saved.
                                    Integer expiresAt = dataJSONObject.getInt("expires_at");
                                    Settings.setAccessTokenExpireDate(RestIntentService.this, expiresAt);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        if (e.getMessage() != null) {
                            Log.d("log", e.getMessage());
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error != null && error.getMessage() != null) {
                        Log.d("log", error.getMessage());
                    }
                }
            });

            queue.add(request);
        }
    }

    /**
     * Volley request that sends params as a form body and parses the reply as a JSONObject. The
     * reply bytes are decoded with the charset from the Content-Type header, falling back to
     * Volley's default. Any decoding or JSON failure becomes a ParseError, which goes to the error
     * listener instead of the response listener.
     */
    private class CustomRequest extends Request<JSONObject> {

        private Map<String, String> params;
        private Response.Listener<JSONObject> listener;

        /**
         * This form always uses GET, for which Volley sends no body, so getParams is not used.
         */
        public CustomRequest(String url, Map<String, String> params,
                             Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);

            this.listener = responseListener;
            this.params = params;
        }

        public CustomRequest(int method, String url, Map<String, String> params,
                             Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);

            this.listener = responseListener;
            this.params = params;
        }

        /**
         * Volley calls this when building the body for a POST and encodes the map in its default
         * params encoding, UTF-8.
         */
        protected Map<String, String> getParams() throws AuthFailureError {
            return params;
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(
                NetworkResponse response) {
            try {
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                // The cache entry built from the reply headers goes with the parsed object, as
                // Volley expects of a success.
                return Response.success(new JSONObject(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            // Runs on Volley's delivery thread with the object from parseNetworkResponse.
            listener.onResponse(response);
        }
    }


    /**
     * Binder that hands a bound caller this service instance; getService is package-private, so
     * only classes in this package can reach it.
     */
    public class ServiceBinder extends Binder {
        RestIntentService getService() {
            return RestIntentService.this;
        }

    }
}
