/*
 * Injects ZzHomeActivity's two handler fields from Dagger providers. injectMembers takes one
 * instance from each provider and assigns it through the static helpers, which can also be called
 * directly with instances in hand.
 */
package com.bravavia.zanzan.ui;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;
import app.push.AppMessageHandler;
import app.push.AppNotificationClickHandler;

@ScopeMetadata
@QualifierMetadata
public final class HomeActivityMembersInjector implements MembersInjector<ZzHomeActivity> {
  private final Provider<AppMessageHandler> appMsgHandlerProvider;

  private final Provider<AppNotificationClickHandler> notificationClickHandlerProvider;

  public HomeActivityMembersInjector(Provider<AppMessageHandler> appMsgHandlerProvider,
      Provider<AppNotificationClickHandler> notificationClickHandlerProvider) {
    this.appMsgHandlerProvider = appMsgHandlerProvider;
    this.notificationClickHandlerProvider = notificationClickHandlerProvider;
  }

  public static MembersInjector<ZzHomeActivity> create(
      Provider<AppMessageHandler> appMsgHandlerProvider,
      Provider<AppNotificationClickHandler> notificationClickHandlerProvider) {
    return new HomeActivityMembersInjector(appMsgHandlerProvider, notificationClickHandlerProvider);
  }

  @Override
  public void injectMembers(ZzHomeActivity instance) {
    // get() runs on every injection, so the providers' own scoping decides whether activities
    // share one handler or each get a new one.
    injectAppMsgHandler(instance, appMsgHandlerProvider.get());
    injectAppNotificationClickHandler(instance, notificationClickHandlerProvider.get());
  }

  @InjectedFieldSignature("com.bravavia.zanzan.ui.ZzHomeActivity.appMsgHandler")
  public static void injectAppMsgHandler(ZzHomeActivity instance, AppMessageHandler appMsgHandler) {
    // Assigns the field directly, so it must not be private and must be reachable from this
    // package.
    instance.appMsgHandler = appMsgHandler;
  }

  @InjectedFieldSignature("com.bravavia.zanzan.ui.ZzHomeActivity.appNotificationClickHandler")
  public static void injectAppNotificationClickHandler(ZzHomeActivity instance,
      AppNotificationClickHandler appNotificationClickHandler) {
    instance.appNotificationClickHandler = appNotificationClickHandler;
  }
}
