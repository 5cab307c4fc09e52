package zalvirix.wargag;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import contentapi.ContentApiStandIn;
import zalvirix.wargag.service.RestIntentService;
import zalvirix.wargag.ui.LoginActivity;

/**
 * The host's part under Robolectric: starts the API stand-in and points Settings at it, runs the
 * intents passed to startService through RestIntentService, and idles the main looper until the
 * answers have landed.
 */
public class Host extends ExternalResource {

    /**
     * Settings' URL fields as the app gives them; each test points them at its own stand-in,
     * replacing the address part and keeping path and query.
     */
    private static final Map<Field, String> ADDRESSES = new HashMap<>();

    public ContentApiStandIn standIn;

    @Override
    protected void before() throws Throwable {
        standIn = new ContentApiStandIn(ContentApiStandIn.DEFAULT_DATA, 0);
        for (Field field : Settings.class.getFields()) {
            Object value = field.get(null);
            if (value instanceof String && ((String) value).startsWith("http")) {
                ADDRESSES.putIfAbsent(field, (String) value);
            }
        }
        for (Map.Entry<Field, String> address : ADDRESSES.entrySet()) {
            address.getKey().set(null, address.getValue().replaceFirst("^https?://[^/]+", standIn.baseUrl()));
        }
        Settings.tagID = 0;
    }

    @Override
    protected void after() {
        standIn.stop();
    }

    public void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildIntentService(RestIntentService.class, intent).create().handleIntent();
        }
    }

    /**
     * Runs services and the main looper until the condition holds or the time is up.
     */
    public boolean poll(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    public void await(BooleanSupplier condition) throws InterruptedException {
        if (!poll(condition, 10000)) {
            throw new AssertionError("the answer did not land in time");
        }
    }

    /**
     * Signs in through LoginActivity: the stand-in's login answer is handed to its WebViewClient,
     * as a WebView would.
     */
    public LoginActivity signIn(String redirect) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        return activity;
    }

    public LoginActivity signIn() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Settings.OAUTH_URL).openConnection();
        connection.setInstanceFollowRedirects(false);
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        return signIn(redirect);
    }
}
