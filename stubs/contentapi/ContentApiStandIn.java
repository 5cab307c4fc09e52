/*
 * Loads the account, posts and comments from the data file once, sorting posts newest first by
 * created_at, then serves every request through one synchronized handler, so the token map, the
 * vote set and both lists are changed by one request at a time. The handler answers /media/ paths
 * before reading any body, merges query and form-body parameters (the body wins where a key
 * appears in both), and picks the action from the path's last segment. Login answers with a
 * redirect; every other action answers with a status/data or status/error JSON envelope.
 */
package contentapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the remote content API, which can't be reached here: a small HTTP server on
 * 127.0.0.1 that keeps posts and comments from a JSON data file in memory and answers content,
 * comments, rate and newcomment from them. Sign-in is only a plain stand-in: login hands out a new
 * token for the data file's account, prolongate swaps a known token for a new one. Media under
 * /media/ are answered with small solid-colour images.
 */
public class ContentApiStandIn {

    public static final String DEFAULT_DATA = "stubs/content.json";
    static final int PAGE_SIZE = 4;
    static final int TOKEN_LIFETIME = 14 * 24 * 3600;

    private final HttpServer server;
    private final List<JSONObject> posts = new ArrayList<>();
    private final List<JSONObject> comments = new ArrayList<>();
    private final JSONObject account;
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Set<String> votes = new HashSet<>();

    public ContentApiStandIn(String dataFile, int port) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        account = data.getJSONObject("account");
        JSONArray postArray = data.getJSONArray("posts");
        for (int i = 0; i < postArray.length(); i++) {
            posts.add(postArray.getJSONObject(i));
        }
        posts.sort((a, b) -> Long.compare(b.optLong("created_at"), a.optLong("created_at")));
        JSONArray commentArray = data.getJSONArray("comments");
        for (int i = 0; i < commentArray.length(); i++) {
            comments.add(commentArray.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/media/")) {
                answerImage(exchange, path);
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(body));
            String[] segments = path.split("/");
            String method = segments.length == 0 ? "" : segments[segments.length - 1];
            if (method.equals("login")) {
                String location = params.get("redirect_uri") + "?status=ok&access_token=" + newToken(account)
                        + "&nickname=" + URLEncoder.encode(account.getString("nickname"), "UTF-8")
                        + "&account_id=" + account.getInt("account_id") + "&expires_at=" + expiresAt();
                exchange.getResponseHeaders().set("Location", location);
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_MOVED_TEMP, -1);
                exchange.close();
                return;
            }
            answer(exchange, answerJson(method, params));
        } catch (JSONException e) {
            answer(exchange, error("INVALID_DATA"));
        }
    }

    private JSONObject answerJson(String method, Map<String, String> params) throws JSONException {
        if (!params.containsKey("application_id")) {
            return error("APPLICATION_ID_NOT_SPECIFIED");
        }
        switch (method) {
            case "content":
                return content(params);
            case "comments":
                List<JSONObject> postComments = new ArrayList<>();
                for (JSONObject comment : comments) {
                    if (String.valueOf(comment.getInt("content_id")).equals(params.get("content_id"))) {
                        postComments.add(comment);
                    }
                }
                return ok(new JSONArray(postComments));
            case "prolongate": {
                JSONObject tokenAccount = tokens.remove(params.get("access_token"));
                if (tokenAccount == null) {
                    return error("INVALID_ACCESS_TOKEN");
                }
                return ok(new JSONObject().put("access_token", newToken(tokenAccount))
                        .put("account_id", tokenAccount.getInt("account_id")).put("expires_at", expiresAt()));
            }
            case "rate":
                return rate(params);
            case "newcomment":
                return newComment(params);
            default:
                return error("METHOD_NOT_FOUND");
        }
    }

    private JSONObject content(Map<String, String> params) throws JSONException {
        int page;
        try {
            page = Integer.parseInt(params.getOrDefault("page_no", "1"));
        } catch (NumberFormatException e) {
            return error("INVALID_PAGE_NO");
        }
        if (page < 1) {
            return error("INVALID_PAGE_NO");
        }
        String tag = params.get("tag_id");
        List<JSONObject> feed = new ArrayList<>();
        for (JSONObject post : posts) {
            if (tag == null || tag.equals(String.valueOf(post.getInt("tag_id")))) {
                feed.add(post);
            }
        }
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, feed.size()); i++) {
            data.put(withAddresses(feed.get(i)));
        }
        return ok(data);
    }

    private JSONObject rate(Map<String, String> params) throws JSONException {
        JSONObject voter = tokens.get(params.get("access_token"));
        if (voter == null) {
            return error("INVALID_ACCESS_TOKEN");
        }
        JSONObject post = post(params.get("content_id"));
        if (post == null) {
            return error("CONTENT_ID_NOT_FOUND");
        }
        if (!votes.add(voter.getInt("account_id") + ":" + post.getInt("content_id"))) {
            return error("ACCESS_DENIED");
        }
        post.put("rating", post.getInt("rating") + ("up".equals(params.get("rating")) ? 1 : -1));
        return ok(withAddresses(post));
    }

    private JSONObject newComment(Map<String, String> params) throws JSONException {
        JSONObject writer = tokens.get(params.get("access_token"));
        if (writer == null) {
            return error("INVALID_ACCESS_TOKEN");
        }
        JSONObject post = post(params.get("content_id"));
        if (post == null) {
            return error("CONTENT_ID_NOT_FOUND");
        }
        String text = params.getOrDefault("text", "").trim();
        if (text.isEmpty()) {
            return error("TEXT_NOT_SPECIFIED");
        }
        JSONObject comment = new JSONObject().put("comment_id", comments.size() + 1)
                .put("content_id", post.getInt("content_id")).put("account_id", writer.getInt("account_id"))
                .put("created_at", System.currentTimeMillis() / 1000).put("nickname", writer.getString("nickname"))
                .put("comment", text);
        comments.add(comment);
        return ok(comment);
    }

    private JSONObject post(String contentId) throws JSONException {
        for (JSONObject post : posts) {
            if (String.valueOf(post.getInt("content_id")).equals(contentId)) {
                return post;
            }
        }
        return null;
    }

    /**
     * A copy of the post whose addresses on this server ("/...") carry its base address.
     */
    private JSONObject withAddresses(JSONObject post) throws JSONException {
        JSONObject copy = new JSONObject(post.toString());
        for (String key : new String[]{"media_url", "media_preview_url", "wargag_url"}) {
            if (copy.optString(key).startsWith("/")) {
                copy.put(key, baseUrl() + copy.getString(key));
            }
        }
        JSONObject author = copy.optJSONObject("author");
        if (author != null && author.optString("status_image").startsWith("/")) {
            author.put("status_image", baseUrl() + author.getString("status_image"));
        }
        return copy;
    }

    private String newToken(JSONObject owner) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, owner);
        return token;
    }

    private static long expiresAt() {
        return System.currentTimeMillis() / 1000 + TOKEN_LIFETIME;
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("status", "ok").put("data", data);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("status", "error").put("error", new JSONObject().put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int idx = pair.indexOf('=');
            String key = idx < 0 ? pair : pair.substring(0, idx);
            String value = idx < 0 ? "" : pair.substring(idx + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static void answer(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A solid image whose colour follows from its name; png, or gif for a name ending in .gif.
     */
    private static void answerImage(HttpExchange exchange, String path) throws IOException {
        String format = path.endsWith(".gif") ? "gif" : "png";
        BufferedImage image = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(path.hashCode() & 0xFFFFFF);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, format, bytes);
        send(exchange, "image/" + format, bytes.toByteArray());
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Starts the stand-in on its own: [data file] [port], printing its base address.
     */
    public static void main(String[] args) throws Exception {
        ContentApiStandIn standIn = new ContentApiStandIn(args.length > 0 ? args[0] : DEFAULT_DATA,
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(standIn.baseUrl());
    }
}
