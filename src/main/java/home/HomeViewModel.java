/*
 * Saves a push device token through LoginManager, then uploads it with the current openId in a
 * coroutine.
 */
package home;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;

import com.bravavia.zanzan.data.ApiClient;
import com.bravavia.zanzan.data.PushDeviceTokenRepository;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import login.LoginManager;

/**
 * 首页的 ViewModel：推送注册成功后把设备 token 存下并上报给后台.
 */
public class HomeViewModel extends ViewModel {
    public final PushDeviceTokenRepository repository = new PushDeviceTokenRepository(new ApiClient());

    public void setDeviceToken(String deviceToken) {
        // Saved first, so the token is kept even if the upload never completes.
        LoginManager.getInstance().saveDeviceToken(deviceToken);
        String openId = LoginManager.getInstance().getOpenId();
        // Launched in viewModelScope, so the upload is cancelled when the ViewModel is cleared;
        // the lambda is the suspend body.
        BuildersKt.launch(ViewModelKt.getViewModelScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> repository.sendPushDeviceToken(openId, deviceToken, continuation));
    }
}
