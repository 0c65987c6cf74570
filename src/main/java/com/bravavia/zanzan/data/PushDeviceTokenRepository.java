package com.bravavia.zanzan.data;

import android.util.Log;

public final class PushDeviceTokenRepository {

    public final RemotePushDeviceTokenDataSource remoteDataSource;

    @yk.a_2
    public PushDeviceTokenRepository(RemotePushDeviceTokenDataSource remoteDataSource) {
        this.remoteDataSource = remoteDataSource;
    }

    /**
     * Logs the values, then delegates the upload. The remote result is returned only when it
     * equals pl.d_2.l(); otherwise cl.y2_2.a is returned.
     */
    public final Object sendPushDeviceToken(String openId, String deviceToken, nl.f_2<? super cl.y2_2> continuation) {
        Log.d("deviceToken", "ZzPushDeviceTokenRepository sendPushDeviceToken: openId=" + openId + ", deviceToken=" + deviceToken);
        Object objUploadDeviceToken = this.remoteDataSource.uploadDeviceToken(openId, deviceToken, continuation);
        return objUploadDeviceToken == pl.d_2.l() ? objUploadDeviceToken : cl.y2_2.a;
    }
}
