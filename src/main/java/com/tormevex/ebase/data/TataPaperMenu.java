package com.tormevex.ebase.data;

import androidx.annotation.Keep;

import java.io.Serializable;

/** One menu of a TataPaperMenuWrapper response. */
@Keep
public class TataPaperMenu implements Serializable {
}
