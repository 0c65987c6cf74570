/*
 * A Dagger Factory whose get() builds a new UserProfile on every call. Its single shared factory
 * instance lives in a nested holder class, which the JVM sets up on first use of getInstance.
 */
package com.bravavia.zanzan.data;

import dagger.internal.Factory;

@dagger.internal.DaggerGenerated
@dagger.internal.QualifierMetadata
@dagger.internal.ScopeMetadata
public final class UserProfileFactory implements Factory<UserProfile> {

    public static UserProfileFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static UserProfile create() {
        return new UserProfile();
    }

    @Override
    public UserProfile get() {
        return create();
    }

    public static final class InstanceHolder {
        public static final UserProfileFactory INSTANCE = new UserProfileFactory();
    }
}
