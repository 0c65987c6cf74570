/*
 * Serializable reply with a result code, read through getCode, and a kicked flag.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

// ═══════════════════════════════════════════════════════════
// Kick Status Response
// ═══════════════════════════════════════════════════════════

public class KickStatusResponse implements Serializable {
    public int code;

    public int getCode() {return code;}

    public boolean kicked;
}
