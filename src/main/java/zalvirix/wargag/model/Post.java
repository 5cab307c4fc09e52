/*
 * Holds one post, filled from a JSON object, from a local database row through a Cursor, or from a
 * Parcel. JSON parsing fills the content and author fields but leaves _id, image, rated and
 * favorite at their defaults, while the Cursor path reads all of them. getPostType sorts the post
 * into a PostType by comparing its type string with app string resources and then inspecting the
 * host or extension of mediaURL. youTubeID extracts a video ID from the same URL. The Parcel
 * constructor and writeToParcel must stay in matching field order.
 */
package zalvirix.wargag.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zalvirix.wargag.R;
import zalvirix.wargag.Resource;
import zalvirix.wargag.Settings;

public class Post implements Parcelable {

    /**
     * Local database row id. Only postFromCursor and the Parcel path set it, and JSON parsing
     * leaves it 0.
     */
    public int _id;
    public int contentID;
    public int categoryID;
    public int createdAt;
    public int tagID;
    public String description;
    public int rating;
    public String mediaURL;
    public String mediaPreviewURL;
    public String wargagURL;
    public String type;

    public String nickname;
    public int reputation;
    public String statusImage;

    /**
     * Raw bytes from the cursor's image blob column, or null when absent. An empty array does not
     * survive a Parcel round trip and comes back as null.
     */
    public byte[] image;

    /**
     * Nullable, so an unset flag can be told apart from false inside the object. The getters
     * report null as false.
     */
    private Boolean rated;
    private Boolean favorite;

    public Boolean getRated() {
        return rated==null ? false : rated;
    }

    public void setRated(Boolean rated) {
        this.rated = rated;
    }

    public Boolean getFavorite() {
        return favorite==null ? false : favorite;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public Post() {
    }

    /**
     * Each Integer parameter is unboxed into an int field, so passing null for any of them throws
     * NullPointerException.
     */
    public Post(int _id,
                Integer contentID, Integer categoryID, Integer createdAt, Integer tagID,
                String description, Integer rating,
                String mediaURL, String mediaPreviewURL, String wargagURL, String type,
                String nickname, Integer reputation, String statusImage,
                byte[] image,
                Boolean rated, Boolean favorite) {

        this._id = _id;
        this.contentID = contentID;
        this.categoryID = categoryID;
        this.createdAt = createdAt;
        this.tagID = tagID;
        this.description = description;
        this.rating = rating;
        this.mediaURL = mediaURL;
        this.mediaPreviewURL = mediaPreviewURL;
        this.wargagURL = wargagURL;
        this.type = type;

        this.nickname = nickname;
        this.reputation = reputation;
        this.statusImage = statusImage;

        this.image = image;

        setRated(rated);
        setFavorite(favorite);
    }

    /**
     * Returns null when type matches none of the three resource strings, and throws
     * NullPointerException if type itself is null. Video posts are split by host: "youtube.com"
     * and "youtu.be" both start with "youtu" and give YOUTUBE, a "coub" host gives COUB, and any
     * other or unparsable URL gives LINK.
     */
    public PostType getPostType() {

        PostType postType = null;
        //quote, video, picture
        if (type.equals(Resource.get().getResources().getString(R.string.post_type_quote))) {
            postType = PostType.QUOTE;
        } else if (type.equals(Resource.get().getResources().getString(R.string.post_type_video))) {

            String domainName = getDomainName(mediaURL);

            if (domainName != null && domainName.startsWith("youtu")) {
                postType = PostType.YOUTUBE;

            } else if (domainName != null && domainName.startsWith("coub")) {
                postType = PostType.COUB;

            } else {
                postType = PostType.LINK;
            }

        } else if (type.equals(Resource.get().getResources().getString(R.string.post_type_picture))) {

            // Takes the text after the last dot, e.g. "a/b.png" gives "png", or the whole URL
            // when it has no dot.
            String extension = mediaURL.substring(mediaURL.lastIndexOf(".") + 1);

            // The match is exact and case-sensitive, and any query string after the dot stays in
            // the extension ("a.b?x" gives "b?x"). Such URLs therefore fall through to PICTURE
            // unless the resource string contains that suffix too.
            if (extension.equals(Resource.get().getResources().getString(R.string.post_animation_extension))) {
                postType = PostType.ANIMATION;

            } else {
                postType = PostType.PICTURE;
            }
        }

        return  postType;
    }

    /**
     * Keys that are missing or JSON null get 0 or an empty string, so type is never null after a
     * successful parse. On a JSONException the error is logged and the partly filled Post is
     * returned.
     */
    public static Post postFromJSONObject(JSONObject object) {

        Post post = new Post();
        try {
            post.contentID = object.isNull("content_id") ? 0 : object.getInt("content_id");
            post.categoryID = object.isNull("category_id") ? 0 : object.getInt("category_id");
            post.createdAt = object.isNull("created_at") ? 0 : object.getInt("created_at");
            post.tagID = object.isNull("tag_id") ? 0 : object.getInt("tag_id");

            String description = object.isNull("description") ? "" : object.getString("description");
            if (description != null) {
                // Description HTML is rendered to plain text, decoding entities and dropping tags.
                post.description = Html.fromHtml(description).toString();
            }

            post.rating = object.isNull("rating") ? 0 : object.getInt("rating");
            post.mediaURL = object.isNull("media_url") ? "" : object.getString("media_url");
            post.mediaPreviewURL = object.isNull("media_preview_url") ? "" : object.getString("media_preview_url");
            post.wargagURL = object.isNull("wargag_url") ? "" : object.getString("wargag_url");

            post.type = object.isNull("type") ? "" : object.getString("type");

            // nickname is read from the top level, while reputation and statusImage come from the
            // nested author object below.
            post.nickname  = object.isNull("nickname") ? "" : object.getString("nickname");

            // For video posts the preview URL from the JSON is replaced. A non-empty ID from
            // Settings.youtubeVideoIDFromURLString is formatted into the thumbnail pattern
            // resource; otherwise the preview is set to null.
            if (post.type.equals(Resource.get().getResources().getString(R.string.post_type_video))) {

                String videoID = Settings.youtubeVideoIDFromURLString(post.mediaURL);
                if (videoID!=null && videoID.length()>0) {
                    post.mediaPreviewURL = Resource.get().getResources().getString(R.string.post_video_youtube_thumb_pattern, videoID);
                } else {
                    post.mediaPreviewURL = null;
                }
            }

            // Without an author object, reputation stays 0 and statusImage stays null rather than
            // empty.
            JSONObject author = object.isNull("author") ? null : object.getJSONObject("author");
            if (author != null) {
                post.reputation    = author.isNull("reputation") ? 0 : author.getInt("reputation");
                post.statusImage   = author.isNull("status_image") ? "" : author.getString("status_image");
            }

        } catch (JSONException e) {
            Log.d("log", e.getMessage());
        }

        return post;
    }

    @Nullable
    public static String getDomainName(String url) {

        String domain = null;
        try {
            URI uri = new URI(url);
            domain = uri.getHost();

            if (domain != null && domain.startsWith("www.")) {
                domain = domain.substring(4);
            }

        } catch (URISyntaxException e) {
            Log.d("log", e.getMessage());
        }

        return domain;
    }

    /**
     * Only video posts on a YouTube host yield an ID, and everything else returns null. The
     * "youtube" test must come before the broader "youtu" test, which would also match it.
     */
    @Nullable
    public String youTubeID() {

        String youTubeID = null;

        if (type.equals(Resource.get().getResources().getString(R.string.post_type_video))) {

            String domainName = getDomainName(mediaURL);

            if (domainName != null && domainName.startsWith("youtube")) {

                String keyValuePair = mediaURL.substring(mediaURL.lastIndexOf("/"));
                youTubeID = keyValuePair.substring(keyValuePair.lastIndexOf("=") + 1).replace("/", "");

            } else if (domainName != null && domainName.startsWith("youtu")) {

                Log.d("log", ">>>> " + mediaURL);
                youTubeID = mediaURL.substring(mediaURL.lastIndexOf("/")).replace("/", "").replace("=","");
            }
        }

        return youTubeID;
    }

    /**
     * The array is sized to the JSON length up front, so if a JSONException hits element i, slots
     * i onward stay null instead of the array being shortened.
     */
    public static Post[] postArrayFromJSONArray(JSONArray array) {

        Post[] postsArray = new Post[array.length()];

        try {
           for (int i=0; i<array.length(); i++) {

               postsArray[i] = Post.postFromJSONObject(array.getJSONObject(i));
           }

        } catch (JSONException e) {
            Log.d("log", e.getMessage());
        }

        return postsArray;
    }

    /**
     * Reads the row the cursor is currently positioned on, so the caller must move it first. Any
     * failure, such as a missing column making getColumnIndexOrThrow throw, is printed, and the
     * initial empty Post with default fields is returned instead.
     */
    public static Post postFromCursor(Cursor cursor) {

        Post post = new Post();

        try {
            int _idColumnIndex = cursor.getColumnIndexOrThrow("_id");
            int contentIDColumnIndex = cursor.getColumnIndexOrThrow("content_id");
            int categoryIDColumnIndex = cursor.getColumnIndexOrThrow("category_id");
            int createdAtColumnIndex = cursor.getColumnIndexOrThrow("created_at");
            int tagIDColumnIndex = cursor.getColumnIndexOrThrow("tag_id");
            int descriptionColumnIndex = cursor.getColumnIndexOrThrow("description");
            int ratingColumnIndex = cursor.getColumnIndexOrThrow("rating");
            int mediaURLColumnIndex = cursor.getColumnIndexOrThrow("media_url");
            int mediaPreviewURLColumnIndex = cursor.getColumnIndexOrThrow("media_preview_url");
            int wargagURLColumnIndex = cursor.getColumnIndexOrThrow("wargag_url");
            int typeColumnIndex = cursor.getColumnIndexOrThrow("type");

            int nicknameColumnIndex = cursor.getColumnIndexOrThrow("nickname");
            int reputationColumnIndex = cursor.getColumnIndexOrThrow("reputation");
            int statusImageColumnIndex = cursor.getColumnIndexOrThrow("status_image");

            int imageColumnIndex = cursor.getColumnIndexOrThrow("image");

            int ratedColumnIndex = cursor.getColumnIndexOrThrow("rated");
            int favoriteColumnIndex = cursor.getColumnIndexOrThrow("favorite");

            int _id = cursor.getInt(_idColumnIndex);
            int contentID = cursor.getInt(contentIDColumnIndex);
            int categoryID = cursor.getInt(categoryIDColumnIndex);
            int createdAt = cursor.getInt(createdAtColumnIndex);
            int tagID = cursor.getInt(tagIDColumnIndex);
            String description = cursor.getString(descriptionColumnIndex);
            int rating = cursor.getInt(ratingColumnIndex);
            String mediaURL = cursor.getString(mediaURLColumnIndex);
            String mediaPreviewURL = cursor.getString(mediaPreviewURLColumnIndex);
            String wargagURL = cursor.getString(wargagURLColumnIndex);
            String type = cursor.getString(typeColumnIndex);

            String nickname = cursor.getString(nicknameColumnIndex);
            int reputation = cursor.getInt(reputationColumnIndex);
            String statusImage = cursor.getString(statusImageColumnIndex);

            byte[] image = cursor.getBlob(imageColumnIndex);

            // rated and favorite are stored as integers, and any non-zero value counts as true.
            Boolean rated = cursor.getInt(ratedColumnIndex) != 0;
            Boolean favorite = cursor.getInt(favoriteColumnIndex) != 0;

            post = new Post(
                    _id,
                    contentID,
                    categoryID,
                    createdAt,
                    tagID,
                    description,
                    rating,
                    mediaURL,
                    mediaPreviewURL,
                    wargagURL,
                    type,
                    nickname,
                    reputation,
                    statusImage,
                    image,
                    rated,
                    favorite
            );

        } catch (Exception e) {
            e.printStackTrace();
        }

        return post;
    }

    // Parcelable
    protected Post(Parcel in) {
        _id = in.readInt();
        contentID = in.readInt();
        categoryID = in.readInt();
        createdAt = in.readInt();
        tagID = in.readInt();
        description = in.readString();
        rating = in.readInt();
        mediaURL = in.readString();
        mediaPreviewURL = in.readString();
        wargagURL = in.readString();
        type = in.readString();
        nickname = in.readString();
        reputation = in.readInt();
        statusImage = in.readString();

        // An explicit length precedes the bytes, with 0 standing for no image, so the array is
        // sized before readByteArray fills it.
        int imageLength = in.readInt();
        if (imageLength != 0) {
            image = new byte[imageLength];
            in.readByteArray(image);
        } else {
            image = null;
        }

        // Read from 0/1 integers, so a null flag written through the getters comes back as false.
        rated = in.readInt() != 0;
        favorite = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly, since values are read back
        // by position.
        dest.writeInt(_id);
        dest.writeInt(contentID);
        dest.writeInt(categoryID);
        dest.writeInt(createdAt);
        dest.writeInt(tagID);
        dest.writeString(description);
        dest.writeInt(rating);
        dest.writeString(mediaURL);
        dest.writeString(mediaPreviewURL);
        dest.writeString(wargagURL);
        dest.writeString(type);

        dest.writeString(nickname);
        dest.writeInt(reputation);
        dest.writeString(statusImage);

        if (image != null && image.length != 0) {
            dest.writeInt(image.length);
            dest.writeByteArray(image);
        } else {
            dest.writeInt(0);
        }

        dest.writeInt(getRated() ? 1 : 0);
        dest.writeInt(getFavorite() ? 1 : 0);
    }

    public static final Parcelable.Creator<Post> CREATOR = new Parcelable.Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };
}
