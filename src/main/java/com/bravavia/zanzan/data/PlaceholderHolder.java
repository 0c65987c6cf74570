package com.bravavia.zanzan.data;

/**
 * 空的占位类
 */
public final class PlaceholderHolder {
}
