package pay;

/**
 * 支付 SDK 的结果.
 */
public interface PayCallback {
    void onPaySuccess();

    void onPayCancel();

    void onPayError(String message);
}
