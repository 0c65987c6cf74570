/*
 * Callback that receives a user query result together with its list of item strings.
 */
package app.callback;

import app.model.UserQueryResult;

import androidx.annotation.NonNull;

import java.util.List;

public interface CollectionListener {

    void onItems(@NonNull UserQueryResult result, @NonNull List<String> items);
}
