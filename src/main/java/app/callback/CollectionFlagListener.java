package app.callback;

import app.model.UserQueryResult;

import g.p0_2;

import java.util.List;

/**
 * Same as CollectionListener, plus a boolean flag passed alongside.
 */
public interface CollectionFlagListener{

    void onItemsWithFlag(@p0_2 UserQueryResult result, @p0_2 List<String> items, boolean flag);
}
