/*
 * Concrete ApiException subtype for local failures that adds only the KIND_ZERO and KIND_ONE code
 * constants.
 */
package app.apierror;

public class ApiLocalException extends ApiException {

    public static final int KIND_ZERO = 0;

    public static final int KIND_ONE = 1;

    /** 本地异常 */
    public ApiLocalException(String mMessage, int mCode) {
        super(mMessage, mCode);
    }
}
