/*
 * Serializable reply holding a result code, login devices and a max count.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;

public class DeviceListResponse implements Serializable {

    public int code;

    public int getCode() {return code;}

    public List<LoginDevice> datas;

    public int max;
}
