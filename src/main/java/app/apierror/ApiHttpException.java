/*
 * Specializes ApiException for HTTP request failures and adds an extraCode next to the inherited
 * code and message. The HTTP_ constants hold standard status values, and the CODE_ constants hold
 * further values that callers can compare against errorCode or extraCode.
 */
package app.apierror;

/**
 * http 请求
 *
 */
public class ApiHttpException extends ApiException {

    /** 请求成功 */
    public static final int HTTP_OK = 200;

    public static final int CODE_LARGE_ONE = 205524993;

    public static final int CODE_LARGE_TWO = 205524994;

    public static final int CODE_ONE = 1;

    public static final int CODE_TWO = 2;

    public static final int CODE_THREE = 3;

    public static final int CODE_FOUR = 4;

    public static final int CODE_FIVE = 5;

    /** 请求信息错误 */
    public static final int HTTP_BAD_REQUEST = 400;

    /** 当前请求需要用户验证 */
    public static final int HTTP_UNAUTHORIZED = 401;

    /** 服务器已经理解请求，但是拒绝执行它 */
    public static final int HTTP_FORBIDDEN = 403;

    /** 服务器遇到了一个未曾预料的状况，导致了它无法完成对请求的处理 */
    public static final int HTTP_INTERNAL_ERROR = 500;

    /** 服务器目前无法使用（由于超载或停机维护） */
    public static final int HTTP_UNAVAILABLE = 503;

    /** 额外状态码 */
    public int extraCode;

    /** http 请求错误 */
    public ApiHttpException(String mMessage, int mCode) {
        super(mMessage, mCode);
    }

    public int getExtraCode() {
        return extraCode;
    }

    /** 请求错误 */
    public ApiHttpException(String mMessage, int mCode, int mExtraCode) {
        // Delegates to the two-argument constructor and then sets extraCode; when the two-argument
        // form is used, extraCode keeps its default of 0.
        this(mMessage, mCode);
        this.extraCode = mExtraCode;
    }
}
