/*
 * Callback that reports a change as a boolean plus lists of added and deleted strings.
 */
package app.callback;

import androidx.annotation.NonNull;

import java.util.List;

public interface FolderSyncListener {

    void onChanged(boolean added, @NonNull List<String> addList, @NonNull List<String> deletedList);
}
