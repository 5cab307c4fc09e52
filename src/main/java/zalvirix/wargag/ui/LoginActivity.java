/*
 * Hosts the sign-in page in a full-screen WebView and waits for the page to navigate to the
 * redirect address. At that point the query's token, nickname and expiry are stored in Settings,
 * and the activity finishes whether or not the sign-in succeeded.
 */
package zalvirix.wargag.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import zalvirix.wargag.Settings;

/**
 * Signs in on the API's login page; the page sends the browser to http://localhost with the
 * token in the query.
 */
public class LoginActivity extends Activity {

    private static final String REDIRECT_URL = "http://localhost";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every other address, including the login pages themselves, loads normally in the
                // WebView.
                if (!url.startsWith(REDIRECT_URL)) {
                    return false;
                }
                try {
                    Map<String, String> query = Settings.splitQuery(new URL(url));
                    // Any status other than "ok" stores nothing.
                    if ("ok".equals(query.get("status"))) {
                        Settings.setAccessToken(LoginActivity.this, query.get("access_token"));
                        Settings.setUsername(LoginActivity.this, query.get("nickname"));
                        Settings.setAccessTokenExpireDate(LoginActivity.this, Integer.valueOf(query.get("expires_at")));
                    }
                } catch (MalformedURLException | UnsupportedEncodingException e) {
                    Log.d(Settings.LOG_TAG, e.getMessage());
                }
                // Finishing on every redirect, including one whose URL fails to parse, returns to
                // the caller without the WebView ever loading localhost.
                finish();
                return true;
            }
        });
        webView.loadUrl(Settings.OAUTH_URL);
    }
}
