/*
 * Uploads a device token and reports success as a Boolean by turning the callback-based handle
 * call inherited from SuperDataMan into a suspend function that runs on the IO dispatcher. The
 * token is URL-encoded into a single name/value pair. The JSON converter reduces the raw response
 * to true or false. The listener then resumes the coroutine with a Boolean, and any failure
 * resumes it with false.
 */
package com.bravavia.zanzan.data

import android.net.Uri
import android.util.Log
import com.tormevex.base.http.HttpModuleHandleListener
import com.tormevex.base.http.IHttpJsonConvert
import com.tormevex.base.http.SuperDataMan
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject

class ApiClient @Inject constructor() : SuperDataMan() {

    suspend fun uploadDeviceToken(openId: String, deviceToken: String) = withContext(Dispatchers.IO) {
        Log.d("deviceToken", "ZzRemotePushDeviceTokenDataSource: uploading openId=$openId, deviceToken=$deviceToken")
        // Both listener callbacks resume the continuation, so the caller gets true only when
        // onComplete delivers a Boolean true.
        suspendCoroutine<Boolean> { cont ->
            val requestList = ArrayList<BasicNameValuePair>()
            requestList.add(
                BasicNameValuePair(
                    "deviceToken", Uri.encode(deviceToken)
                )
            )
            this@ApiClient.handle(
                "https://api.example/gdnserver/api.s?h=EngDeviceTokenSyncHandler", requestList,
                object : HttpModuleHandleListener {
                    override fun onComplete(request: Any?, datas: Any?) {
                        Log.d("deviceToken", "ZzRemotePushDeviceTokenDataSource: upload success, datas=$datas")
                        // A null or non-Boolean datas is treated as false.
                        cont.resume(datas as? Boolean ?: false)
                    }

                    override fun onFail(request: Any?, errMsg: String?) {
                        Log.e("deviceToken", "ZzRemotePushDeviceTokenDataSource: upload failed, msg=$errMsg")
                        cont.resume(false)
                    }
                },
                object : IHttpJsonConvert {
                    override fun convert(response: String?): Any? {
                        // runCatching turns a null or malformed body, or a missing or non-integer
                        // "code", into false; for example {"code":200} gives true, {"code":404}
                        // gives false.
                        return runCatching {
                            val json = JSONObject(response)
                            json.getInt("code") in 200..299
                        }.getOrDefault(false)
                    }
                })
        }
    }
}
