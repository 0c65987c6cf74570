/*
 * Supplies the statistics library with identifiers of the user currently logged in through
 * LoginManager. Open id and user id are DES-encrypted by encryptSingleLine with all line breaks
 * removed, while the login type is returned as is. Every getter returns null when nobody is logged
 * in, and also when any Throwable is raised.
 */
package com.bravavia.zanzan.log;

import login.LoginManager;
import login.UserInfo;

import com.tormevex.base.util.EncryptUtil;
import com.tormevex.stat.util.StatUserInfoProvider;

public class ZzStatUserProvider implements StatUserInfoProvider {

    /**
     * Null input, or a null result from EncryptUtil.strToDes, gives null. Otherwise every CR and
     * LF is removed from the encrypted text, so the value fits on one line of a stat record.
     */
    public static String encryptSingleLine(String value) {
        if (value == null) {
            return null;
        }
        String encrypt = EncryptUtil.strToDes(value);
        if (encrypt == null) {
            return null;
        }
        encrypt = encrypt.replaceAll("\r\n", "");
        encrypt = encrypt.replaceAll("\r", "");
        encrypt = encrypt.replaceAll("\n", "");
        return encrypt;
    }

    @Override
    public String getOpenId() {
        // Catching Throwable means a lookup failure never reaches the stat library; it only sees
        // null.
        try {
            LoginManager loginManager = LoginManager.getInstance();
            UserInfo user = loginManager.getLoginUser();
            if (user == null) {
                return null;
            }
            return encryptSingleLine(user.getOpenId());
        } catch (Throwable t) {
        }
        return null;
    }

    @Override
    public String getLoginType() {
        try {
            LoginManager loginManager = LoginManager.getInstance();
            UserInfo user = loginManager.getLoginUser();
            if (user == null) {
                return null;
            }
            return user.getLoginType();
        } catch (Throwable t) {
        }
        return null;
    }

    @Override
    public String getUserId() {
        try {
            LoginManager loginManager = LoginManager.getInstance();
            UserInfo user = loginManager.getLoginUser();
            if (user == null) {
                return null;
            }
            // The user id is turned into text with String.valueOf before encryption, so it is
            // encrypted the same way as the open id.
            return encryptSingleLine(String.valueOf(user.getUserId()));
        } catch (Throwable t) {
        }
        return null;
    }
}
