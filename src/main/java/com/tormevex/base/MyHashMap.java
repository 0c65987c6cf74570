package com.tormevex.base;

import java.util.HashMap;

/** The value map of a behaviour log entry. */
public class MyHashMap<K, V> extends HashMap<K, V> {
}
