/*
 * Static configuration and session store for the app. It builds the Wargag API URLs from
 * APPLICATION_ID and the selected tag, and keeps the access token, username and token expiry in
 * the private "preferences" SharedPreferences file. It also extracts YouTube video IDs from links.
 * Every setter removes its key and then writes only a non-null value, so passing null clears the
 * key; logout relies on this. isAccessTokenExpireSoon compares the clock with the expiry stored
 * through setAccessTokenExpireDate.
 */
package zalvirix.wargag;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class Settings {

    public static final String LOG_TAG = "log";
    public static String APPLICATION_ID = "YOUR_APPLICATION_ID";
    /**
     * These URLs are concatenated once, when the class initialises, so assigning APPLICATION_ID
     * later does not change them.
     */
    public static String OAUTH_URL = "https://api.worldoftanks.ru/wot/auth/login/?application_id="+APPLICATION_ID+"&redirect_uri=http%3A%2F%2Flocalhost";
    public static String refreshTokenUrl = "https://api.worldoftanks.ru/wot/auth/prolongate/";
    public static String contentAllUrl = "https://api.worldoftanks.ru/wgn/wargag/content/?application_id="+APPLICATION_ID+"&page_no=";
    public static String contentWotUrl = "https://api.worldoftanks.ru/wgn/wargag/content/?application_id="+APPLICATION_ID+"&tag_id=1&page_no=";
    public static String contentWowpUrl = "https://api.worldoftanks.ru/wgn/wargag/content/?application_id="+APPLICATION_ID+"&tag_id=2&page_no=";
    public static String contentWowsUrl = "https://api.worldoftanks.ru/wgn/wargag/content/?application_id="+APPLICATION_ID+"&tag_id=3&page_no=";
    /**
     * Selects which URL contentUrl returns: 0 is all content, and 1 to 3 add the matching tag_id
     * filter.
     */
    public static Integer tagID = 0;
    /**
     * A Boolean object that stays null until WargagApplication.onCreate sets it to true.
     */
    public static Boolean shouldUpdate;
    public static String commentsUrl = "https://api.worldoftanks.ru/wgn/wargag/comments/?application_id=demo&content_id=";
    public static String rateUrl = "https://api.worldoftanks.ru/wgn/wargag/rate/";
    public static String newCommentUrl = "https://api.worldoftanks.ru/wgn/wargag/newcomment/";

    /**
     * Each returned URL ends in "page_no=", so the caller appends the page number. Any tagID
     * outside 1 to 3 falls back to the all-content URL.
     */
    public static String contentUrl(){
        switch (tagID){
            case 0:
                return contentAllUrl;
            case 1:
                return contentWotUrl;
            case 2:
                return contentWowpUrl;
            case 3:
                return contentWowsUrl;
            default:
                return contentAllUrl;
        }
    }

    /**
     * Returns true only when a non-empty token is stored; accessToken yields "" when the key is
     * absent, so a logged-out state reads as false.
     */
    public static Boolean loggedIn(Context context) {
        String token = accessToken(context);
        if (token == null) {return false;}
        if (token.length() == 0) {return false;}
        return true;
    }

    public static @NonNull
    String accessToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return prefs.getString("access_token", "");
    }

    public static void setAccessToken(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("access_token");
        if (value != null) {editor.putString("access_token", value);}
        // commit writes synchronously and returns only after the change is saved, so a read
        // straight after sees the new value.
        editor.commit();
    }

    public static @NonNull String username(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return prefs.getString("username", "");
    }

    public static void setUsername(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("username");
        if (value != null) {editor.putString("username", value);}
        editor.commit();
    }

    /**
     * Clears only the token and username; the stored expiry date is left as it is.
     */
    public static void logout(Context context) {
        setAccessToken(context, null);
        setUsername(context, null);
    }

    /**
     * 0 means no expiry has been stored, and isAccessTokenExpireSoon treats that as expiring.
     */
    public static Integer accessTokenExpireDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return prefs.getInt("access_token_expire_date", 0);
    }

    public static void setAccessTokenExpireDate(Context context, Integer value) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("access_token_expire_date");
        if (value != null) {editor.putInt("access_token_expire_date", value);}
        editor.commit();
    }

    /**
     * Returns false only when an expiry is stored and lies at least 7 days ahead. For example,
     * with now = 1,000,000 and a stored value of 1,700,000, the difference is 700,000 ≥ 604,800,
     * so the result is false. A stored value of 1,086,400 gives 86,400, and a past date gives a
     * negative difference; both return true.
     */
    public static Boolean isAccessTokenExpireSoon(Context context) {
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        long currentTimestamp = calendar.getTimeInMillis() / 1000;

        // Seconds are narrowed to int to match the int expiry that is kept in preferences.
        int todayTimestamp = (int) currentTimestamp;
        int tokenTimestamp = Settings.accessTokenExpireDate(context);
        int difference = tokenTimestamp - todayTimestamp;          //difference in seconds
        if (tokenTimestamp != 0 && difference >= 604800) {return false;}    //604800 sec = 7 days
        return true;
    }

    public static
    @Nullable String youtubeVideoIDFromURLString(String URLString){
        String domainName = getDomainName(URLString);
        if (domainName == null || !domainName.startsWith("youtu")) {return null;}
        Log.d(LOG_TAG, ">>>> " + URLString);

        try {
            URL myUrl = new URL(URLString);
            if (myUrl.getQuery()!=null) {
                try {
                    return splitQuery(myUrl).get("v");
                } catch (UnsupportedEncodingException e) {
                    Log.d(LOG_TAG, e.getMessage());
                }
            } else if (myUrl.getPath()!=null) {
                return URLString.substring(URLString.lastIndexOf("/")).replace("/", "").replace("=","");
            }
        } catch (MalformedURLException e) {
            Log.d(LOG_TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Keys and values are URL-decoded as UTF-8, and the LinkedHashMap keeps the order of the
     * query. A repeated key keeps its last value. The URL must have a query, because split is
     * called on it directly.
     */
    public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String query = url.getQuery();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            // A parameter without "=" is a key with an empty value.
            int idx = pair.indexOf("=");
            String key = idx < 0 ? pair : pair.substring(0, idx);
            String value = idx < 0 ? "" : pair.substring(idx + 1);
            query_pairs.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return query_pairs;
    }

    public static
    @Nullable
    String getDomainName(String url){
        URI uri = null;
        String domainName = null;
        try {
            uri = new URI(url);
            String domain = uri.getHost();
            if (domain != null) {
                domainName = domain.startsWith("www.") ? domain.substring(4) : domain;
            }
        } catch (URISyntaxException e) {
            Log.d(LOG_TAG, e.getMessage());
        }
        return domainName;

    }
}
