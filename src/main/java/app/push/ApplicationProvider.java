/*
 * Supplies AppMessageHandler instances to Dagger. get() reads the Application from the injected
 * provider and passes it to newInstance, which builds a fresh handler on every call with no
 * caching. create() only wraps a provider in a factory, while newInstance() lets callers build a
 * handler directly.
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
public final class ApplicationProvider implements Factory<AppMessageHandler> {
  public final Provider<Application> applicationProvider;

  public ApplicationProvider(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public AppMessageHandler get() {
    return newInstance(applicationProvider.get());
  }

  public static ApplicationProvider create(Provider<Application> applicationProvider) {
    return new ApplicationProvider(applicationProvider);
  }

  public static AppMessageHandler newInstance(Application application) {
    return new AppMessageHandler(application);
  }
}
