/*
 * Post categories, each with a numeric code and a type string. PICTURE and ANIMATION share one
 * string, as do the three video kinds.
 */
package zalvirix.wargag.model;

public enum PostType {

    QUOTE(0, "quote"),
    PICTURE(1, "picture"),
    ANIMATION(2, "picture"),
    YOUTUBE(3, "video"),
    COUB(4, "video"),
    LINK(5, "video")
    ;

    private String type;
    private int code;

    private PostType(int code, String type) {
        this.code = code;
        this.type = type;
    }
}
