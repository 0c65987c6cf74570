/*
 * Runs one result request through a host and reports the outcome to the host's onFinished at most
 * once. When checked is true and the host asks for a first check, poll reschedules itself through
 * postDelayed until the host stops asking or 10 seconds pass since construction. After that it
 * sends a check whose true result leads to the result request. When checked is false, the result
 * request goes out at once. An unavailable host, a false check, the timeout, or any exception
 * thrown by a host call ends the task with false.
 */
package com.bravavia.zanzan.data;

public final class PollTask {

    public interface ResultCallback { void onResult(boolean result); }

    public interface PollHost {
        boolean isAvailable();

        long currentTime();

        void postDelayed(Runnable runnable);

        void requestResult(ResultCallback callback);

        boolean useFirstCheck();

        void requestCheck(ResultCallback callback);

        void onFinished(boolean success);
    }

    /**
     * Measured in the host's currentTime units from startTime, which is read once in the
     * constructor.
     */
    private static final long TIMEOUT_MS = 10_000L;

    public final PollHost host;
    public final long startTime;
    public final boolean checked;
    public boolean started;
    public boolean requested;
    public boolean finished;

    public PollTask(PollHost host, boolean checked) {
        this.host = host;
        this.checked = checked;
        this.startTime = host.currentTime();
    }

    public void poll() {
        // started is set once the request phase begins, so a delayed or repeated poll after that
        // point does nothing.
        if (finished || started) return;
        try {
        if (!host.isAvailable()) {
            finish(false);
            return;
        }
        if (checked && host.useFirstCheck()) {
            // keep retrying until the timeout since construction has passed
            if (host.currentTime() - startTime >= TIMEOUT_MS) {
                finish(false);
                return;
            }
            host.postDelayed(this::poll);
            return;
        }
        } catch (Exception e) {
            finish(false);
            return;
        }
        started = true;
        if (!checked) {
            requestResult();
            return;
        }
        try {
            host.requestCheck(result -> {
                // Ignores a check reply that arrives after the task has finished or after the
                // result request has gone out.
                if (finished || requested) return;
                if (!result) {
                    finish(false);
                    return;
                }
                requestResult();
            });
        } catch (Exception e) {
            finish(false);
        }
    }

    public final void requestResult() {
        // requested makes the result request go out only once, even if both paths reach here.
        if (finished || requested) return;
        requested = true;
        try {
            host.requestResult(this::finish);
        } catch (Exception e) {
            finish(false);
        }
    }

    public final void finish(boolean result) {
        // Later calls, such as a late host reply after a timeout, are dropped, so onFinished runs
        // at most once.
        if (finished) return;
        finished = true;
        host.onFinished(result);
    }
}
