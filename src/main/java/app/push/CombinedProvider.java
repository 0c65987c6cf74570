/*
 * Builds AppNotificationClickHandler objects for Dagger from two providers, one for the
 * Application and one for the PushMessageDispatcher. get() asks each provider for its value, the
 * application first, and hands both to newInstance, which creates a new handler each time.
 * create() only stores the providers, so nothing is resolved until get() runs.
 */
package app.push;

import android.app.Application;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class CombinedProvider implements Factory<AppNotificationClickHandler> {
  public final Provider<Application> applicationProvider;

  public final Provider<PushMessageDispatcher> dispatcherProvider;

  public CombinedProvider(Provider<Application> applicationProvider,
      Provider<PushMessageDispatcher> dispatcherProvider) {
    this.applicationProvider = applicationProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public AppNotificationClickHandler get() {
    // The argument order must match the handler constructor: application first, then dispatcher.
    return newInstance(applicationProvider.get(), dispatcherProvider.get());
  }

  public static CombinedProvider create(Provider<Application> applicationProvider,
      Provider<PushMessageDispatcher> dispatcherProvider) {
    return new CombinedProvider(applicationProvider, dispatcherProvider);
  }

  public static AppNotificationClickHandler newInstance(Application application,
      PushMessageDispatcher dispatcher) {
    return new AppNotificationClickHandler(application, dispatcher);
  }
}
