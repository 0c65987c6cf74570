/*
 * Wires the app's dependency graph by hand. SingletonC wraps the Application from
 * ApplicationContextModule in a provider. Its builder creates ActivityRetainedC, whose builder
 * creates ActivityC. Both are handed the same SingletonC, which is the only state they share.
 * ActivityC.inject builds a HomeActivityMembersInjector from that provider and the push factories
 * and injects the activity. Each builder ignores the holder, activity, handle or lifecycle it is
 * given.
 */
package app.inject;

import android.app.Activity;
import android.app.Application;

import androidx.lifecycle.SavedStateHandle;

import app.push.ApplicationProvider;
import app.push.CombinedProvider;
import app.push.PushDispatcherFactory;

import com.bravavia.zanzan.ui.HomeActivityInjector;
import com.bravavia.zanzan.ui.HomeActivityMembersInjector;
import com.bravavia.zanzan.ui.ZzHomeActivity;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;
import dagger.internal.Provider;

import java.util.Collections;

/**
 * The app's Hilt component tree (singleton → activity-retained → activity, plus the view-model
 * component), written by hand in the shape the Hilt processor generates. The activity component
 * injects ZzHomeActivity through HomeActivityMembersInjector and the push factories.
 */
public final class HiltComponents {
    /**
     * Never instantiated; the class only groups the components.
     */
    private HiltComponents() {
    }

    public static final class SingletonC implements SingletonComponent, GeneratedComponent,
            HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint {
        final Provider<Application> applicationProvider;

        SingletonC(ApplicationContextModule module) {
            // Each get() calls the module factory again; the provider keeps no value of its own.
            applicationProvider = () -> ApplicationContextModule_ProvideApplicationFactory.provideApplication(module);
        }

        @Override
        public ActivityRetainedComponentBuilder retainedComponentBuilder() {
            // Each build() gives a new ActivityRetainedC that shares this SingletonC; the
            // SavedStateHandleHolder is discarded.
            return new ActivityRetainedComponentBuilder() {
                @Override
                public ActivityRetainedComponentBuilder savedStateHandleHolder(SavedStateHandleHolder holder) {
                    return this;
                }

                @Override
                public ActivityRetainedComponent build() {
                    return new ActivityRetainedC(SingletonC.this);
                }
            };
        }
    }

    public static final class ActivityRetainedC implements ActivityRetainedComponent, GeneratedComponent,
            ActivityComponentManager.ActivityComponentBuilderEntryPoint,
            HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint {
        /**
         * Passed on unchanged to each ActivityC this component builds.
         */
        final SingletonC singletonC;
        // Scoped to the retained component: one lifecycle per retained activity.
        final ActivityRetainedLifecycle lifecycle =
                ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory
                        .provideActivityRetainedLifecycle();

        ActivityRetainedC(SingletonC singletonC) {
            this.singletonC = singletonC;
        }

        @Override
        public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
            return lifecycle;
        }

        @Override
        public ActivityComponentBuilder activityComponentBuilder() {
            // The activity passed to activity() is dropped, and each build() creates an ActivityC
            // that sees only the singleton component.
            return new ActivityComponentBuilder() {
                @Override
                public ActivityComponentBuilder activity(Activity activity) {
                    return this;
                }

                @Override
                public ActivityComponent build() {
                    return new ActivityC(singletonC);
                }
            };
        }
    }

    public static final class ActivityC implements ActivityComponent, GeneratedComponent, HomeActivityInjector,
            DefaultViewModelFactories.ActivityEntryPoint {
        final SingletonC singletonC;

        ActivityC(SingletonC singletonC) {
            this.singletonC = singletonC;
        }

        @Override
        public void inject(ZzHomeActivity activity) {
            // A new injector and new providers are created on every inject call; the application
            // provider is shared by both wrappers.
            HomeActivityMembersInjector.create(
                    ApplicationProvider.create(singletonC.applicationProvider),
                    CombinedProvider.create(singletonC.applicationProvider, PushDispatcherFactory.create()))
                    .injectMembers(activity);
        }

        /**
         * Each call also creates a new ViewModelCBuilder.
         */
        @Override
        public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
            // No @HiltViewModel classes in the app: every view model goes to the default factory.
            return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(
                    Collections.emptyMap(), new ViewModelCBuilder());
        }
    }

    /**
     * Ignores the handle and lifecycle; build() always returns an empty ViewModelC.
     */
    static final class ViewModelCBuilder implements ViewModelComponentBuilder {
        @Override
        public ViewModelComponentBuilder savedStateHandle(SavedStateHandle handle) {
            return this;
        }

        @Override
        public ViewModelComponentBuilder viewModelLifecycle(ViewModelLifecycle lifecycle) {
            return this;
        }

        @Override
        public ViewModelComponent build() {
            return new ViewModelC();
        }
    }

    static final class ViewModelC implements ViewModelComponent, GeneratedComponent {
    }
}
