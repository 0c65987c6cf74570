/*
 * Namespaces LoginResult, a closed set of outcomes: its private constructor lets only the nested
 * Success, Failed and Cancel extend it, so callers can branch on those three.
 */
package com.tormevex.wxsdk.ui.activity;

/** Result type of a WeChat authorization request (see WechatAuthHelper). */
public final class WXAuthorizeLoginActivity {
    private WXAuthorizeLoginActivity() {
    }

    public abstract static class LoginResult {
        private LoginResult() {
        }

        /** Authorized; carries the code that the backend exchanges for the user. */
        public static final class Success extends LoginResult {
            private final String code;

            public Success(String code) {
                this.code = code;
            }

            public String component1() {
                return code;
            }
        }

        public static final class Failed extends LoginResult {
            private final int errCode;
            private final String errStr;

            public Failed(int errCode, String errStr) {
                this.errCode = errCode;
                this.errStr = errStr;
            }

            /**
             * Holds the WeChat response's code, or ERR_SENT_FAILED when the request could not be
             * sent.
             */
            public int component1() {
                return errCode;
            }

            public String component2() {
                return errStr;
            }
        }

        public static final class Cancel extends LoginResult {
            /**
             * One shared instance behind a private constructor, so a cancel can be matched by
             * identity.
             */
            public static final Cancel INSTANCE = new Cancel();

            private Cancel() {
            }
        }
    }
}
