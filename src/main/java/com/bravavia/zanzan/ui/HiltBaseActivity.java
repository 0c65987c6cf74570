/*
 * Injects dependencies into a ZzHomeActivity through a lazily built ActivityComponentManager. The
 * constructor registers a context-available listener, and that listener runs injectOnce the first
 * time a Context exists. componentManager() builds the manager at most once, using double-checked
 * locking on componentLock. onCreate then takes the manager's SavedStateHandleHolder and supplies
 * creation extras, and onDestroy clears that holder.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

// Injection base for ZzHomeActivity: builds the component lazily and injects once a context is available.
public abstract class HiltBaseActivity
        extends ZzBaseActivity
        implements GeneratedComponentManagerHolder {

    /**
     * Stays null until onCreate reaches initComponentManager, which is why onDestroy checks it
     * before clearing.
     */
    public SavedStateHandleHolder componentManager;
    /**
     * Volatile so that the unsynchronized first null check in componentManager() sees a fully
     * built manager published by another thread.
     */
    public volatile ActivityComponentManager generatedComponent;
    public final Object componentLock = new Object();
    public boolean injected = false;

    public HiltBaseActivity() {
        // Register the context available listener as soon as this Activity is created so injection
        // can happen as early as possible in the Activity lifecycle.
        registerInjection();
    }

    public final void registerInjection() {
        // Runs injection from the activity's context-aware dispatch, so injected fields are set
        // before code that runs after that dispatch.
        addOnContextAvailableListener(
                new OnContextAvailableListener() {
                    @Override
                    public void onContextAvailable(Context context) {
                        HiltBaseActivity.this.injectOnce();
                    }
                });
    }

    @Override
    public final ActivityComponentManager componentManager() {
        // First check skips the lock once built; the second check inside the lock stops two racing
        // threads from each creating a manager.
        if (generatedComponent == null) {
            synchronized (componentLock) {
                if (generatedComponent == null) {
                    generatedComponent = createComponent();
                }
            }
        }
        return generatedComponent;
    }

    public ActivityComponentManager createComponent() {
        return new ActivityComponentManager(this);
    }

    /**
     * Must run after super.onCreate, because it reads the activity's default ViewModel creation
     * extras.
     */
    public final void initComponentManager() {
        componentManager = componentManager().getSavedStateHandleHolder();
        // setExtras is called only when isInvalid() returns true.
        if (componentManager.isInvalid()) {
            componentManager.setExtras(getDefaultViewModelCreationExtras());
        }
    }

    /**
     * Sets the flag before injecting, so a re-entrant or repeated call cannot inject twice. The
     * casts assume the runtime instance is a ZzHomeActivity and that the generated component
     * implements HomeActivityInjector.
     */
    public void injectOnce() {
        if (!injected) {
            injected = true;
            ((HomeActivityInjector) generatedComponent()).inject(UnsafeCasts.<ZzHomeActivity>unsafeCast(this));
        }
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Wraps the superclass factory in Hilt's activity factory, so ViewModels requested from
        // this activity go through the generated component.
        return DefaultViewModelFactories.getActivityFactory(
                this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    @CallSuper
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initComponentManager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (componentManager != null) {
            componentManager.clear();
        }
    }
}
