/*
 * Checked application exception, created with or without a message.
 */
package app.failure;

public class AppException extends Exception {

    public AppException() {
    }

    public AppException(String message) {
        super(message);
    }
}
