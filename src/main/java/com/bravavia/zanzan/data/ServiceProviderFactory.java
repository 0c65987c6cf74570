package com.bravavia.zanzan.data;

@fk.e_2
@fk.w_2
@fk.x_2
public final class ServiceProviderFactory implements fk.h_2<PushDeviceTokenRepository> {
    public final fk.t_2<ApiClient> provider;

    public ServiceProviderFactory(fk.t_2<ApiClient> provider) {
        this.provider = provider;
    }

    public static ServiceProviderFactory create(fk.t_2<ApiClient> provider) {
        return new ServiceProviderFactory(provider);
    }

    public static PushDeviceTokenRepository provideInstance(ApiClient remotePushDeviceTokenDataSource) {
        return new PushDeviceTokenRepository(remotePushDeviceTokenDataSource);
    }

    /**
     * Each get() builds a new PushDeviceTokenRepository from a fresh provider.get(); nothing is
     * cached in this class.
     */
    @Override
    public PushDeviceTokenRepository get() {
        return provideInstance(this.provider.get());
    }
}
