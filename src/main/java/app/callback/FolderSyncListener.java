package app.callback;

import g.p0_2;

import java.util.List;

/**
 * Reports a change with separate lists of added and deleted entries.
 */
public interface FolderSyncListener {

    void onChanged(boolean added, @p0_2 List<String> addList, @p0_2 List<String> deletedList);
}
