/*
 * Shows the signed-in user's notifications and reloads them on every resume. loadNotifications
 * picks one of several views: a login prompt, a loading state, the list, an empty state or an
 * error. A request counter makes sure only the newest response is applied. The read-all button
 * marks everything read on the server and then reloads. Tapping an item marks it read and opens a
 * screen chosen by its type and its JSON params.
 */
package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.MessageResponse;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;

import java.util.List;

import org.json.JSONObject;

public class ZzNotifyActivity extends ZzBaseActivity {
    /**
     * These are matched against message.type in onNotifyItemClick to choose where a tap leads.
     */
    public static final int TYPE_DRAMA = 1;
    public static final int TYPE_MEMBER = 2;
    public static final int TYPE_REPORT = 3;
    public static final int TYPE_ALBUM = 4;

    /**
     * Ignores both outcomes. It is used when marking a single message read, where the local flag
     * is already flipped.
     */
    public static final HttpModuleHandleListener NO_OP_LISTENER = new HttpModuleHandleListener() {
        @Override
        public void onComplete(Object param1, Object param2) {}

        @Override
        public void onFail(Object param1, String param2) {}
    };

    public RecyclerView notifyList;
    public MessageAdapter adapter;
    public ZzStateView stateView;
    public String userId = "";
    /**
     * Incremented by each load. Callbacks compare it with the value they captured.
     */
    public int requestId;
    /**
     * True only after a valid response. It gates the read-all button and item taps.
     */
    public boolean loaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_notify);
        ToolbarHelper.showHeader(this, R.string.zz_notify_title,
                R.string.zz_ps_notify_subtitle);
        applyBottomInsetPadding(findViewById(R.id.zz_ps_scroll));

        notifyList = findViewById(R.id.notify_list);
        notifyList.setLayoutManager(new LinearLayoutManager(this));
        notifyList.setNestedScrollingEnabled(false);
        adapter = new MessageAdapter(this::onNotifyItemClick);
        notifyList.setAdapter(adapter);

        stateView = findViewById(R.id.notify_empty);
        userId = SessionManager.getUserId();

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_read_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View v = view;
                // Taps before a successful load do nothing.
                if (!loaded) {
                    return;
                }
                // If the session has ended since the last load, reloading shows the login prompt
                // instead of calling the server.
                if (TextUtils.isEmpty(SessionManager.getUserId())) {
                    loadNotifications();
                    return;
                }
                // Disabled for the duration of the request so repeated taps send nothing. Both
                // callbacks re-enable it unless the activity is finishing.
                v.setEnabled(false);
                // This sends the userId captured at the last load, not a fresh session read.
                ZanzanApiClient.getInstance().markAllMessagesRead(userId, new HttpModuleHandleListener() {
                    @Override
                    public void onComplete(Object data, Object param2) {
                        if (isFinishing()) {
                            return;
                        }
                        v.setEnabled(true);
                        loadNotifications();
                    }

                    @Override
                    public void onFail(Object data, String message) {
                        if (isFinishing()) {
                            return;
                        }
                        v.setEnabled(true);
                        Toast.makeText(ZzNotifyActivity.this, R.string.zz_state_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here means that returning from login or from an opened item shows fresh read
        // states.
        loadNotifications();
    }

    private void loadNotifications() {
        // If two loads start back to back, requestId becomes 1 and then 2. A late reply to the
        // first sees 1 != 2 and is dropped.
        final int currentRequest = ++requestId;
        loaded = false;
        findViewById(R.id.btn_read_all).setEnabled(false);
        userId = SessionManager.getUserId();
        // Without a user, no request is sent and the state view offers login.
        if (TextUtils.isEmpty(userId)) {
            notifyList.setVisibility(View.GONE);
            stateView.showState(R.string.zz_state_account_title, R.string.zz_state_account_body,
                    R.string.zz_member_login_action, () -> startActivity(new Intent(this, ZzLoginActivity.class)));
            return;
        }
        stateView.showLoading();
        notifyList.setVisibility(View.GONE);
        ZanzanApiClient.getInstance().fetchMessages(userId, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object data, Object result) {
                // Ignore stale responses from an earlier request.
                if (isFinishing() || isDestroyed() || currentRequest != requestId) {
                    return;
                }
                List<MessageResponse.Message2> messages = null;
                // Only a MessageResponse that passes isValidForZanzan is shown. Any other result,
                // including null, leads to the unavailable state with a retry action.
                if (result instanceof MessageResponse && ((MessageResponse) result).isValidForZanzan()) {
                    loaded = true;
                    if (result != null) {
                        messages = ((MessageResponse) result).list;
                    }
                    showNotifications(messages);
                    return;
                }
                stateView.showState(R.string.zz_notify_title, R.string.zz_notify_scope_unavailable,
                        R.string.zz_notify_retry, () -> loadNotifications());
            }

            @Override
            public void onFail(Object data, String message) {
                if (isFinishing() || isDestroyed() || currentRequest != requestId) {
                    return;
                }
                // A failed request shows an error whose retry starts a new load.
                stateView.showError(() -> loadNotifications());
            }
        });
    }

    private void showNotifications(List<MessageResponse.Message2> messages) {
        // For example, isRead values of 1 and 0 give true. Read-all is enabled only when some
        // message is unread and the load succeeded.
        boolean hasUnread = messages != null && messages.stream().anyMatch(message -> message.isRead == 0);
        findViewById(R.id.btn_read_all).setEnabled(loaded && hasUnread);
        // The adapter is always handed the list, even a null or empty one, so it replaces the old
        // rows.
        adapter.setMessages(messages);
        if (messages == null || messages.isEmpty()) {
            stateView.showState(R.string.zz_state_messages_title, R.string.zz_state_messages_body,
                    R.string.zz_state_explore, () -> startActivity(ZzWorldActivity.routeIntent(this, "library")));
            notifyList.setVisibility(View.GONE);
            return;
        }
        stateView.setVisibility(View.GONE);
        notifyList.setVisibility(View.VISIBLE);
    }

    public final void onNotifyItemClick(MessageResponse.Message2 message) {
        // Messages whose product is not "zanzan" are ignored.
        if (!loaded || !"zanzan".equals(message.product)) {
            return;
        }
        // Marks the message read on the server without waiting for a reply. It also sets the flag
        // locally, but only for positive ids.
        if (message.isRead == 0 && message.id > 0) {
            ZanzanApiClient.getInstance().markMessageRead(userId, message.id, NO_OP_LISTENER);
            message.isRead = 1;
        }
        try {
            if (message.type == TYPE_DRAMA) {
                // Falls back to videoId when dramaId is missing or blank. For example, params
                // {"videoId":"42"} open the player with dramaId "42".
                String dramaId = getJsonParam(message.params, "dramaId");
                if (dramaId == null || dramaId.trim().isEmpty()) {
                    dramaId = getJsonParam(message.params, "videoId");
                }
                if (dramaId != null && !dramaId.trim().isEmpty()) {
                    Intent intent = new Intent(this, ZzPlayerActivity.class);
                    intent.putExtra("dramaId", dramaId);
                    intent.putExtra("title", message.title != null ? message.title : "");
                    startActivity(intent);
                    return;
                }
            } else if (message.type == TYPE_MEMBER) {
                startActivity(new Intent(this, ZzBuyMemberActivity.class));
                return;
            } else if (message.type == TYPE_REPORT) {
                startActivity(new Intent(this, ZzReportActivity.class));
                return;
            } else if (message.type == TYPE_ALBUM) {
                String albumId = getJsonParam(message.params, "albumId");
                if (albumId != null && !albumId.trim().isEmpty()) {
                    Intent intent = new Intent(this, ZzAudioPlayerActivity.class);
                    intent.putExtra("albumId", albumId);
                    intent.putExtra("title", message.title != null ? message.title : "");
                    startActivity(intent);
                    return;
                }
            }
        } catch (Exception e) {
            // Keep malformed or unavailable notification targets non-crashing.
        }
        // Reached when no screen was opened: an unknown type, a missing id or a caught exception.
        // The reload refreshes the list.
        loadNotifications();
    }

    /**
     * Returns null for null input, input shorter than two characters after trimming, unparsable
     * JSON or a missing key.
     */
    public final String getJsonParam(String jsonStr, String key) {
        if (jsonStr == null || jsonStr.trim().length() < 2) {
            return null;
        }
        try {
            return new JSONObject(jsonStr).optString(key, null);
        } catch (Exception e) {
            return null;
        }
    }
}
