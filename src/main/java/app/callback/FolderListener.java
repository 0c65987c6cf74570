package app.callback;

import app.model.FolderQueryResult;

import g.p0_2;

import java.util.List;

/**
 * Callback receiving a folder query result and its item strings.
 */
public interface FolderListener {

    void onFolder(@p0_2 FolderQueryResult result, @p0_2 List<String> items);
}
