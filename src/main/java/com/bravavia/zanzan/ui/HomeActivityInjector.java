/*
 * Hilt entry point installed in the activity component, through which generated code injects the
 * fields of ZzHomeActivity via inject.
 */
package com.bravavia.zanzan.ui;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@InstallIn(ActivityComponent.class)
@OriginatingElement(topLevelClass = ZzHomeActivity.class)
@GeneratedEntryPoint
public interface HomeActivityInjector {
    void inject(ZzHomeActivity activity);
}
