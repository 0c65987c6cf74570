/*
 * Holds a parental-control API reply: a status code, one ParentControl and the blockThemes
 * strings.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;

public class ControlResponse implements Serializable {

    public int code;
    public ParentControl control;
    public List<String> blockThemes;

    public int getCode() { return code; }
}
