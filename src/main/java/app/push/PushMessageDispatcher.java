/*
 * Routes a push message's action type to a screen. dispatchAction logs the call, takes the
 * activity held in ETApplication.currentActivity, and for three action types opens a message
 * detail page, a web page or the VIP page with that activity as the context. The other listed
 * types, UNKNOWN included, are accepted and ignored. The extra map carries the values that each
 * target reads.
 */
package app.push;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.tormevex.base.ETApplication;
import com.tormevex.base.ForwardHelper;
import com.tormevex.base.util.GsonUtil;
import com.bravavia.zanzan.ui.activity.pushmessagedetail.ZzPushMessageDetailActivity;

import java.util.Map;

import javax.inject.Inject;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import vip.VipNavigator;

public final class PushMessageDispatcher {
    @Inject
    public PushMessageDispatcher() {
    }

    @NotNull
    public final String logTag = "tttt";

    public final void dispatchAction(@NotNull MsgActionType msgActionType, @NotNull Map<String, String> extra) {
        Log.i(logTag, "dispatchMsgAction: actionType=" + msgActionType + ", extra=" + GsonUtil.toJson(extra));
        // Read once up front, but checked for null only in the branches that open a screen, so
        // ignored types still work when no activity is current.
        Activity curActivity = ETApplication.currentActivity;
        switch (msgActionType) {
            case UNKNOWN:
            case TO_BOOK_DETAIL:
            case TO_BOOK_MENU:
            case TO_WORD_BOOK_HOME:
            case TO_ARTICLE_DETAIL:
            case TO_FOREIGN_PUBLICATIONS_MENU:
            case TO_FOREIGN_PUBLICATIONS_HOME:
            case JOIN_GROUP:
                break;
            case SIMPLE_MESSAGE_DETAIL:
                // Throws NullPointerException when no activity is current, so this branch fails
                // rather than starting a screen without a context.
                Intrinsics.checkNotNull(curActivity);
                openMessageDetail(curActivity, extra);
                break;
            case H5:
                Intrinsics.checkNotNull(curActivity);
                openH5Page(curActivity, extra);
                break;
            case TO_VIP:
                Intrinsics.checkNotNull(curActivity);
                openVipPage(curActivity, extra);
                break;
        }
    }

    public final void openMessageDetail(Context context, Map<String, String> extra) {
        String title = extra.get("title");
        String content = extra.get("content");
        // Missing title or content keys become empty strings, so the detail screen never receives
        // null. For example, {title=Hi} opens with title "Hi" and empty content.
        ZzPushMessageDetailActivity.Companion.start(context, title == null ? "" : title, content == null ? "" : content);
    }

    public final void openH5Page(Context context, Map<String, String> extra) {
        String url = extra.get("url");
        String title = extra.get("title");
        // Unlike the detail page, a missing url or title is passed on as null.
        ForwardHelper.toWebActivity(context, url, title);
    }

    public final void openVipPage(Context context, Map<String, String> extra) {
        VipNavigator.open(context);
    }
}
