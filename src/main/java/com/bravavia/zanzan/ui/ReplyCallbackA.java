package com.bravavia.zanzan.ui;

/** 把结果连同序号转交给 SceneLayout。 */
public final class ReplyCallbackA implements java.util.function.Consumer<Boolean> {
    public final SceneLayout owner; public final int index;
    public ReplyCallbackA(SceneLayout callbackOwner, int idx) {
        owner=callbackOwner; index=idx;
    }
    /**
     * Hands the result to SceneLayout.onSpokenFailed along with the index fixed at construction.
     */
    @Override public void accept(Boolean pass) {
        SceneLayout.onReplyDone(owner,index,pass);
    }
}
