/*
 * Serializable record of one device login: ids, platform, device name, last login time and status.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

public class LoginDevice implements Serializable {

    public long id;
    public String userId;
    public String deviceId;
    public String platform;
    public String deviceName;
    public long lastLogin;
    public int status;
}
