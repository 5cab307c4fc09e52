/*
 * Shared keys and codes that RestIntentService and its callers use for the bundles sent through
 * ResultReceiver: string bundle keys, the string values for the error type, and integer result
 * codes.
 */
package zalvirix.wargag.service;

public class ServiceContract {

    public static final String REQUEST_RESULT_SUCCESS_KEY = "request_result_success";
    public static final String REQUEST_RESULT_PAGE_KEY = "request_result_page";
    public static final String REQUEST_RESULT_ERROR_MESSAGE = "request_result_error_message";
    /**
     * Key of the JPEG bytes sent by loadDetailedImage.
     */
    public static final String REQUEST_RESULT_IMAGE_BYTE_ARRAY = "byte_array";
    public static final String REQUEST_RESULT_NOT_AUTHORIZED = "request_result_not_authorized";
    public static final String REQUEST_RESULT_ALREADY_RATED = "request_result_already_rated";

    /**
     * Key whose value names the failure kind. Feed and comment loads use
     * REQUEST_RESULT_SERVER_ERROR, while votes and new comments use the REQUEST_ERROR_TYPE_ values
     * below.
     */
    public static final String REQUEST_ERROR_TYPE = "request_error_type";
    public static final String REQUEST_RESULT_SERVER_ERROR = "request_result_server_error";
    public static final String REQUEST_ERROR_TYPE_SERVER = "request_error_type_server";
    public static final String REQUEST_ERROR_TYPE_NOT_AUTHORIZED = "request_error_type_not_authorized";
    public static final String REQUEST_ERROR_TYPE_ALREADY_RATED = "request_error_type_already_rated";


    //REQUEST RESULT CODES;

    public static final Integer REQUEST_RESULT_FEED_SUCCESS = 1;
    public static final Integer REQUEST_RESULT_COMMENTS_SUCCESS = 2;
    public static final Integer REQUEST_RESULT_RATE_SUCCESS = 3;
    public static final Integer REQUEST_RESULT_IMAGE_SUCCESS = 4;
    /**
     * Sent for every failure of loadComments and loadDetailedImage.
     */
    public static final Integer REQUEST_RESULT_FAIL_CODE = -1;

    //REQUEST TYPES

    public static final Integer REQUEST_FEED = 1;
    /**
     * These serve as the result code of the matching RestIntentService handler for success and
     * failure alike, except that comment failures use REQUEST_RESULT_FAIL_CODE.
     */
    public static final Integer REQUEST_COMMENTS = 2;
    public static final Integer REQUEST_IMAGE = 3;
    public static final Integer REQUEST_POST_RATE = 4;
    public static final Integer REQUEST_POST_COMMENT = 5;




}
