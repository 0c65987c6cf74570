package com.bravavia.zanzan.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.p2_2;

import jj.n_2;

// Injection base for ZzHomeActivity: builds the component lazily and injects once a context is available.
public abstract class HiltBaseActivity
        extends ZzBaseActivity
        implements sj.d_2 {

    public n_2 componentManager;
    public volatile jj.a_2 generatedComponent;
    public final Object componentLock = new Object();
    /**
     * Makes injectOnce inject at most once, even if the context listener fires again.
     */
    public boolean injected = false;

    public HiltBaseActivity() {
        // Register the context available listener as soon as this Activity is created so injection
        // can happen as early as possible in the Activity lifecycle.
        registerInjection();
    }

    public final void registerInjection() {
        addOnContextAvailableListener(
                new c.d_2() {
                    @Override
                    public void a(Context context) {
                        HiltBaseActivity.this.injectOnce();
                    }
                });
    }

    @Override
    public final jj.a_2 k() {
        // Double-checked locking; the volatile field lets other threads see the component once it
        // is created.
        if (generatedComponent == null) {
            synchronized (componentLock) {
                if (generatedComponent == null) {
                    generatedComponent = createComponent();
                }
            }
        }
        return generatedComponent;
    }

    public jj.a_2 createComponent() {
        return new jj.a_2(this);
    }

    public final void initComponentManager() {
        componentManager = k().b();
        // d is called only when c() returns true.
        if (componentManager.c()) {
            componentManager.d(getDefaultViewModelCreationExtras());
        }
    }

    /**
     * The flag is set before inject, so a second call made while inject runs does nothing.
     */
    public void injectOnce() {
        if (!injected) {
            injected = true;
            ((HomeActivityInjector) f()).inject((ZzHomeActivity) sj.i_2.a(this));
        }
    }

    @Override
    public final Object f() {
        return k().f();
    }

    @Override
    public p2_2.c_2 getDefaultViewModelProviderFactory() {
        return dagger.hilt.android.internal.lifecycle.a_2.a(
                this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    @g.i_2
    public void onCreate(@g.r0_2 Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initComponentManager();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null if onCreate never reached initComponentManager.
        if (componentManager != null) {
            componentManager.a();
        }
    }
}
