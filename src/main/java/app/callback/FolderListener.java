/*
 * Callback that receives a folder query result together with its list of item strings.
 */
package app.callback;

import app.model.FolderQueryResult;

import androidx.annotation.NonNull;

import java.util.List;

public interface FolderListener {

    void onFolder(@NonNull FolderQueryResult result, @NonNull List<String> items);
}
