/*
 * Builds comment records from JSON and lets them be carried in a Parcel. commentFromJSONObject
 * turns one object into a Comment and strips HTML from the text. commentArrayFromJSONArray applies
 * it to each element of an array. writeToParcel and the Parcel constructor must keep the same
 * field order, because the Parcel holds values by position only.
 */
package zalvirix.wargag.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Parcelable {

    public int accountId;
    public int contentId;
    public int commentId;
    public int createdAt;
    public String comment;

    public String nickname;

    public Comment() { }

    public Comment(String comment, Integer accountId, Integer createdAt, Integer commentId, Integer contentId, String nickname) {
        this.comment = comment;
        this.accountId = accountId;
        this.createdAt = createdAt;
        this.commentId = commentId;
        this.contentId = contentId;
        this.nickname = nickname;
    }

    /**
     * Each key that is missing or JSON null gets a default (0 or an empty string), and the comment
     * text is rendered from HTML to plain text, so "a &amp; b" becomes "a & b". If a value can't
     * be read as the needed type, the error is logged and the Comment comes back with the fields
     * read so far and Java defaults for the rest.
     */
    public static Comment commentFromJSONObject(JSONObject object) {

        Comment comment = new Comment();
        try {
            String commentDescription = object.isNull("comment") ? "" : object.getString("comment");
            if (commentDescription != null) {
                comment.comment = Html.fromHtml(commentDescription).toString();
            }
            comment.accountId = object.isNull("account_id") ? 0 : object.getInt("account_id");
            comment.createdAt = object.isNull("created_at") ? 0 : object.getInt("created_at");
            comment.commentId = object.isNull("comment_id") ? 0 : object.getInt("comment_id");
            comment.contentId = object.isNull("content_id") ? 0 : object.getInt("content_id");
            comment.nickname = object.isNull("nickname") ? "" : object.getString("nickname");

        } catch (JSONException e) {
            Log.d("my_log", "JSON exception");
        }

        return comment;
    }

    /**
     * A JSONException on element i ends the loop, so the list holds only elements 0 to i-1. An
     * empty array yields an empty list.
     */
    public static ArrayList<Comment> commentArrayFromJSONArray(JSONArray array) {

        ArrayList<Comment> commentArrayList = new ArrayList<>();

        try {
            for (int i=0; i<array.length(); i++) {

                commentArrayList.add(commentFromJSONObject(array.getJSONObject(i)));
            }

        } catch (JSONException e) {
            Log.d("my_log", "JSON exception");
        }

        return commentArrayList;
    }

    // Parcelable
    protected Comment(Parcel in) {
        // Reads in exactly the order writeToParcel writes: comment, accountId, createdAt,
        // commentId, contentId, nickname.
        comment = in.readString();
        accountId = in.readInt();
        createdAt = in.readInt();
        commentId = in.readInt();
        contentId = in.readInt();
        nickname = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(comment);
        dest.writeInt(accountId);
        dest.writeInt(createdAt);
        dest.writeInt(commentId);
        dest.writeInt(contentId);
        dest.writeString(nickname);
    }

    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
