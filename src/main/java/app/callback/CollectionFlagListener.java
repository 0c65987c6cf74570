/*
 * Callback that receives a user query result, its list of item strings and a boolean flag.
 */
package app.callback;

import app.model.UserQueryResult;

import androidx.annotation.NonNull;

import java.util.List;

public interface CollectionFlagListener{

    void onItemsWithFlag(@NonNull UserQueryResult result, @NonNull List<String> items, boolean flag);
}
