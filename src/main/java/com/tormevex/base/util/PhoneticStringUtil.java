/*
 * Strips pronunciation labels and bracket or slash markers from a phonetic transcription, exposed
 * through the singleton INSTANCE.
 */
package com.tormevex.base.util;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class PhoneticStringUtil {
    @NotNull
    public static final PhoneticStringUtil INSTANCE = new PhoneticStringUtil();

    private PhoneticStringUtil() {
    }

    /**
     * 过滤单词前面美音和英音，以及音标中的 [ ] / 符号
     */
    @NotNull
    public final String filterPhonetic(@NotNull String phonetic) {
        Intrinsics.checkNotNullParameter(phonetic, "phonetic");
        // Applies five literal, case-sensitive replacements in turn, each removing every
        // occurrence; e.g. "英 /həˈləʊ/" becomes " həˈləʊ", keeping its leading space.
        return StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(phonetic, "美", "", false), "英", "", false), "[", "", false), "]", "", false), "/", "", false);
    }
}
