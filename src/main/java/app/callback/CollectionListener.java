package app.callback;

import app.model.UserQueryResult;

import g.p0_2;

import java.util.List;

/**
 * Callback receiving a query result together with its item strings.
 */
public interface CollectionListener {

    void onItems(@p0_2 UserQueryResult result, @p0_2 List<String> items);
}
