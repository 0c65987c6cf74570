package com.tormevex.ebase.data;

import androidx.annotation.Keep;

import java.io.Serializable;

/** A radio programme that a BaikeActicle target can hold. */
@Keep
public class Radio implements Serializable {
}
