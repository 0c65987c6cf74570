/*
 * Abstract base for API errors, carrying a numeric code and a message. getMessage joins both into
 * one string, so code 3 with message abc reads " code: 3 message: abc"; because the fields are
 * public, later changes show up in getMessage.
 */
package app.apierror;

/**
 * API 异常
 *
 */
public abstract class ApiException extends Exception {

    /** 错误码 */
    public int errorCode;

    /** 错误信息 */
    public String errorMessage;

    /** 异常 */
    public ApiException(String mMessage, int mCode) {
        errorCode = mCode;
        errorMessage = mMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getMessage() {
        return " code: " + errorCode + " message: " + errorMessage;
    }
}
