/*
 * Checked exception for service failures, created with or without a message.
 */
package app.failure;

/**
 * 服务异常
 */
public class ServiceException extends Exception {

    public ServiceException() {
    }

    public ServiceException(String message) {
        super(message);
    }
}
