/*
 * Supplies ApiClient instances. A single factory is held in InstanceHolder, and both get and the
 * static create build a new ApiClient on every call.
 */
package com.bravavia.zanzan.data;

import dagger.internal.Factory;

@dagger.internal.DaggerGenerated
@dagger.internal.QualifierMetadata
@dagger.internal.ScopeMetadata
public final class ApiClientFactory implements Factory<ApiClient> {

    /**
     * Only the factory is shared. Each get() builds a new ApiClient.
     */
    public static ApiClientFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static ApiClient create() {
        return new ApiClient();
    }

    @Override
    public ApiClient get() {
        return create();
    }

    /**
     * INSTANCE is created when the holder class is first initialised, which happens on the first
     * getInstance call.
     */
    public static final class InstanceHolder {
        public static final ApiClientFactory INSTANCE = new ApiClientFactory();
    }
}
