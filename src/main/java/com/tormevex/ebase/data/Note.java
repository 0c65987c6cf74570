package com.tormevex.ebase.data;

import androidx.annotation.Keep;

import java.io.Serializable;

/** A reading note handed to IOpenListener.openNote. */
@Keep
public class Note implements Serializable {
}
