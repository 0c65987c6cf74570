package com.bravavia.zanzan.data;

import android.util.Log;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class PushDeviceTokenRepository {

    public final ApiClient remoteDataSource;

    @javax.inject.Inject
    public PushDeviceTokenRepository(ApiClient remoteDataSource) {
        this.remoteDataSource = remoteDataSource;
    }

    /**
     * Logs the values, then delegates the upload. The remote result is returned only when it
     * equals IntrinsicsKt.getCOROUTINE_SUSPENDED(); otherwise Unit.INSTANCE is returned.
     */
    public final Object sendPushDeviceToken(String openId, String deviceToken, Continuation<? super Unit> continuation) {
        Log.d("deviceToken", "ZzPushDeviceTokenRepository sendPushDeviceToken: openId=" + openId + ", deviceToken=" + deviceToken);
        Object objUploadDeviceToken = this.remoteDataSource.uploadDeviceToken(openId, deviceToken, (Continuation) continuation);
        return objUploadDeviceToken == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? objUploadDeviceToken : Unit.INSTANCE;
    }
}
