package com.bravavia.zanzan.data;

import dagger.internal.Factory;

@dagger.internal.DaggerGenerated
@dagger.internal.QualifierMetadata
@dagger.internal.ScopeMetadata
public final class Provider3Factory implements Factory<ApiClient> {

    /**
     * Only the factory is shared. Each get() builds a new ApiClient.
     */
    public static Provider3Factory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static ApiClient create() {
        return new ApiClient();
    }

    @Override
    public ApiClient get() {
        return create();
    }

    public static final class InstanceHolder {
        public static final Provider3Factory INSTANCE = new Provider3Factory();
    }
}
