/*
 * One callback that receives an Android Context together with the non-null RefreshLayout it
 * applies to.
 */
package app.player.events;

import android.content.Context;

import androidx.annotation.NonNull;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

/**
 * 初始化监听
 */
public interface Initializer {

    void initialize(@NonNull Context context, @NonNull RefreshLayout layout);
}
