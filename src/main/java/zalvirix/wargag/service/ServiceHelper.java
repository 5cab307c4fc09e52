/*
 * Turns UI requests into Intents for RestIntentService: each public method sets an action string
 * and extras such as page, post, URL, vote flag, comment text and a ResultReceiver, then starts
 * the service through the application context. One shared instance is created by init and returned
 * by get, so init must run before any get call, otherwise get throws NullPointerException. Results
 * come back only through the ResultReceiver the caller passes in; loadPostImage passes none.
 */
package zalvirix.wargag.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import zalvirix.wargag.model.Post;

public class ServiceHelper {

    /**
     * Stays null until init runs; each later init call replaces it.
     */
    private static ServiceHelper serviceHelper;
    /**
     * Holds the application context, so starting services keeps no Activity alive.
     */
    private Context context;

    public static void init(Application application){
        serviceHelper = new ServiceHelper(application);
    }


    public ServiceHelper(Application application) {
        context = application.getApplicationContext();
    }

    public static ServiceHelper get() {
        if (serviceHelper == null) {
            throw new NullPointerException("ServiceHelper first must be initialized by calling method init(Application application)");
        }

        return serviceHelper;
    }

    private void setContext(Context context) {
        this.context = context;
    }


    /**
     * The action string selects the request, and the page and receiver ride along as extras under
     * fixed keys.
     */
    public void loadPosts(int page, ResultReceiver receiver) {
        Intent intent = new Intent(context, RestIntentService.class);
        intent.setAction("zalvirix.wargag.service.action.LOAD_POSTS");
        intent.putExtra("zalvirix.wargag.service.extra.PAGE", page);
        intent.putExtra("zalvirix.wargag.service.extra.RESULT_RECEIVER", receiver);
        context.startService(intent);
    }

    /**
     * Fire-and-forget: no receiver is attached, so this request gives the caller no callback.
     */
    public void loadPostImage(Post post) {
        Intent intent = new Intent(context, RestIntentService.class);
        intent.setAction("zalvirix.wargag.service.action.LOAD_IMAGE");
        intent.putExtra("zalvirix.wargag.service.extra.POST", post);
        context.startService(intent);
    }

    public void loadPostComments(Post post, ResultReceiver receiver) {
        Intent intent = new Intent(context, RestIntentService.class);
        intent.setAction("zalvirix.wargag.service.action.LOAD_COMMENTS");
        intent.putExtra("zalvirix.wargag.service.extra.POST", post);
        intent.putExtra("zalvirix.wargag.service.extra.RESULT_RECEIVER", receiver);
        context.startService(intent);
    }

    /**
     * Takes a bare URL rather than a Post, so it can fetch any image address.
     */
    public void loadDetailedImage(String imageURL, ResultReceiver receiver) {
        Intent intent = new Intent(context, RestIntentService.class);
        intent.setAction("zalvirix.wargag.service.action.LOAD_DETAILED_IMAGE");
        intent.putExtra("zalvirix.wargag.service.extra.URL", imageURL);
        intent.putExtra("zalvirix.wargag.service.extra.RESULT_RECEIVER", receiver);
        context.startService(intent);
    }

    /**
     * The vote direction goes under the VOTE key next to the post and receiver.
     */
    public void postVote(Post post, Boolean isUp, ResultReceiver receiver){
        Intent intent = new Intent(context, RestIntentService.class);
        intent.setAction("zalvirix.wargag.service.action.POST_VOTE");
        intent.putExtra("zalvirix.wargag.service.extra.POST", post);
        intent.putExtra("zalvirix.wargag.service.extra.RESULT_RECEIVER", receiver);
        intent.putExtra("zalvirix.wargag.service.extra.VOTE", isUp);
        context.startService(intent);
    }

    /**
     * The comment text goes under the COMMENT key.
     */
    public void postComment(Post post, String  message, ResultReceiver receiver){
        Intent intent = new Intent(context, RestIntentService.class);
        intent.setAction("zalvirix.wargag.service.action.POST_COMMENT");
        intent.putExtra("zalvirix.wargag.service.extra.POST", post);
        intent.putExtra("zalvirix.wargag.service.extra.RESULT_RECEIVER", receiver);
        intent.putExtra("zalvirix.wargag.service.extra.COMMENT", message);
        context.startService(intent);
    }
}
