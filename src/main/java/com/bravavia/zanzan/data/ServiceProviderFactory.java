/*
 * Dagger factory that builds a new PushDeviceTokenRepository from an ApiClient on each get call;
 * provideInstance does the same for a client passed in directly.
 */
package com.bravavia.zanzan.data;

@dagger.internal.DaggerGenerated
@dagger.internal.QualifierMetadata
@dagger.internal.ScopeMetadata
public final class ServiceProviderFactory implements dagger.internal.Factory<PushDeviceTokenRepository> {
    public final dagger.internal.Provider<ApiClient> provider;

    public ServiceProviderFactory(dagger.internal.Provider<ApiClient> provider) {
        this.provider = provider;
    }

    public static ServiceProviderFactory create(dagger.internal.Provider<ApiClient> provider) {
        return new ServiceProviderFactory(provider);
    }

    public static PushDeviceTokenRepository provideInstance(ApiClient remotePushDeviceTokenDataSource) {
        return new PushDeviceTokenRepository(remotePushDeviceTokenDataSource);
    }

    @Override
    public PushDeviceTokenRepository get() {
        // Nothing is cached: every call asks the provider for a client and returns a fresh
        // repository.
        return provideInstance(this.provider.get());
    }
}
