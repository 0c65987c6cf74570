/*
 * Serializable reply carrying a result code and message, the list of baby profiles, and the id of
 * the current baby.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;

// ═══════════════════════════════════════════════════════════
// Baby List Response
// ═══════════════════════════════════════════════════════════

public class BabyListResponse implements Serializable {
    public int code;
    public String msg;

    public int getCode() {return code;}

    public List<BabyProfile> datas;

    public String curBabyId;
}
