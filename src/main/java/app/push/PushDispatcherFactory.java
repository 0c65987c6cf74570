/*
 * Dagger factory for PushMessageDispatcher, which needs no dependencies. create() always returns
 * the one shared factory held in InstanceHolder, which is built when that holder class is first
 * loaded. get() still builds a new dispatcher on each call.
 */
package app.push;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class PushDispatcherFactory implements Factory<PushMessageDispatcher> {
  @Override
  public PushMessageDispatcher get() {
    return newInstance();
  }

  public static PushDispatcherFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PushMessageDispatcher newInstance() {
    return new PushMessageDispatcher();
  }

  public static final class InstanceHolder {
    public static final PushDispatcherFactory INSTANCE = new PushDispatcherFactory();
  }
}
